package com.pelrevo.rizak;

import android.os.Environment;

/**
 * Decides when audio may be downloaded into the cache: only while external storage, where the
 * cached files live, is mounted writable.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may be started without the user asking again; there is no setting
     * for it, so it follows isAllowed.
     */
    public static boolean isAutoDownloadAllowed() {
        return isAllowed();
    }
}
