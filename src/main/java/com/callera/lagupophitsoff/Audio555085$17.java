package com.callera.lagupophitsoff;

/**
 * Fills the activity's track-info fields from the fetched details and shows dialog 2.
 */
final class Audio555085$17
  implements InfoCallback
{
  final Audio555085 this$0;
  final AudioItem val$item;

  Audio555085$17(Audio555085 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onInfo(TrackDetails details)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.pendingTrackInfoTask = null;
    this.this$0.pendingAudioItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Null details blank the fields, so values from an earlier track never remain.
    if (details != null)
    {
      this.this$0.trackInfoArtist = details.artist;
      this.this$0.trackInfoAlbum = details.album;
      this.this$0.trackInfoYear = details.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
