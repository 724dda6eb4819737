/*
 * Moves a metadata lookup result into Audio210697's track-info fields and replaces dialog 3 with
 * dialog 2. The title and description always come from the item, while artist, album and year come
 * from the result, or are blank when it is null.
 */
package com.obmelix.nada.adzan.kids;

final class Audio210697TrackInfoReadyListener implements MetadataListener {
	private final Audio210697 audio;
	private final AudioItem item;

	Audio210697TrackInfoReadyListener(Audio210697 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo lastTrackInfo) {
    	this.audio.removeDialog(3);

    	Audio210697.clearPendingTrackInfo(this.audio);
    	
        if (lastTrackInfo != null)
        {
        	this.audio.trackInfoTitle = this.item.title;
        	this.audio.trackInfoArtist = lastTrackInfo.artist;
        	this.audio.trackInfoAlbum = lastTrackInfo.album;
        	this.audio.trackInfoYear = lastTrackInfo.year;
        }
        else
        {
        	this.audio.trackInfoTitle = this.item.title;
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        // Metadata carries no stream status, so the shoutcast field is always cleared.
        this.audio.trackInfoShoutcast = "";
        	this.audio.trackInfoDescription = this.item.description;

        	Audio210697.resetTrackInfoScrollY(this.audio);

    	this.audio.showingTrackInfo = true;
    	Audio210697.clearTrackInfoTask(this.audio);
    	this.audio.showDialog(2);
    	
	}
}
