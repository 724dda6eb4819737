package com.obmelix.nada.adzan.kids;

final class Audio209683StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
    final Audio209683 activity;
    final AudioItem item;

    Audio209683StreamInfoCallback(final Audio209683 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo trackInfo2) {
        Audio209683.showTrackInfo(this.activity, this.item, trackInfo2);
    }

    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
            case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
                this.activity.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
