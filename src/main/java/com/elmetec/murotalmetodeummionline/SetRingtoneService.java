/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, an optional
 * asset folder and the sound type from extras keyed with PREFIX. It maps the type to a public
 * directory and a media store flag column, and streams the track's bytes into a file named after
 * the URI's last path segment. It then registers that file and makes it the default for the type.
 * Any IOException or RuntimeException, including an unknown type or a missing item, skips the
 * remaining steps and leaves ERROR as the action, and one local broadcast is sent for each handled
 * intent.
 */
package com.elmetec.murotalmetodeummionline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public folder of a sound type, adds it to the media store as that kind
 * of sound and makes it the default. RINGTONE_SET is broadcast when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace shared by the extra keys read below and the broadcast actions sent at the end, so
     * senders and receivers must use this same string.
     */
    private static final String PREFIX = "com.elmetec.murotalmetodeummionline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and turns into RINGTONE_SET only after the media store insert returns a
        // URI, so every earlier failure reports ERROR.
        String action = PREFIX + "ERROR";

        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Gives -1 when the extra is absent, which matches no case and falls to the default
            // branch.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);

            String directory;
            String column;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    column = MediaStore.Audio.Media.IS_RINGTONE;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    column = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;

                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    column = MediaStore.Audio.Media.IS_ALARM;
                    break;

                // Caught as a RuntimeException below, so an unknown type ends in the ERROR
                // broadcast.
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // An asset is relative to the playlist folder when one is set; a URL track is fetched.
            InputStream in;
            if (item.isAsset()) {
                String assetPath = item.uri;
                // An absent or empty folder leaves the path as the URI itself, and folder p1 with
                // uri t.mp3 gives p1/t.mp3.
                if (folder != null && !"".equals(folder))
                    assetPath = folder + "/" + assetPath;
                in = getAssets().open(assetPath);
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }

            // The nested finally blocks close the output and then the input, even when a read or
            // write throws.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file name's extension and is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Sets the flag column chosen by the switch, such as IS_ALARM for TYPE_ALARM.
            values.put(column, true);

            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null URI means nothing was inserted, so the default stays unchanged and ERROR is
            // sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        // Adds the default category so that receiver filters listing CATEGORY_DEFAULT match the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
