/*
 * Receives looked-up track info for one audio item and shows it in the owner's track-info dialog.
 * Title and description always come from the item. Artist, album and year come from the info when
 * it is non-null and are blanked otherwise, while the Shoutcast field is always cleared. The views
 * are refreshed and the showing flag set before the dialog is prepared and shown.
 */
package com.pelrevo.rizak;

final class Audio225248_TrackInfoCallback implements TrackInfoCallback {
    final Audio225248 owner;
    final AudioItem item;

    Audio225248_TrackInfoCallback(Audio225248 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override // com.pelrevo.rizak.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and every field is reset before filling, so nothing from
        // an earlier track stays in the info dialog.
        this.owner.removeDialog(Audio225248.DLOG_GET_TRACK_INFO);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing just the item's title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio225248.DLOG_TRACK_INFO);
    }
}
