package com.obmelix.nada.adzan.kids;

// Receives the result of a remote track info request for an audio item
final class TrackResultListener implements RemoteTrackInfoTask.TrackCallback {
    final Audio209711 outer;
    final AudioItem item;

    // Constructor with required data
    TrackResultListener(Audio209711 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        Audio209711.showTrackInfo(outer, item, info);
    }

    /**
     * Only these two codes record the URL in lastBadHtml. Other errors leave it unchanged and show
     * nothing to the user.
     */
    @Override
    public final void onError(String curShoutcastUrl, int statusCode) {
        // Remember the stream URL for these status codes
        switch (statusCode) {
        case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
        case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
            outer.lastBadHtml = curShoutcastUrl;
            break;

        default:
            break;
        }
    }
}
