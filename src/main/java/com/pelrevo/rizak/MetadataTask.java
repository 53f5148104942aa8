package com.pelrevo.rizak;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's {@link MediaInfo} in the background. Subclasses
 * implement {@link #retrieve}; the outcome reaches the listener on the main thread: the info,
 * the failure's message, or the cancellation (after {@code cancel(true)}).
 *
 * @param <Params> what the task reads from (an asset's file descriptor, a URL)
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, MediaInfo> {
    private final MetadataTaskListener listener;
    private volatile String errorMessage;

    protected MetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    /** Reads the info from the source; any exception becomes the failure's message. */
    protected abstract MediaInfo retrieve(Params source) throws Exception;

    @SafeVarargs
    @Override
    protected final MediaInfo doInBackground(Params... sources) {
        try {
            return retrieve(sources[0]);
        } catch (Exception e) {
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        if (errorMessage != null)
            listener.onTaskFailed(errorMessage);
        else
            listener.onTaskComplete(info);
    }

    @Override
    protected void onCancelled(MediaInfo info) {
        listener.onTaskCanceled();
    }

    /**
     * The info of a retriever whose data source is set: its title tag as the song title, or
     * {@link MediaInfo#empty()} without one.
     */
    static MediaInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null && title.length() > 0 ? new MediaInfo(title) : MediaInfo.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to do with it.
        }
    }
}
