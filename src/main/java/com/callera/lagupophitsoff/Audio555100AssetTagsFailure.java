/*
 * Runs when an asset's tags can't be read: dialog 3 is removed, the pending task and item are
 * cleared, every track-info field is rewritten with artist, album, year and shoutcast blank, and
 * dialog 2 opens at the top.
 */
package com.callera.lagupophitsoff;

/**
 * Shows the dialog with only the item's title and description.
 */
final class Audio555100AssetTagsFailure implements Runnable {
	final Audio555100 activity;
	final AudioItem item;

	Audio555100AssetTagsFailure(Audio555100 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
