package com.callera.lagupophitsoff;

/**
 * Shows fetched track info for the item it was created with.
 */
final class Audio555100$16 implements TrackInfoFetcher.PlaylistCallback {
	final Audio555100 activity;
	final AudioItem item;

	Audio555100$16(Audio555100 audio555100, AudioItem item) {
		activity = audio555100;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onResult(String url, int error) {
		// Only codes -3 and -1 record the failed URL. Any other code is ignored.
		switch (error) {
		case -3:
		case -1:
			activity.lastFailedUrl = url;
			break;
		}
	}
}
