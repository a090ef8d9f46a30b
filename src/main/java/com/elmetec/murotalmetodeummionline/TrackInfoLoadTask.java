package com.elmetec.murotalmetodeummionline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags (title, artist, album, year) through the platform's
 * MediaMetadataRetriever. The callback runs on the main thread and gets null when the asset
 * can't be read. The descriptor is closed afterwards.
 */
public class TrackInfoLoadTask extends DelayedTask<AssetFileDescriptor, Void, AudioItem> {
    public interface Callback {
        void callback(AudioItem audioItem);
    }

    private final Callback callback;

    public TrackInfoLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever, null, AudioItem.Type.ASSET);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the item from the retriever's tags. Tags the source lacks stay null.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.type = type;
        builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return builder.build();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(AudioItem audioItem) {
        callback.callback(audioItem);
    }
}
