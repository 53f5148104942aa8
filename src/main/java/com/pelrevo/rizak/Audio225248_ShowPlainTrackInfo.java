/*
 * Shows the track-info dialog for one audio item using only the item's own title and description,
 * with artist, album, year and Shoutcast left blank. It first removes the progress dialog, then
 * resets and prepares the info dialog, fills the owner's fields, refreshes the views, marks the
 * dialog as showing and opens it.
 */
package com.pelrevo.rizak;

final class Audio225248_ShowPlainTrackInfo implements Runnable {
    final Audio225248 owner;
    final AudioItem item;

    Audio225248_ShowPlainTrackInfo(Audio225248 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio225248.DLOG_GET_TRACK_INFO);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio225248.DLOG_TRACK_INFO);
    }
}
