/*
 * Runnable that shows track info for an item when no metadata could be read. It closes dialog 3,
 * clears the activity's pending item and task, keeps only the item's title and description, blanks
 * every other field, resets the scroll and opens dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209669TrackInfoFallback implements Runnable {
    final Audio209669 audio;
    final AudioItem   item;
    
    Audio209669TrackInfoFallback(Audio209669 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio209669.clearPendingTrackInfo(audio);
        Audio209669.clearTrackInfoTask(audio);
        audio.trackTitleInfo = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio209669.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
