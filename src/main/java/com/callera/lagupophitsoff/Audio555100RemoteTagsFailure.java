/*
 * Runs when a remote track's tags can't be fetched; unlike the asset failure, it opens no dialog 2
 * and leaves the pending task and item set.
 */
package com.callera.lagupophitsoff;

import android.widget.Toast;

/**
 * Dismisses the dialog and shows a toast. The track-info state is left untouched.
 */
final class Audio555100RemoteTagsFailure implements Runnable {
	final Audio555100 activity;

	Audio555100RemoteTagsFailure(Audio555100 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		
		// show toast
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
