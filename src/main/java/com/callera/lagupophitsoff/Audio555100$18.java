package com.callera.lagupophitsoff;

/**
 * Shows the dialog with only the item's title and description.
 */
final class Audio555100$18 implements Runnable {
	final Audio555100 activity;
	final AudioItem item;

	Audio555100$18(Audio555100 audio555100, AudioItem item) {
		activity = audio555100;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio555100.clearTrackInfoState(activity);
		// Saved straight after clearing, so the stored state holds the cleared values, not those
		// set below.
		Audio555100.saveTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio555100.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
