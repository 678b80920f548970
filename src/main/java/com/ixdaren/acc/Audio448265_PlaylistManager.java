/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles one intent
 * at a time in arrival order, and reports each outcome as a local broadcast. Every step is
 * recorded by setStatus both in a field and in SharedPreferences, so other components can query
 * progress through the static readers without a service instance. The static currentPlaylist is
 * shared across service instances: a successful load or expansion replaces it, and a save writes
 * it out. CANCEL intents are caught in onStartCommand on the main thread, so they can interrupt
 * the file operation or builder that onHandleIntent is running.
 */
package com.ixdaren.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448265_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use this prefix, but extra keys are built from EXTRA_PREFIX,
     * which lacks the Audio448265 segment, so senders must use the same key strings.
     */
    private static final String ACTION_PREFIX =
            "com.ixdaren.acc.Audio448265.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.ixdaren.acc.PlaylistManager.extra.";
    private static final String PREFS_NAME =
            "com.ixdaren.acc.Audio448265.PlaylistManager";
    private static final String NAME = "Audio448265_PlaylistManager";
    private static final long SECS_TO_MILLISECS = 1000;
    /**
     * 24 * 60 * 60 = 86,400 seconds, which becomes 86,400,000 ms when a LOAD intent carries no
     * MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_SECS = 24 * 60 * 60;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    
    // static singleton variables
    private static Playlist currentPlaylist = null;
	
	// instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this object's
     * state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the builder for the current expansion so that a CANCEL can reach it while addTracks or
     * build is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
	/*
	 * Return an Intent to load the playlist named filename.  No maximum
	 * age is set, so the file is loaded regardless of its latest save date.
	 */
    static Intent createLoadIntent(Context context, String filename) {
        // Putting 0 explicitly replaces the 24-hour default that onHandleIntent would use, and
        // loadPlaylist skips the age check whenever the limit is not positive.
        final Intent loadIntent = new Intent(
                ACTION_PREFIX + "action.LOAD",
                null,
                context,
                Audio448265_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio448265_PlaylistManager() {
		super(NAME);
	}

	/**
	 * Returns null unless the file loads without being cancelled or failing and is young enough.
	 * For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
	 * exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		long now;
		long age;
		Playlist playlist = null;
		
		// Stored in the field, not a local, so a cancel arriving during load can mark it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Now is captured before the load, so the time spent reading does not count toward
				// the file's age.
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);
		    	// If the load is cancelled or fails, no status is set here and the caller still
		    	// sees LOADING unless it detects the cancel.
		    	if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
		    		age = now - playlistFile.timestamp;
		    		// A negative age means the saved timestamp is later than now, and that also
		    		// counts as stale.
		    		if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    		else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	    				// AudioService receives the playlist before the caller makes it current
	    				// and broadcasts it.
	    				AudioService.onPlaylistLoaded(playlist);
		    		}
		    	}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/*
	 * Return current playlist status.
	 */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // A missing key yields UNKNOWN, and valueOf throws if the stored string is not a constant
        // name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
    	return status;
    }

	/*
	 * Return the common action prefix for intent action constants.
	 */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/*
	 * Save the playlist to the named file.  If the playlist or filename is
	 * missing or the save fails, an error is broadcast.
	 */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty playlist or filename skips to the error path below, and the error
    	// broadcast then carries whatever filename was given, possibly null.
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
		    	try {
					playlistFile.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_PREFIX + "FILENAME", 
							filename);
					broadcastManager.sendBroadcast(doneIntent);
					// Returning here keeps a successful save from reaching the ERROR_SAVING path,
					// which is also reached when save throws.
					return;
		    	}
		    	catch (IOException ioe) {
		    		ioe.printStackTrace();
		    	}
			}
			else {
				return;
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    this.status = newStatus;
        SharedPreferences prefs = 
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before this; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/*
	 * Return current playlist.
	 */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before onHandleIntent runs, and IntentService calls
		// onCreate before queuing any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless saving, cancel a pending or running file operation
		if (status != PlaylistStatus.SAVING && 
				playlistFile != null && 
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// cancel a pending or running expansion
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action string. An unknown action or a null intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		long maxAge;
		String playlistId;
		Playlist playlist = null;
		Resources res;
        Intent errorIntent;
        boolean saveAfterExpanding;
		if (intent != null) {
			action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
	  			setStatus(PlaylistStatus.LOADING);
				filename = 
						intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				maxAge = intent.getLongExtra(
						EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						DEFAULT_MAX_AGE_SECS * SECS_TO_MILLISECS);
				if (filename == null || "".equals(filename)) {
		  			setStatus(PlaylistStatus.ERROR_LOADING);
		  			broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
		  			// Cancellation is checked after the load, and it wins over any playlist that
		  			// was returned.
		  			if (cancelled || 
		  					(playlistFile != null && playlistFile.isCancelled()) ||
		  					(expander != null && expander.isCancelled())) {
			  			setStatus(PlaylistStatus.CANCELLED_LOADING);
			  			broadcastError(filename, null);
		  			}
		  			else if (playlist != null) {
				    	if (playlist != null) {
				    		Intent loaded = new Intent();
				    		loaded.setAction(BROADCAST_PLAYLIST_LOADED);
				    		loaded.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The current playlist is replaced before the broadcast, so receivers
				    		// calling getCurrentPlaylist see the new one.
				    		setCurrentPlaylist(playlist);
				    		loaded.putExtra(EXTRA_PREFIX + "FILENAME", 
				    				filename);
				    		loaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", 
				    				playlist.id);
				    		broadcastManager.sendBroadcast(loaded);
				    	}
		  			}
		  			else {
			  			// A null result without a cancel leaves the status at STALE, NOT_FOUND,
			  			// ERROR_LOADING or, after a failed load, LOADING, and that value goes in
			  			// the STATUS extra.
			  			errorIntent = new Intent();
			  			errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			  			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  			errorIntent.putExtra(EXTRA_PREFIX + "STATUS", 
			  					status.name());
			  			errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", 
			  					filename);
			  			broadcastManager.sendBroadcast(errorIntent);
		  			}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
	  			setStatus(PlaylistStatus.EXPANDING);
	  			// Expansion rebuilds the current playlist from four string-array resources while
	  			// keeping its id, title, source, kind, folder and flags.
	  			final Playlist oldPlaylist = getCurrentPlaylist();
	  			if (oldPlaylist != null) {
	  				playlistId = oldPlaylist.id;
					// Each resource id extra defaults to 0, which is not a resource id, so senders
					// must supply all four.
					int filesId = intent.getIntExtra(
							EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;
					filename = 
							intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// An empty filename turns the save off. A null filename still reads the flag,
					// and if the flag is set, savePlaylist rejects the null name with
					// ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before the build starts ends the intent early, without
					// touching the resources.
					if (cancelled) {
			  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  			broadcastError(null, oldPlaylist.id);
			  			playlist = null;
			  			return;
		  			}
					else if (oldPlaylist != null) {
				        res = getResources();
				        if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(
								oldPlaylist.id, 
								oldPlaylist.title
							);
					        if (expander != null) {
						        files = res.getStringArray(filesId);
						        titles = res.getStringArray(titlesId);
		                        descriptions = res.getStringArray(descriptionsId);
		                        trackTypes = res.getStringArray(trackTypesId);
				        		this.expander.source = oldPlaylist.source;
				        		this.expander.kind = oldPlaylist.kind;
				        		this.expander.folder = oldPlaylist.folder;
				        		this.expander.flags = oldPlaylist.flags;
				        		// build Playlist
				        		playlist = this.expander.addTracks(files, 
				        				titles, 
				        				descriptions, 
				        				trackTypes).build();
					        }
				        }
				    }
					// handle cancellations and errors
		  			if (expander != null && expander.isCancelled()) {
			  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  			broadcastError(null, playlistId);
		  			}
		  			else if (playlist == null) {
			  			setStatus(PlaylistStatus.ERROR_EXPANDING);
			  			broadcastError(null, playlistId);
		  			}
		  			else {
			  			setStatus(PlaylistStatus.EXPANDED);
			  			// AudioService gets the expanded playlist, before currentPlaylist is replaced.
			  			AudioService.onPlaylistExpanded(playlist);
				    	if (playlist != null) {
				    		Intent expanded = new Intent();
				    		expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		expanded.addCategory(Intent.CATEGORY_DEFAULT);
				    		setCurrentPlaylist(playlist);
				    		expanded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", 
				    				playlist.id);
				    		broadcastManager.sendBroadcast(expanded);
				    	}
				    	// The save runs only after the EXPANDED broadcast, so the status then
				    	// moves on to SAVING and then to SAVED or ERROR_SAVING.
				    	if (saveAfterExpanding) {
				    		savePlaylist(playlist, filename);
				    	}
		  			}
	  			}
	  			else {
		  			// Without a current playlist there is nothing to expand, so the error
		  			// broadcast carries neither a filename nor an id.
		  			setStatus(PlaylistStatus.ERROR_EXPANDING);
		  			broadcastError(null, null);
	  			}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
	  			setStatus(PlaylistStatus.SAVING);
        		filename = 
        				intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        		// Saves whatever playlist is current at this moment; if none has been loaded or
        		// expanded, the result is ERROR_SAVING.
        		savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
	        action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel(); 
				}
				// Stopping the service leads to onDestroy, which cancels whatever work remains
				// unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
