package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What a stream says of itself in its icy-name, icy-description and icy-genre response headers.
 */
final class StreamInfo {
    final String name;
    final String description;
    final String genre;

    private StreamInfo(String name, String description, String genre) {
        this.name = name;
        this.description = description;
        this.genre = genre;
    }

    /**
     * Null when the stream sends none of the headers. Blocks: call it off the main thread.
     */
    static StreamInfo read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.getResponseCode();
            String name = connection.getHeaderField("icy-name");
            String description = connection.getHeaderField("icy-description");
            String genre = connection.getHeaderField("icy-genre");
            if (name == null && description == null && genre == null) {
                return null;
            }
            return new StreamInfo(name, description, genre);
        } finally {
            connection.disconnect();
        }
    }
}
