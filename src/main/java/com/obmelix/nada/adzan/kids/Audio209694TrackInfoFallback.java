/*
 * Runnable bound to one Audio209694 and one AudioItem. Before any field is written, it removes
 * dialog 3 and clears the activity's pending item and task references.
 */
package com.obmelix.nada.adzan.kids;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio209694TrackInfoFallback implements Runnable {

    final Audio209694 outer;
    final AudioItem item;

    Audio209694TrackInfoFallback(Audio209694 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio209694.clearPendingTrackInfo(outer);
        Audio209694.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        // Tag and stream fields are emptied so nothing from an earlier item remains visible.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio209694.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
