/*
 * Delivers a RemoteTrackInfoTask result for one item to an Audio209683. Success goes to its static
 * showTrackInfo. An HTTP-status failure or a not-a-stream failure stores the returned text in
 * lastBadHtml.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209683StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
    final Audio209683 activity;
    final AudioItem item;

    Audio209683StreamInfoCallback(final Audio209683 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo info) {
        Audio209683.showTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
            case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
                this.activity.lastBadHtml = html;
                break;
            // Every other failure code leaves the previously stored text unchanged.
            default:
                break;
        }
    }
}
