/*
 * Failure path for a remote tag fetch that removes only dialog 3; trackInfoTask, trackInfoItem and
 * the track-info fields stay as they were, and dialog 2 never opens.
 */
package com.callera.lagupophitsoff;

import android.widget.Toast;

final class Audio555097RemoteTagsFailure
  implements Runnable
{
  final Audio555097 activity;

  Audio555097RemoteTagsFailure(Audio555097 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dismisses dialog 3, then shows a long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
