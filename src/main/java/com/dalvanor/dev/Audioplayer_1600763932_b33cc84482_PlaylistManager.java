package com.dalvanor.dev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvanor.dev.Playlist.PlaylistExpander;
import com.dalvanor.dev.Playlist.PlaylistLoader;
import com.dalvanor.dev.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600763932_b33cc84482_PlaylistManager extends IntentService
{
	/**
	 * PREFIX namespaces the actions, the broadcasts and the SharedPreferences file, while extras
	 * use the separate EXTRA_PREFIX, so an extra key never starts with PREFIX.
	 */
	private static final String PREFIX = "com.dalvanor.dev.Audioplayer_1600763932_b33cc84482.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.dalvanor.dev.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = PREFIX + ".action.LOAD";
	private static final String ACTION_CANCEL_LOAD_PLAYLIST = PREFIX + ".action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + ".action.EXPAND";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_ERROR = PREFIX + ".broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String SHARED_PREFS_NAME = PREFIX;
	private static final String PREF_STATUS = "STATUS";
	// Playlists older than this are reported as stale
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and can be set from outside through
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader worker;
	private volatile PlaylistExpander expander;

	public Audioplayer_1600763932_b33cc84482_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1600763932_b33cc84482_PlaylistManager");
	}


	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audioplayer_1600763932_b33cc84482_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, while a load intent
		// without this extra gets DEFAULT_MAX_AGE_MILLISECS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded and is fresh enough, otherwise null with
	 * the cause left in status; the loader is kept in a field so cancel and onDestroy can reach
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist p = null;

		worker = new PlaylistLoader();

		if (worker != null)
		{
			try
			{
				// Taken before load, so time spent reading the file does not count toward the age.
				long now = System.currentTimeMillis();
				worker.load(this, filename);
				// A cancelled load keeps the status the caller set; a failed one is ERROR_LOADING.
				if ((worker.isCancelled()) || (worker.hasFailed()))
				{
					// cancelled or failed to load
					p = null;
					if (worker.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example with maxAge 86,400,000: a file modified 25 hours ago gives age
					// 90,000,000, which is larger, so status becomes STALE and p stays null; a
					// modification time in the future gives a negative age and is stale too.
					long age = now - worker.lastModified;
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = worker.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, but loadedPlaylist is only set
						// later in broadcastLoaded, and only if nothing was cancelled.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxwrap)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctxwrap.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(PREF_STATUS)))
		{
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPrefix()
	{
		return PREFIX + ".";
	}

	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, without touching any file.
		if ((p == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// While status is SAVING, onDestroy leaves the worker running.
			setStatus(PlaylistStatus.SAVING);

			worker = new PlaylistLoader(p);
			if (worker != null)
			{
				try
				{
					worker.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newstatus)
	{
		// The field feeds the EXTRA_STATUS of later broadcasts; the preference is what readStatus
		// sees from other components.
		status = newstatus;

		// persist the status in the Shared Preferences for later retrieval
		saveStatus(PREF_STATUS, newstatus);
	}

	private void broadcastSaved(String filename)
	{
		// broadcast SAVED message
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newstatus)
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, newstatus.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers must call setStatus before broadcastError for
		// receivers to learn the cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Gets the in-memory playlist
	 * 
	 * @return the in-memory playlist or null if there was none */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxwrap)
	{
		return readStatus(ctxwrap) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctxwrap)
	{
		PlaylistStatus status = readStatus(ctxwrap);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctxwrap)
	{
		PlaylistStatus status = readStatus(ctxwrap);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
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
		// A running save is never cancelled; a pending or running load is stopped by setting the
		// loader state directly.
		if ((status != PlaylistStatus.SAVING) && (worker != null))
		{
			if ((worker.isRunning()) || (worker.isPending()))
			{
				worker.state = LoadState.CANCELLED;
			}
		}

		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;

		if (intent != null)
		{
			action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default one-day limit applies; createLoadIntent always sends
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Results are broadcast only if no cancel flag, no cancelled loader and no
					// cancelled expander from an earlier expand in this instance is found.
					if ((cancelled == false) && ((worker == null) || (worker.isCancelled() == false)) && ((expander == null) || (expander.isCancelled() == false)))
					{
						if (p != null)
						{
							// broadcast loaded message
							broadcastLoaded(filename, p);
						}
						else
						{
							// broadcast not loaded message
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Cancellation overrides whatever status loadPlaylist left.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a concurrent setLoadedPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;

					// get playlist titles, descriptions and files from string arrays (from R)
					Playlist p = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false, so with
					// the flag set it reaches savePlaylist, which then reports ERROR_SAVING; only
					// an empty string turns saving off here.
					boolean saveAfterExpanding = (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in a field so cancel and onDestroy can reach it; it takes
							// folder, artist, album and artwork from the loaded playlist.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null)
					{
						// Catches a cancel that arrived during addTracks or build, and returns
						// before any EXPANDED status or broadcast.
						if (expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}

					if (p != null)
					{
						// The order is status, AudioService, broadcast, replacing loadedPlaylist,
						// then the optional save, so the save writes the expanded playlist and its
						// SAVED broadcast follows EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist. p replaces loadedPlaylist
						// just below.
						AudioService.onPlaylistExpanded(p);
						if (p != null)
						{
							// broadcast expanded message
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = p;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(p, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// A null loadedPlaylist turns this into ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action))
			{

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;

		if (intent != null)
		{
			action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a load or expand that is already running on the worker thread instead of
			// waiting behind it.
			if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action))
			{
				cancelled = true;
				if (worker != null)
				{
					worker.state = LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued by super, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}


	private void broadcastLoaded(String filename, Playlist p)
	{
		if (p != null)
		{
			// broadcast LOADED message
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getLoadedPlaylist see the new
			// playlist.
			loadedPlaylist = p;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
