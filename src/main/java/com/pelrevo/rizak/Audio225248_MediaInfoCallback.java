/*
 * Hands the result of a media-info lookup for one audio item back to its Audio225248. A successful
 * load goes to showTrackInfo, and error code -3 or -1 records the failing URL.
 */
package com.pelrevo.rizak;

final class Audio225248_MediaInfoCallback implements FileLoader.Callback {
    final Audio225248 owner;
    final AudioItem item;

    Audio225248_MediaInfoCallback(Audio225248 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(MediaInfo mediaInfo) {
        this.owner.showTrackInfo(this.item, mediaInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code is ignored, so lastBadUrl keeps whatever value it had.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadUrl = url;
        }
    }
}
