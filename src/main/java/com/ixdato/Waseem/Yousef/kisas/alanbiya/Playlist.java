/*
 * Holds a playlist's fields and a read-only list of its tracks, and offers two ways to make one.
 * PlaylistStore writes a playlist to a private app file as a fixed sequence of DataOutputStream
 * values and reads it back in the same order, tracking progress in a volatile state that another
 * thread can set to CANCELLED. PlaylistBuilder collects tracks from parallel arrays and returns a
 * Playlist over a copy of them, or null once cancelled. Both look for a cancel only between
 * tracks.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore keeps one in an app file, PlaylistBuilder makes one
 * from parallel arrays of track fields.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String artwork;
    public final String shortName;
    public final String filename;
    public final long createdOn;
    public final long lastUpdatedOn;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String album, String artist, String artwork,
             String shortName, String filename, long createdOn, long lastUpdatedOn, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.artwork = artwork;
        this.shortName = shortName;
        this.filename = filename;
        this.createdOn = createdOn;
        this.lastUpdatedOn = lastUpdatedOn;
        // Wraps rather than copies, so the Playlist stays fixed only if the caller keeps no other
        // reference that it changes; build hands over a fresh copy for this reason.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * DataOutputStream.writeUTF throws NullPointerException on null, so every written field passes
     * through here; a null therefore reads back as an empty string.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    /**
     * Reads and writes a playlist file: when it was written, the playlist's fields, then its
     * tracks. A cancel, set on state from another thread, stops a read between tracks.
     */
    public static class PlaylistStore {
        public enum StoreState {
            IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the read loop on its next
         * track.
         */
        public volatile StoreState state = StoreState.IDLE;
        /**
         * Set from the file on a successful read, or to the time a write starts.
         */
        public long writeTime;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent; a file that can't be parsed
         * leaves the store failed.
         */
        public void read(Context context, String filename) throws IOException {
            // Opened before the state changes, so a missing file throws FileNotFoundException and
            // leaves the state as it was.
            InputStream stream = context.openFileInput(filename);
            state = StoreState.READING;
            try {
                DataInputStream in = new DataInputStream(stream);
                // Fields are read in exactly the order write puts them: time, eight strings, two
                // longs, the track count, then four strings per track; any other order misreads
                // every following value.
                long time = in.readLong();
                String[] fields = new String[8];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = in.readUTF();
                }
                long createdOn = in.readLong();
                long lastUpdatedOn = in.readLong();
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // On a cancel the partly read tracks are dropped, the earlier playlist is
                    // kept, and the finally block still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates arguments left to right, so the four reads fill title, url,
                    // description and type in the order write stored them.
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                writeTime = time;
                playlist = new Playlist(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
                        fields[6], fields[7], createdOn, lastUpdatedOn, tracks);
                // A cancel that lands after the last track keeps the state CANCELLED even though
                // the playlist was already replaced.
                if (!isCancelled()) {
                    state = StoreState.READ;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = StoreState.FAILED;
                }
            } finally {
                stream.close();
            }
        }

        /**
         * Needs a playlist, from the constructor or an earlier read. MODE_PRIVATE replaces any
         * existing file of that name.
         */
        public void write(Context context, String filename) throws IOException {
            state = StoreState.WRITING;
            writeTime = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                out.writeLong(writeTime);
                for (String field : new String[]{playlist.id, playlist.title, playlist.description, playlist.album,
                        playlist.artist, playlist.artwork, playlist.shortName, playlist.filename}) {
                    out.writeUTF(text(field));
                }
                out.writeLong(playlist.createdOn);
                out.writeLong(playlist.lastUpdatedOn);
                // The count lets read know how many four-string tracks follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.url));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.type));
                }
                state = StoreState.WRITTEN;
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        /**
         * Returns the stored playlist as is; null if none was given or read yet.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isLoading() {
            return state == StoreState.READING;
        }

        public boolean isSaving() {
            return state == StoreState.WRITING;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track fields. A cancel from another thread stops
     * it between tracks.
     */
    public static class PlaylistBuilder {
        private enum BuildState {
            PENDING, RUNNING, BUILT
        }

        private final String id;
        private final String title;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String shortName;
        public String filename;
        public long createdOn;
        public long lastUpdatedOn;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile BuildState state = BuildState.PENDING;
        // Kept apart from state, so that no state change can overwrite a cancel from another thread.
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel and indexed by files.length, so a shorter titles,
         * descriptions or trackTypes array throws ArrayIndexOutOfBoundsException. Repeated calls
         * append. With three files and a cancel after the first is added, one track is added and
         * build then returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuildState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            state = BuildState.PENDING;
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            state = BuildState.BUILT;
            // Copies the tracks, so later addTracks calls do not change a playlist already built.
            return new Playlist(id, title, description, album, artist, artwork, shortName, filename,
                    createdOn, lastUpdatedOn, new ArrayList<>(tracks));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }
    }
}
