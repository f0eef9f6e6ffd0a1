/*
 * Runs when a remote track's tags can't be fetched: it removes the progress dialog without
 * touching the pending lookup or the track-info fields, and opens no track-info dialog.
 */
package com.callera.lagupophitsoff;

import android.widget.Toast;

final class Audio555085RemoteTagsFailure
  implements Runnable
{
  final Audio555085 activity;

  Audio555085RemoteTagsFailure(Audio555085 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio555085.DIALOG_TRACK_INFO_PROGRESS);
    // Dismisses dialog 3, then shows a long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
