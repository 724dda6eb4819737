package com.obmelix.nada.adzan.kids;

final class Audio209669StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
    final Audio209669 audio;
    final AudioItem   item;
    
    Audio209669StreamInfoCallback(Audio209669 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo) {
        Audio209669.showTrackInfo(audio, item, shoutcastinfo);
    }
    
    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
            case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
                audio.lastBadHtml = s;
            break;
        }
    }
}
