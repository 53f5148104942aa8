/*
 * Points a MediaMetadataRetriever at the asset's byte range, lets MetadataTask's readTags turn it
 * into a MediaInfo, and frees the retriever and descriptor whether or not reading succeeds.
 */
package com.pelrevo.rizak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track through its {@link AssetFileDescriptor}, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected MediaInfo retrieve(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to this asset's bytes, since the descriptor
            // may span a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            // Runs even when setDataSource or readTags throws, so the exception still propagates
            // after cleanup.
            release(retriever);
            afd.close();
        }
    }
}
