package com.obmelix.nada.adzan.kids;

/**
 * Receives the outcome of a track info request for one audio item.
 */
final class Audio209694StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {

    final Audio209694 outer;
    final AudioItem item;

    Audio209694StreamInfoCallback(Audio209694 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        // Forwards to the static helper with the item this request was made for.
        Audio209694.showTrackInfo(outer, item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // only these two codes keep the returned text
        switch (statusCode) {
            case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
            case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
                outer.lastErrorHtml = html;
                break;
            // Any other code leaves lastErrorHtml unchanged and does nothing else.
            default:
                break;
        }
    }
}
