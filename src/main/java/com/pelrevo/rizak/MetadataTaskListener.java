package com.pelrevo.rizak;

/**
 * Receives the outcome of a {@link MetadataTask} on the main thread: exactly one of the three
 * calls is made per task.
 */
public interface MetadataTaskListener {
    void onTaskComplete(MediaInfo info);

    void onTaskFailed(String errorMessage);

    void onTaskCanceled();
}
