package com.obmelix.nada.adzan.kids;

final class Audio209669TrackInfoReadyListener implements MetadataListener {
    final Audio209669 audio;
    final AudioItem   item;
    
    Audio209669TrackInfoReadyListener(Audio209669 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio209669.clearPendingTrackInfo(audio);
        audio.trackTitleInfo = item.title;
        
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio209669.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        Audio209669.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
