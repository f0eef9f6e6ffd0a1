package com.callera.lagupophitsoff;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and shoutcast
 * fields are blanked.
 */
final class Audio555097$18
  implements Runnable
{
  final Audio555097 this$0;
  final AudioItem val$item;

  Audio555097$18(Audio555097 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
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
