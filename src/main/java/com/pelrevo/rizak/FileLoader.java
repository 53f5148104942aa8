package com.pelrevo.rizak;

/**
 * Holds the callback through which a track's info load reports back; nothing here starts a load.
 */
final class FileLoader {
    private FileLoader() {
    }

    interface Callback {
        void onLoaded(MediaInfo mediaInfo);

        void onError(String url, int errorCode);
    }
}
