package com.ixdato.Waseem.Yousef.kisas.alanbiya;

/**
 * One cached track: where its file is, how large it is, its download state and whether the file
 * is saved.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public State state = State.READY;
    public boolean saved;

    /**
     * The item of an unknown key.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
