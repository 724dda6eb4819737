/*
 * Passes the outcome of a RemoteTrackInfoTask for one AudioItem back to its Audio209669 activity.
 * Stream info goes to the static showTrackInfo helper. Only the HTTP-status and not-Shoutcast
 * errors record the returned page in lastBadHtml.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209669StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
    final Audio209669 audio;
    final AudioItem   item;
    
    Audio209669StreamInfoCallback(Audio209669 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        Audio209669.showTrackInfo(audio, item, info);
    }
    
    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
            case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
                audio.lastBadHtml = html;
            break;
        }
    }
}
