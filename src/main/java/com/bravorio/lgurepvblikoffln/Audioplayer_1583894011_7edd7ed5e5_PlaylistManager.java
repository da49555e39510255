/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * taking inputs from Intent extras and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in the volatile status field and in a private shared-preferences
 * file, so other components can poll progress through the static readStatus helpers. A playlist
 * that loads or expands is kept in a static field, and later save and expand requests read it, so
 * a load or setLoadedPlaylist call must come first. A cancel request is acted on in
 * onStartCommand, on the main thread, by flagging the store and expander that the worker is using.
 */
package com.bravorio.lgurepvblikoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583894011_7edd7ed5e5_PlaylistManager extends IntentService {
    
    // IntentService actions
    private static final String ACTION_PREFIX = "com.bravorio.lgurepvblikoffln.Audioplayer_1583894011_7edd7ed5e5.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    // Common Intent extras
    private static final String EXTRA_PREFIX = "com.bravorio.lgurepvblikoffln.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    // Broadcast actions
    private static final String BROADCAST_PREFIX = "com.bravorio.lgurepvblikoffln.Audioplayer_1583894011_7edd7ed5e5.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    // Extras for ACTION_LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    // Name of a shared preferences file in which to store the PlaylistManager's status
    private static final String SHARED_PREFS_NAME = "com.bravorio.lgurepvblikoffln.Audioplayer_1583894011_7edd7ed5e5.PlaylistManager";
    
    // Key of the status entry in the shared preferences file
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Shared by all instances and by static callers. A successful load or expansion sets it, as
     * does setLoadedPlaylist. SAVE and EXPAND requests read it and do not check it first.
     */
    private static Playlist loadedPlaylist = null;
    
    // Extras for ACTION_EXPAND.  EXTRA_FILENAME is defined above.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    // All class fields that need to be accessible by onDestroy are declared volatile
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces this, and each expansion replaces expander. onStartCommand and
     * onDestroy run on the main thread and cancel through these references while the worker is
     * still using them.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request. expand checks it before starting, and the load branch checks
     * it after load returns.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    
    static Intent loadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1583894011_7edd7ed5e5_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the age check, because load applies it only when maxAgeMilliSecs > 0. If
        // this extra were absent, onHandleIntent would use its one-day default instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    // Attempts to load a Playlist unless it is more than maxAgeMilliSecs old
    private Playlist load(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;
        store = new Playlist.PlaylistStore();
        PlaylistStatus s;
        try {
            // The time is taken before the read, so the age is measured from the start of the
            // request. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
            // store is STALE. A timestamp later than now gives a negative age and is also STALE.
            long now = System.currentTimeMillis();
            store.load(this, fileName);
            boolean storeCancelled = store.isCancelled();
            boolean loadFailed = (store.state == Playlist.PlaylistStore.LoadState.FAILED);
            // On cancellation or a FAILED state, null is returned without a new status. The status
            // stays LOADING, as the caller set it, and onHandleIntent then reports either a
            // cancellation or NOT_LOADED carrying that status.
            if (!storeCancelled && !loadFailed) {
                // Load complete, succeeded, and not cancelled
                long ageMilliSecs = now - store.timestamp;
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    // store is too old;
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = new Playlist(store, this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }
            return result;
        }
        catch (FileNotFoundException e) {
            // This is caught before IOException because it is a subclass; in the reverse order the
            // IOException handler would make this one unreachable and the code would not compile.
            s = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            s = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(s);
        return result;
    }
    
    // Attempts to save a Playlist
    private void save(Playlist playlist, String fileName) {
        // An empty or null name, or no playlist, yields ERROR_SAVING and an error broadcast that
        // carries no file name when the name is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the store field here exposes it to onDestroy, which leaves it alone while the
        // status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        try {
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    // Expands the given Playlist with the track data held in the given string-array resources
    //   and broadcasts the expanded Playlist, which becomes the loaded one.
    //   If 'saveAfter' is true, the expanded Playlist is also saved to file fileName
    private void expand(Playlist playlist, int filesResId,
                        int titlesResId, int descriptionsResId,
                        int trackTypesResId, String fileName, boolean saveAfter) {

        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = playlist.id;
        Playlist expandedPlaylist = null;
        Resources res;
        // Cancellation is checked before any resources are read. A cancel that arrives during the
        // expansion is detected afterwards, through expander.isCancelled.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if ((res = getResources()) != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            // Each id must name a string-array resource. The extras default to 0, which names no
            // resource.
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // The original id, name, source, dates and version are carried over, so the expanded
            // playlist keeps the identity of the one it replaces.
            expander.source = playlist.source;
            expander.createdAt = playlist.createdAt;
            expander.updatedAt = playlist.updatedAt;
            expander.version = playlist.version;
            expandedPlaylist = expander
                    .expand(files, titles, descriptions, trackTypes)
                    .toPlaylist();
        }

        // The expanded result is discarded on cancellation, even if toPlaylist produced one.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Order matters here: AudioService is told first, then the static playlist is
            // replaced, then EXPANDED is broadcast. Only after that does the optional save run, so
            // its SAVED or ERROR broadcast always follows EXPANDED.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
            if (saveAfter) {
                save(expandedPlaylist, fileName);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and how, for example NOT_FOUND or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    // Common prefix of this service's action and broadcast names
    public static String getPrefix() {
        // ACTION_PREFIX and BROADCAST_PREFIX both extend this string; EXTRA_PREFIX does not.
        return SHARED_PREFS_NAME + ".";
    }
    
    // Reads the current PlaylistManager status and returns true if its value is PlaylistStatus.LOADING
    //   or PlaylistStatus.EXPANDING
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    // Reads the current PlaylistManager status and returns true if its value is PlaylistStatus.SAVING
    //   or PlaylistStatus.EXPANDING
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as saving because an expansion may end with a save.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    // Reads the current PlaylistManager status and returns true if its value is PlaylistStatus.EXPANDING
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }
    
    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Returns the status last stored by the PlaylistManager
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The default argument is never used, because contains was checked first. valueOf
            // throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
            result = PlaylistStatus.valueOf(prefs.getString(
                            PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public Audioplayer_1583894011_7edd7ed5e5_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1583894011_7edd7ed5e5_PlaylistManager");
    }
    
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
   
    // Cancels any load or expansion that is still in progress
    @Override public void onDestroy() {
        // While a save is running, the store is left unflagged so that the write is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.state == Playlist.PlaylistStore.LoadState.PENDING
                || store.state == Playlist.PlaylistStore.LoadState.RUNNING) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time, in the order the intents arrived.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the default is 24*3600*1000 = 86,400,000 ms, one day. loadIntent
            // always supplies 0, which skips the age check.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist result = load(fileName, maxAgeMilliSecs);
            // Any cancel flag seen here makes the request report CANCELLED_LOADING, replacing
            // whatever status load set, such as FRESH or NOT_FOUND.
            boolean hasFailure = cancelled
               || (store != null && store.isCancelled())
               || (expander != null && expander.isCancelled());
            if (hasFailure) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (result == null) {

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(i);
            } else {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = result;
                i.putExtra(EXTRA_FILENAME, fileName);
                i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(i);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The expansion uses whatever playlist is currently loaded; if none is, expand reports
            // ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name turns saving off. A null name with the flag set still gives true, so
            // save then reports ERROR_SAVING.
            boolean saveAfterExpand = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, fileName, saveAfterExpand);
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            save(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches an
        // operation already running instead of waiting behind it. super still queues the CANCEL
        // intent, and onHandleIntent treats it as a no-op.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the operation in progress, if any, and stop the service
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus calls made after setStatus returns
                // see the new value.
                editor.commit();
            }
        }
    }
}
