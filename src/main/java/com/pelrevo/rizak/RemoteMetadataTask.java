/*
 * Reads the remote track's title tag with a MediaMetadataRetriever on the task's background
 * thread; MetadataTask passes the result, or any exception's message, to the listener.
 */
package com.pelrevo.rizak;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track at its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected MediaInfo retrieve(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // The retriever is released on success and on failure alike, before the result or
            // exception leaves retrieve.
            release(retriever);
        }
    }
}
