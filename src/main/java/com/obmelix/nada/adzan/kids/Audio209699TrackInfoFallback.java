/*
 * Runnable that shows dialog 2 on an Audio209699 using only an item's title and description. It
 * first removes dialog 3 and clears the activity's pending item and task references.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209699TrackInfoFallback implements Runnable {

    final Audio209699 activity;

    private final AudioItem item;

     Audio209699TrackInfoFallback(Audio209699 activity,
                              AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio209699.clearPendingTrackInfo(this.activity);
        Audio209699.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Tag and stream fields are emptied so that text from an earlier item is not shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio209699.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
