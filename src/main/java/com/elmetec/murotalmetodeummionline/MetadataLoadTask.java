package com.elmetec.murotalmetodeummionline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTcast status page 7.html on the host and port of a stream's URL. Its body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * where the song title may itself hold commas. A page that can't be had or read gives
 * ShoutcastMetadata.empty(). The callback runs on the main thread.
 */
public class MetadataLoadTask extends DelayedTask<String, Void, ShoutcastMetadata> {
    public interface ShoutcastCallback {
        void callback(ShoutcastMetadata shoutcastMetadata);
    }

    private final ShoutcastCallback callback;

    public MetadataLoadTask(ShoutcastCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(streamUrls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // A SHOUTcast server sends the stream instead of the page unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return ShoutcastMetadata.empty();

            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1)
                    page.write(buffer, 0, count);
            }
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static ShoutcastMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start)
            return ShoutcastMetadata.empty();

        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return ShoutcastMetadata.empty();

        try {
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata shoutcastMetadata) {
        callback.callback(shoutcastMetadata);
    }
}
