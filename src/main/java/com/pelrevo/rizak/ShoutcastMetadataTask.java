package com.pelrevo.rizak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status from {@code <scheme>://<host>:<port>/7.html} of the
 * stream's location. The page's body is one comma-separated line: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and song title (which may itself hold
 * commas).
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;

    public ShoutcastMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected MediaInfo retrieve(String location) throws IOException {
        URL stream = new URL(location);
        int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
        URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer a client that isn't a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " from " + statusUrl);
            return parse(readBody(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Parses the status page: tags stripped, the first six fields numbers, the rest the title. */
    static MediaInfo parse(String page) throws IOException {
        String line = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7)
            throw new IOException("Bad Shoutcast status: " + line);
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Bad Shoutcast status: " + line);
        }
        return new MediaInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
            fields[6].trim());
    }
}
