package com.elmetec.murotalmetodeummionline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a track given by a file path or a URL through
 * the platform's MediaMetadataRetriever. The item it builds carries the path or URL as its uri.
 * The callback runs on the main thread and gets null when the source can't be read.
 */
public class TrackFileLoadTask extends DelayedTask<String, Void, AudioItem> {
    private final TrackInfoLoadTask.Callback callback;

    public TrackFileLoadTask(TrackInfoLoadTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL is read over the network; a plain path is opened as a local file.
            if (path.startsWith("http://") || path.startsWith("https://"))
                retriever.setDataSource(path, new HashMap<String, String>());
            else
                retriever.setDataSource(path);
            return TrackInfoLoadTask.readTags(retriever, path, AudioItem.Type.URL);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfoLoadTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem audioItem) {
        callback.callback(audioItem);
    }
}
