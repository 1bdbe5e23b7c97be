package com.ixdato.Waseem.Yousef.kisas.alanbiya;

/**
 * One track of a playlist; the type tells a stream, whose info can be read, from other tracks.
 */
public class AudioItem {
    public static final String TYPE_STREAM = "stream";

    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
