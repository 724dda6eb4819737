/*
 * Receives TrackInfo for one AudioItem and copies it into the Audio209669 activity before opening
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * the info, or become empty strings when it is null, so no field keeps a value from an earlier
 * item.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209669TrackInfoReadyListener implements MetadataListener {
    final Audio209669 audio;
    final AudioItem   item;
    
    Audio209669TrackInfoReadyListener(Audio209669 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio209669.clearPendingTrackInfo(audio);
        audio.trackTitleInfo = item.title;
        
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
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
