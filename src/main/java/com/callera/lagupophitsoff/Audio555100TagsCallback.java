/*
 * Success handler for one item's tag lookup: it closes dialog 3, marks the lookup finished by
 * clearing trackInfoTask and pendingTrackInfoItem, and opens dialog 2 with freshly set fields.
 */
package com.callera.lagupophitsoff;

/**
 * Fills the track-info fields for the item, then shows the dialog.
 */
final class Audio555100TagsCallback implements InfoCallback {
	final Audio555100 activity;
	final AudioItem item;

	Audio555100TagsCallback(Audio555100 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// With null info, artist, album and year become empty. Title and description always come
		// from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on every tag lookup.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Each dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
