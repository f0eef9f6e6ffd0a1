/*
 * Receives the result of a stream info lookup for one item: success is forwarded to showTrackInfo
 * with that item, and an error only updates lastFailedUrl, with no dialog or toast.
 */
package com.callera.lagupophitsoff;

/**
 * Track-info callback that also keeps the URL of some failed lookups in lastFailedUrl.
 */
final class Audio555085StreamInfoCallback
  implements TrackInfoFetcher.StreamInfoCallback
{
  final Audio555085 activity;
  final AudioItem item;

  Audio555085StreamInfoCallback(Audio555085 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Passes the captured item along with the info.
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // only a failed connection or a bad status page keeps the URL
    switch (code)
    {
    // This return serves -2, 0 and every unlisted code alike; the two fetcher constants below have
    // no statements and simply leave the switch.
    case -2:
    case 0:
    default:
      return;
    case TrackInfoFetcher.ERROR_CONNECTION:
    case TrackInfoFetcher.ERROR_BAD_PAGE:
    }
    // Reached only for those two codes. Every other code returns first.
    this.activity.lastFailedUrl = url;
  }
}
