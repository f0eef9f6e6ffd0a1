/*
 * Success handler of a tag lookup for one item: it closes the progress dialog, ends the pending
 * lookup, rewrites every track-info field and opens the track-info dialog.
 */
package com.callera.lagupophitsoff;

/**
 * Fills the activity's track-info fields from the fetched details and shows dialog 2.
 */
final class Audio555085TagsCallback
  implements InfoCallback
{
  final Audio555085 activity;
  final AudioItem item;

  Audio555085TagsCallback(Audio555085 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackDetails details)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    this.activity.removeDialog(Audio555085.DIALOG_TRACK_INFO_PROGRESS);
    // Clears the pending task and item, as the asset failure path also does.
    this.activity.pendingTrackInfoTask = null;
    this.activity.pendingAudioItem = null;
    // Title and description come from the item even when details exist; details supply only
    // artist, album and year.
    this.activity.trackInfoTitle = this.item.title;
    // Null details blank the fields, so values from an earlier track never remain.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The dialog starts scrolled to the top for each track.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio555085.DIALOG_TRACK_INFO);
  }
}
