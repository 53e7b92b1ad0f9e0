// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.upstream) that player/ExoPlayer.java calls,
// which no registry here serves in that version: makes data sources that open file:, content: (through the
// context's ContentResolver) and http(s): Uris (HttpURLConnection, sending the given User-Agent).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private static final int TIMEOUT_MS = 8000;

    private final Context context;
    private final String userAgent;

    /**
     * This stub ignores the bandwidth meter; ExoPlayer's factory passes it to the sources it
     * creates as a transfer listener.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new UriDataSource();
    }

    private final class UriDataSource implements DataSource {

        private InputStream input;
        private HttpURLConnection connection;

        @Override
        public long open(Uri uri) throws IOException {
            String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase(Locale.US);
            switch (scheme) {
                case "file":
                    File file = new File(uri.getPath());
                    input = new FileInputStream(file);
                    return file.length();
                case "content":
                    input = context.getContentResolver().openInputStream(uri);
                    if (input == null) throw new FileNotFoundException("Can't open " + uri);
                    return -1;
                case "http":
                case "https":
                    return openHttp(new URL(uri.toString()));
                // Other schemes throw here, whereas ExoPlayer's DefaultDataSource also opens
                // asset:, rawresource: and data: Uris and hands any remaining scheme to its HTTP
                // source.
                default:
                    throw new IOException("Unsupported Uri: " + uri);
            }
        }

        private long openHttp(URL url) throws IOException {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            input = connection.getInputStream();
            return connection.getContentLengthLong();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return input.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            try {
                if (input != null) input.close();
            } finally {
                if (connection != null) connection.disconnect();
                input = null;
                connection = null;
            }
        }
    }
}
