/*
 * Tests the playlist-manager IntentService's SAVE, LOAD, EXPAND and CANCEL actions, the broadcasts
 * each ends with, and the status it keeps in shared preferences. The loaded playlist is static
 * state, so every test sets it with setLoadedPlaylist before an action and reads it with
 * getLoadedPlaylist afterwards. run() handles an intent to the end on the test thread and then
 * idles the main looper so that the broadcasts arrive. status(), isLoading, isSaving and
 * isExpanding read the stored status through the wrapped application context.
 */
package com.bravorio.lgurepvblikoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Serves as the prefix of the actions and broadcasts, and also as the name of the shared
     * preferences file written in the last test.
     */
    private static final String NAME = "com.bravorio.lgurepvblikoffln.Audioplayer_1583894011_7edd7ed5e5.PlaylistManager";
    /**
     * Extras use a shorter prefix than the actions.
     */
    private static final String EXTRA = "com.bravorio.lgurepvblikoffln.PlaylistManager.extra.";

    private Host.Broadcasts broadcasts;
    private final ContextWrapper context = new ContextWrapper(Host.context());

    @Before
    public void setUp() {
        broadcasts = new Host.Broadcasts(NAME + ".broadcast.ERROR", NAME + ".broadcast.PLAYLIST_LOADED",
                NAME + ".broadcast.PLAYLIST_NOT_LOADED", NAME + ".broadcast.PLAYLIST_SAVED",
                NAME + ".broadcast.PLAYLIST_EXPANDED");
    }

    private static Intent action(String action, String fileName) {
        // An explicit component with the action set, and a null data URI.
        Intent intent = new Intent(NAME + ".action." + action, null, Host.context(),
                Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.class);
        // The file name may be null; one test uses that to force a save error.
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    private static Intent expand(String fileName) {
        // EXPAND carries the resource ids of four parallel string arrays and asks for a save once
        // expansion is done.
        Intent intent = action("EXPAND", fileName);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1583894011_7edd7ed5e5_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1583894011_7edd7ed5e5_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1583894011_7edd7ed5e5_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1583894011_7edd7ed5e5_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static void run(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.class, intent).create().handleIntent();
        Host.idle();
    }

    private static Playlist playlist(String id, String... files) {
        // The file names are passed for all four fields, so each track's title, description and
        // type equal its file; with no files the playlist starts empty.
        return new Playlist.PlaylistExpander(id, "Favourites").expand(files, files, files, files).toPlaylist();
    }

    private PlaylistStatus status() {
        return Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.readStatus(context);
    }

    @Test
    public void savesTheLoadedPlaylistAndLoadsItBack() {
        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.setLoadedPlaylist(playlist("saved", "a.mp3", "b.mp3"));
        run(action("SAVE", "saved.json"));
        assertEquals("saved.json", broadcasts.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the loaded playlist shows that what follows came from the saved file.
        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.setLoadedPlaylist(null);
        run(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.loadIntent(Host.context(), "saved.json"));

        assertEquals("saved", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.getLoadedPlaylist();
        assertEquals("Favourites", loaded.name);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        // A load that succeeds leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception {
        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.setLoadedPlaylist(playlist("old", "a.mp3"));
        run(action("SAVE", "old.json"));
        // The 50 ms pause makes the file older than the 20 ms maximum age set below, so the load
        // reports STALE.
        Thread.sleep(50);

        Intent load = Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.loadIntent(Host.context(), "old.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 20L);
        run(load);
        assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        run(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.loadIntent(Host.context(), "none.json"));
        assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name is an error rather than a NOT_FOUND result, so it comes as an ERROR
        // broadcast with status ERROR_LOADING.
        run(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.loadIntent(Host.context(), ""));
        assertEquals("ERROR_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // None of the three loads broadcasts PLAYLIST_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts.actions());
    }

    @Test
    public void expandsTheLoadedPlaylistFromTheArraysAndSavesIt() {
        // Starts from an empty playlist, so every track comes from the resource arrays.
        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.setLoadedPlaylist(playlist("expanded"));
        run(expand("expanded.json"));

        assertEquals("expanded", broadcasts.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Expansion is reported before the save that SAVE_AFTER_EXPANDING asks for.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        // The expanded playlist is also set as AudioService's static playlist.
        assertEquals(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.setLoadedPlaylist(null);
        // Reloads from the file to check what the save wrote.
        run(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.loadIntent(Host.context(), "expanded.json"));

        Resources res = Host.context().getResources();
        String[] files = res.getStringArray(R.array.audioplayer_1583894011_7edd7ed5e5_files);
        String[] titles = res.getStringArray(R.array.audioplayer_1583894011_7edd7ed5e5_titles);
        String[] descriptions = res.getStringArray(R.array.audioplayer_1583894011_7edd7ed5e5_descriptions);
        String[] types = res.getStringArray(R.array.audioplayer_1583894011_7edd7ed5e5_track_types);
        Playlist loaded = Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.getLoadedPlaylist();
        assertEquals(files.length, loaded.tracks.size());
        // Track i takes entry i of each of the four arrays.
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = loaded.tracks.get(i);
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
                    Arrays.asList(track.file, track.title, track.description, track.trackType));
        }
    }

    @Test
    public void failedAndCancelledRequestsEndInErrorsWithTheirStatus() {
        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.setLoadedPlaylist(null);
        // With no loaded playlist the expansion fails with ERROR_EXPANDING.
        run(expand("none.json"));
        assertEquals("ERROR_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.setLoadedPlaylist(playlist("cancelled"));
        // A null file name fails the save; the status is stored and the manager no longer counts
        // as saving.
        run(action("SAVE", null));
        assertEquals("ERROR_SAVING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.isSaving(context));

        // A CANCEL reaches the manager while an expansion waits in its queue.
        Audioplayer_1583894011_7edd7ed5e5_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.class).create().get();
        // onStartCommand takes the cancel before the queued expansion is handled.
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        // The expansion then stops with CANCELLED_EXPANDING and reports the id of the playlist
        // that was loaded.
        manager.onHandleIntent(expand("cancelled.json"));
        Host.idle();
        Intent error = broadcasts.last("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("cancelled", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(broadcasts.actions().contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void anExpansionCountsAsLoadingAndSaving() {
        // Writes the status key directly; commit writes synchronously, so the checks below see it.
        context.getSharedPreferences(NAME, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.isLoading(context));
        assertTrue(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.isSaving(context));
        assertTrue(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.isExpanding(context));
        // SAVING counts as saving but not as loading.
        context.getSharedPreferences(NAME, 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.isLoading(context));
        assertTrue(Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.isSaving(context));
    }
}
