/*
 * Runnable used when an item's tags cannot be read. It removes dialog 3, clears the pending item
 * and task references, fills the activity's fields from only the item's title and description, and
 * shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209683TrackInfoFallback implements Runnable {
    final Audio209683 activity;
    final AudioItem item;

    Audio209683TrackInfoFallback(final Audio209683 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio209683.clearPendingTrackInfo(this.activity);
        Audio209683.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Blanking these keeps text from a previously shown item out of the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio209683.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
