/*
 * Models a playlist with its tracks and metadata, plus two helpers. PlaylistStore reads the JSON
 * object from an app-private file into its data, from which the public constructor builds the
 * playlist. It also writes a playlist's JSON with the save time added. PlaylistExpander builds a
 * new playlist from parallel arrays and copies its own metadata into it in toPlaylist. Both
 * helpers keep a volatile state that another thread can set to CANCELLED, and no later step then
 * changes it.
 */
package com.bravorio.lgurepvblikoffln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks. {@link PlaylistStore} loads and saves it as JSON in an app's private
 * file, and {@link PlaylistExpander} fills it with tracks.
 */
public class Playlist {
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public String source;
    public long createdAt;
    public long updatedAt;
    public int version;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Makes the playlist that the store loaded. */
    public Playlist(PlaylistStore store, Context context) {
        // The store must have loaded first. Missing string keys come back as null and missing
        // numbers as 0.
        this(store.data.optString("id", null), store.data.optString("name", null));
        source = store.data.optString("source", null);
        createdAt = store.data.optLong("createdAt");
        updatedAt = store.data.optLong("updatedAt");
        version = store.data.optInt("version");
        JSONArray array = store.data.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element must be a JSON object; a track missing a key gets null for it.
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("trackType", track.trackType));
        }
        // JSONObject.put with a null value leaves the key out, so null fields are absent from the
        // file and read back as null by the constructor.
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("source", source)
                .put("createdAt", createdAt)
                .put("updatedAt", updatedAt)
                .put("version", version)
                .put("tracks", array)
                .put("timestamp", timestamp);
    }

    public static final class PlaylistStore {
        public enum LoadState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while a load or save runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set as soon as the text parses, even if the timestamp then turns out to be missing.
         */
        private JSONObject data;

        /** A store to load a playlist with. */
        public PlaylistStore() {
        }

        /** A store to save the playlist with. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** A cancel wins over any later state. */
        private void end(LoadState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        private IOException failed(Exception e) {
            end(LoadState.FAILED);
            // An IOException such as FileNotFoundException passes through unchanged, so callers
            // can still recognise a missing file; anything else is wrapped.
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }

        /** Reads the app's private file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            // Has no effect on a cancelled store, so a load started after a cancel still reads the
            // file but ends CANCELLED.
            end(LoadState.RUNNING);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                data = new JSONObject(text.toString("UTF-8"));
                // A file without a timestamp fails the load, leaving the state FAILED.
                timestamp = data.getLong("timestamp");
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            end(LoadState.COMPLETE);
        }

        /** Writes the playlist, with the time of saving, to the app's private file. */
        public void save(Context context, String fileName) throws IOException {
            end(LoadState.RUNNING);
            // Set before writing, so a failed save still leaves the new time in timestamp.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Only a store made with a playlist can save.
                out.write(playlist.toJson(timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            end(LoadState.COMPLETE);
        }
    }

    public static final class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, COMPLETE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String source;
        public long createdAt;
        public long updatedAt;
        public int version;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index. A
         * cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call leaves the state CANCELLED and adds no tracks, since the
            // loop checks it first.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // The other arrays must be at least as long as files. A cancel from another thread
            // stops further adds and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.COMPLETE;
            }
            // Returns the expander so calls can be chained.
            return this;
        }

        public Playlist toPlaylist() {
            // Copies the metadata on each call into the same playlist object, so a later expand
            // adds to a playlist already handed out.
            playlist.source = source;
            playlist.createdAt = createdAt;
            playlist.updatedAt = updatedAt;
            playlist.version = version;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
