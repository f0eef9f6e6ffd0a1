/*
 * Runs when an item's tags have been read: it swaps dialog 3 for dialog 2 after rewriting every
 * track-info field.
 */
package com.callera.lagupophitsoff;

/**
 * Fills the activity's track-info fields from the fetched details and shows dialog 2.
 */
final class Audio555097TagsCallback
  implements InfoCallback
{
  final Audio555097 activity;
  final AudioItem item;

  Audio555097TagsCallback(Audio555097 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackDetails details)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    this.activity.removeDialog(3);
    // Ends the pending lookup; the asset failure path clears the same two fields.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    // Title and description always come from the item, and only artist, album and year from
    // details.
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
    // Each new dialog starts at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
