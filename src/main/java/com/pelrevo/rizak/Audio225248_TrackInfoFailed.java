package com.pelrevo.rizak;

import android.widget.Toast;

final class Audio225248_TrackInfoFailed implements Runnable {
    final Audio225248 owner;

    Audio225248_TrackInfoFailed(Audio225248 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Removes the progress dialog before the long toast reports the failure.
        this.owner.removeDialog(Audio225248.DLOG_GET_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
