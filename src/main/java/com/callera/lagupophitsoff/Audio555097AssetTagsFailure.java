/*
 * Runs when an asset's tags can't be read: dialog 3 gives way to dialog 2, filled from the item
 * alone.
 */
package com.callera.lagupophitsoff;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and shoutcast
 * fields are blanked.
 */
final class Audio555097AssetTagsFailure
  implements Runnable
{
  final Audio555097 activity;
  final AudioItem item;

  Audio555097AssetTagsFailure(Audio555097 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Ends the pending lookup by clearing trackInfoTask and trackInfoItem.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    // Every field is overwritten so nothing stale carries over.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Dialog 2 always opens scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
