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

/**
 * Controller for loading, expanding and saving playlists.
 */
public class Audio448249_PlaylistManager extends IntentService
{
	/** Static action name prefix */
	private static final String actionPrefix = "com.ixdaren.acc.Audio448249.PlaylistManager.";

	/** Name of the shared preferences holding the status */
	private static final String sharedPrefsName = "com.ixdaren.acc.Audio448249.PlaylistManager";

	/** Prefix of the extra params */
	private static final String extraPrefix = "com.ixdaren.acc.PlaylistManager.";

	/** Intent actions */
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	/** Broadcast actions */
	public static final 	String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final 	String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final 	String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final 	String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final 	String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	/** Extra params for intent actions */
	protected static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final 	String EXTRA_STATUS = extraPrefix + "extra.STATUS";


	/** Default max age of a playlist in the cache, in milliseconds.  */
	private static final long defaultMaxAgeMilliSecs = 24 * 60 * 60 * 1000;

	/** Currently loaded playlist or null if none. */
	private static Playlist currentPlaylist;

	/** Current status of the playlist processing. Indicates whether the current playlist has been loaded from the cache, is being expanded or saved, etc.) */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Used to cancel operations. */
	private volatile boolean cancelled;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;


	public static String getActionPrefix()
	{
		return actionPrefix;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio448249_PlaylistManager()
	{
		super("Audio448249_PlaylistManager");
	}

	/**
	 * Check to see if the current process is expanding a playlist. Can be used to prevent unwanted operations even when the current playlist has been cleared.
	 * @param contextWrapper A ContextWrapper object from an activity or service.
	 * @return true if a playlist is expanding, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Create an intent that loads the specified playlist.
	 * @param context Context object to perform IO operations.
	 * @param pathAndFileName Filename of the playlist file to be opened.
	 * @return Intent specific LOAD intent
	 */
	static Intent createLoadIntent(final Context context, final String pathAndFileName)
	{
		// Start service as intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio448249_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathAndFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
		// age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String pathAndFileName, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The time is taken before opening, so time spent in open() does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, pathAndFileName);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long diff = (now - loader.timestamp);
					// A playlist is STALE, and not parsed, only when a positive max age is given
					// and the file's timestamp is in the future or older than that age. With the
					// 24 hour default, a file written 25 hours ago gives 90,000,000 ms, above
					// 86,400,000, so it is stale.
					if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Parse the file after opening
						playlist = loader.toPlaylist(this);
						// Playlist has been successfully loaded
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the status of the playlist.
	 * @param contextWrapper A ContextWrapper object from an activity or service.
	 * @return the stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final String defaultValue = PlaylistStatus.UNKNOWN.name();
			// The stored string must be a PlaylistStatus name, as setStatus writes it. valueOf
			// throws for any other string.
			return sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultValue)) : PlaylistStatus.UNKNOWN;
		}
		return PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// On a null playlist or a null or empty filename, nothing is written. Only an error
		// broadcast is sent.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify listeners that the playlist has been saved
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field and the shared preference are both updated. commit() writes synchronously, so a
	 * receiver calling readStatus after a broadcast sees this value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		final SharedPreferences.Editor editor = (sharedPreferences != null) ? sharedPreferences.edit() : null;
		if (editor != null)
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	private void broadcastError(final String pathAndFilename, final String playlistID)
	{
		// Notify listeners that loading filename resulted in an error
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pathAndFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, pathAndFilename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field also holds the writer during a save, so it is left unmarked while
		// status is SAVING.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String pathAndFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default applies only when the extra is absent. createLoadIntent
				// always sets it to 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);
				if ((pathAndFilename == null) || "".equals(pathAndFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathAndFilename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(pathAndFilename, maxAgeMillisecs);
				// A load counts as cancelled if the service flag is set or the loader was marked
				// cancelled, even if a playlist was read.
				if (!cancelled && ((loader == null) || !loader.isCancelled()))
				{
					// A cancelled expander left from an earlier EXPAND also makes this load report
					// CANCELLED_LOADING.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathAndFilename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Notify listeners that loading filename resulted in playlist being loaded
								final Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Finally set this as the current playlist
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						}
						else
						{
							// Notify listeners that loading filename was unsuccessful
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells STALE, NOT_FOUND and ERROR_LOADING apart. It
							// can still be LOADING if open() flagged an error without throwing.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
				else
				{
					// Load operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pathAndFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistID = null;
				// currentPlaylist is static and may be replaced by setCurrentPlaylist, so one
				// snapshot is used throughout.
				final Playlist previousPlaylist = currentPlaylist;
				if (previousPlaylist != null)
				{
					playlistID = previousPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each resource ID defaults to 0, and getStringArray throws for an ID that does
				// not exist, so callers must supply all four.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					newPlaylist = null;
					return;
				}
				else if (previousPlaylist != null)
				{

					final Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.title);
						if (expander != null)
						{
							// Parse files, titles, descriptions and track types
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);

							// Playlist-level metadata is carried over from the previous playlist.
							// Only the tracks come from the resources.
							expander.source = previousPlaylist.source;
							expander.kind = previousPlaylist.kind;
							expander.folder = previousPlaylist.folder;
							expander.flags = previousPlaylist.flags;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked after expand(), so a cancel during expansion discards
				// any playlist it produced.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the expanded playlist before currentPlaylist
					// is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						// Notify listeners that the playlist has been expanded
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Finally set this as the current playlist
						currentPlaylist = newPlaylist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set before savePlaylist so that onDestroy leaves the loader alone from
				// the start.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued.
				// IntentService handles intents one at a time, so a CANCEL handled in
				// onHandleIntent would only run after the current work. The flag is never cleared
				// in this instance.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
