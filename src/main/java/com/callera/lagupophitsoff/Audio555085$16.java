package com.callera.lagupophitsoff;

/**
 * Track-info callback that also keeps the text of some results in lastBadHtml.
 */
final class Audio555085$16
  implements TrackInfoFetcher.PlaylistCallback
{
  final Audio555085 this$0;
  final AudioItem val$item;

  Audio555085$16(Audio555085 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Passes the captured item along with the info.
    this.this$0.showTrackInfo(this.val$item, info);
  }

  @Override
  public final void onResult(String html, int code)
  {
    // only the codes -1 and -3 keep the received text
    switch (code)
    {
    case -2:
    case 0:
    default:
      return;
    case -1:
    case -3:
    }
    // Reached only for -1 and -3. Every other code returns first.
    this.this$0.lastBadHtml = html;
  }
}
