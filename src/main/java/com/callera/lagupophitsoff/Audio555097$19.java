package com.callera.lagupophitsoff;

import android.widget.Toast;

final class Audio555097$19
  implements Runnable
{
  final Audio555097 this$0;

  Audio555097$19(Audio555097 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dismisses dialog 3, then shows a long toast (1 is LENGTH_LONG).
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
