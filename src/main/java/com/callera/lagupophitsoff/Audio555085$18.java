package com.callera.lagupophitsoff;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and shoutcast
 * fields are blanked.
 */
final class Audio555085$18
  implements Runnable
{
  final Audio555085 this$0;
  final AudioItem val$item;

  Audio555085$18(Audio555085 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTrackInfoTask = null;
    this.this$0.pendingAudioItem = null;
    // Every field is overwritten so nothing stale carries over.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
