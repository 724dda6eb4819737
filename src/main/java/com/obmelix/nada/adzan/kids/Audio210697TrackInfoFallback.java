/*
 * Runnable that shows only what the item itself knows. It removes dialog 3, clears Audio210697's
 * pending item and task, sets title and description from the item and blanks artist, album, year
 * and shoutcast, then resets scrolling and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio210697TrackInfoFallback implements Runnable {
	private final Audio210697 audio;
	private final AudioItem item;

	Audio210697TrackInfoFallback(Audio210697 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
    	this.audio.removeDialog(3);

    	Audio210697.clearPendingTrackInfo(this.audio);
    	Audio210697.clearTrackInfoTask(this.audio);

        	this.audio.trackInfoTitle = this.item.title;
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        	this.audio.trackInfoDescription = this.item.description;

        	Audio210697.resetTrackInfoScrollY(this.audio);

    	this.audio.showingTrackInfo = true;
    	this.audio.showDialog(2);
	}
}
