/*
 * Connects the fetcher's callback to the activity: the item is captured at construction and passed
 * with each result to showTrackInfo, and errors never show a dialog.
 */
package com.callera.lagupophitsoff;

/**
 * Shows fetched track info for the item it was created with.
 */
final class Audio555100StreamInfoCallback implements TrackInfoFetcher.StreamInfoCallback {
	final Audio555100 activity;
	final AudioItem item;

	Audio555100StreamInfoCallback(Audio555100 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only a bad status page or a failed connection records the failed URL. Any other code is ignored.
		switch (code) {
		case TrackInfoFetcher.ERROR_BAD_PAGE:
		case TrackInfoFetcher.ERROR_CONNECTION:
			// Overwritten on each such error, so only the latest failed URL is kept.
			activity.lastFailedUrl = url;
			break;
		}
	}
}
