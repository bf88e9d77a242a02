/*
 * Displays the playing queue held by the bound MainService and lets the user reorder it by drag,
 * remove rows, tap a row to play it and long-press to open multi-select. The service is started
 * and bound in onResume. onServiceConnected registers this activity for both listener callbacks,
 * builds queueSongs from the service's queue paths and restores the scroll position. Drop and
 * remove callbacks edit queueSongs, rebuild queuePaths and push the change back to the service. A
 * Timer polls the service every 200 ms on the main thread to keep the play/pause icon, the track
 * header and currentUri current. onDestroy unregisters the listeners, unbinds and cancels the
 * timer.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Activity that shows the playing queue and lets the user reorder tracks.
 *
 * <p>The queue is backed by a {@link com.mobeta.android.dslv.DragSortListView}. It receives
 * callbacks from {@link MainService} via {@link renvania.musicplayer.model.PlaybackListener} and
 * {@link renvania.musicplayer.model.PlaybackListener2} to keep the queue UI in sync.
 */
public class ActivityPlayingQueue extends BaseActivity implements PlaybackListener2, PlaybackListener {

	//<editor-fold desc="Fields">
	MainService service;
	/**
	 * Created in onResume only while unbound, then used both to start the service in the
	 * foreground and to bind to it.
	 */
	Intent serviceIntent;

	// Timer and handler used to periodically refresh play/pause state and current track.
	Timer timer;
	/**
	 * Created in onCreate on the main thread; the timer task posts through it so view updates
	 * never run on the Timer's own thread.
	 */
	Handler handler;
	/**
	 * Scheduled in onCreate and stopped only when onDestroy cancels the timer.
	 */
	TimerTask refreshTask;

	// Current queue items displayed to the user.
	ArrayList<Song> queueSongs;
	// Queue file paths in the same order as queueSongs.
	String[] queuePaths;

	// Draggable list view that shows the queue.
	DragSortListView listView;
	/**
	 * reloadQueue rebuilds both adapters each time and gives the list the queue adapter only when
	 * queueSongs has at least one song, otherwise the single-row empty adapter.
	 */
	QueueAdapter queueAdapter;
	EmptyListAdapter emptyAdapter;
	/**
	 * Opened on the "my_settings" file in onCreate; reloadTheme reads "theme" from it on every
	 * resume.
	 */
	SharedPreferences prefs;
	LayoutInflater inflater;

	// ViewPager wrapper for the list view.
	ViewPager viewPager;
	ViewPagerAdapter pagerAdapter;

	// Controls for the currently playing track.
	ImageView playPauseButton;
	TextView songNameText, artistNameText;
	ImageView albumArt;
	/**
	 * Kept so onLibraryChanged can cancel the dialog that refreshButtonClicked opened.
	 */
	AlertDialog loadingDialog;

	// Service connection state.
	boolean serviceBound = false;

	// Currently playing track's path (used to determine if an item is active).
	String currentUri = "";
	/**
	 * Last play state read by the refresh timer; playPauseButtonClicked uses it to choose pause or
	 * start, so it can lag the service by up to one 200 ms tick.
	 */
	boolean playing = false;
	/**
	 * Values 0 and 1 index wallpapers, -1 selects the custom image file, and any other value falls
	 * back to the first wallpaper.
	 */
	int themeIndex = 0;

	// Saved list state so we can restore scroll position after reloading the queue.
	Parcelable listState = null;

	/**
	 * Minutes currently chosen on the sleep timer seek bar, shared between the seek bar listener
	 * and the OK button.
	 */
	int sleepMinutes = 0;
	/**
	 * Cleared when the dialog opens and set by any later seek bar change, so OK only restarts the
	 * timer if the slider was moved.
	 */
	boolean sleepTimeSet = false;

	// Local wallpaper resources used when a built-in theme is selected.
	int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};
	//</editor-fold>


	//<editor-fold desc="Drag listeners">
	ServiceConnection serviceConnection = new ServiceConnection() {
		// The queue can only be read once the service object exists, so the first load happens
		// here rather than in onCreate.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			MainService.ServiceBinder serviceBinder = null;
			try {
				serviceBinder = ((MainService.ServiceBinder) binder);
				service = serviceBinder.getService();
				serviceBound = true;
				service.addPlaybackListener(ActivityPlayingQueue.this);
				service.addRefreshListener(ActivityPlayingQueue.this);
			} catch (Exception ignored) {
			}
			// Scroll restoration follows the reload because reloadQueue replaces the list adapter.
			reloadQueue();
			restoreScrollPosition();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the timer checks it before each poll and onDestroy checks
			// it before unregistering.
			serviceBound = false;
		}
	};

	/**
	 * Called when the user drags an item to a new position in the DragSortListView.
	 *
	 * <p>We reorder {@link #queueSongs}, persist the new order to {@link MainService}, and
	 * refresh the adapter.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			try {
				// Index "to" applies to the list after removal. Example: [A,B,C] with from=0, to=2
				// becomes [B,C], then [B,C,A].
				Song toBeMoved = queueSongs.get(from);
				queueSongs.remove(from);
				queueSongs.add(to, toBeMoved);
				// The full path array is rebuilt in the new order and sent whole, so the service's
				// queue matches the displayed order.
				queuePaths = new String[queueSongs.size()];
				for (int i = 0; i < queueSongs.size(); i++) {
					queuePaths[i] = queueSongs.get(i).getPath();
				}
				service.setQueue(queuePaths);
				service.setQueueModified(true);
				// Redraws the rows so they show the new order.
				queueAdapter.notifyDataSetChanged();
			} catch (Exception ignored) {
			}
		}
	};

	/**
	 * Called when the user removes an item from the queue.
	 *
	 * <p>The currently playing song cannot be removed; this provides a toast explanation.
	 */
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int position) {
			// Compared against currentUri, the track path the refresh timer last read, so the
			// playing row is refused.
			String uriStr = queueSongs.get(position).getPath();
			if (uriStr.equals(currentUri)) {
				Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
			} else {
				queueSongs.remove(position);
				queuePaths = new String[queueSongs.size()];
				for (int i = 0; i < queueSongs.size(); i++) {
					queuePaths[i] = queueSongs.get(i).getPath();
				}
				// The service is told to remove by path rather than by position.
				service.removeFromQueues(uriStr);
				service.setQueueModified(true);
			}
			// Runs in both branches so the list redraws whether or not the row was removed.
			queueAdapter.notifyDataSetChanged();
		}
	};
	//</editor-fold>


	//<editor-fold desc="Android lifecycle & services">
	/**
	 * Apply the window theme depending on the user-selected theme index.
	 *
	 * <p>Sets status bar and navigation bar colors and the corresponding drawable background.
	 * A theme index of -1 uses the custom user wallpaper.
	 */
	public void applyWindowTheme(Activity activity) {
		try {
			// Example: themeIndex 1 uses the second built-in wallpaper, 5 falls to the else branch
			// and uses the first, and -1 with no custom file leaves the background unchanged.
			Activity window = activity;
			Window win = window.getWindow();
			win.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
			win.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
			if (themeIndex >= 0 && themeIndex < wallpapers.length) {
				win.setBackgroundDrawableResource(wallpapers[themeIndex]);
			} else if (themeIndex == -1) {
				File customFile;
				// The custom wallpaper is read from the app's internal files directory.
				customFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
				if (customFile.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(customFile.getAbsolutePath());
					win.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			} else {
				win.setBackgroundDrawableResource(wallpapers[0]);
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onServiceClosing(boolean playbackStopped) {
		// Finish this activity when playback is closed.
		finish();
	}
	//</editor-fold>


	public boolean isCurrentSong(String uri) {
		// uri must be non-null because equals is called on it.
		return uri.equals(currentUri);
	}

	@Override
	public void onLibraryChanged(boolean refreshSunLinear) {
		// Refresh the displayed queue and hide any loading dialog.
		reloadQueue();
		// Closes the dialog opened by refreshButtonClicked once the service reports that the
		// library changed.
		dismissLoadingDialog();
	}

	//<editor-fold desc="UI button callbacks">
	public void backButtonClicked(View view) {
		finish();
	}

	public void bottomClicked(View view) {
		openPlayer();
	}

	public void createPlaylistButtonClicked(View view) {
		try {
			LinearLayout dialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
			final EditText editText = dialog.findViewById(R.id.edit_text);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialog);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Trimming makes a whitespace-only name count as empty, which shows a toast
					// instead of creating a playlist.
					String newPlaylistName = editText.getText().toString().trim();
					if (!newPlaylistName.isEmpty()) {
						service.createPlaylist(newPlaylistName);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception ignored) {
		}
	}

	public void eqButtonClicked(View view) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public void favoritesListButtonClicked(View view) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public void lyricsButtonClicked(View view) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public void menuButtonClicked(View view) {
		try {
			PopupMenu popupMenu = new PopupMenu(this, view);
			getMenuInflater().inflate(R.menu.menu_main_playing_queue, popupMenu.getMenu());
			popupMenu.show();
			// The listener is attached after show(), so it is in place before the user can pick an
			// item; each branch calls the same handler as the matching button with a null view.
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == R.id.refresh) {
							refreshButtonClicked(null);
						} else if (item.getItemId() == R.id.search) {
							searchButtonClicked(null);
						} else if (item.getItemId() == R.id.sleep_timer) {
							sleepTimerButtonClicked(null);
						} else if (item.getItemId() == R.id.equalizer) {
							eqButtonClicked(null);
						} else if (item.getItemId() == R.id.settings) {
							settingsButtonClicked(null);
						}
					} catch (Exception ignored) {
					}
					// Returning false leaves the click unconsumed.
					return false;
				}
			});
		} catch (Exception ignored) {
		}
	}

	public void nextButtonClicked(View view) {
		try {
			service.playNextTrack();
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Set up views, list adapters and behaviors for the queue UI.
	 *
	 * <p>Initializes DragSortListView, drop/remove listeners, touch controller,
	 * and binds basic playback-state widgets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playing_queue);

		LinearLayout root = findViewById(R.id.root);
		LinearLayout header = findViewById(R.id.header);
		LinearLayout bottom = findViewById(R.id.bottom);

		inflater = LayoutInflater.from(this);
		// Inflated rather than found because it becomes the only page of the ViewPager instead of
		// sitting in the activity layout.
		listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);

		// Set up ViewPager with a single list page.
		viewPager = findViewById(R.id.viewpager);
		String[] tabTitles = {getString(R.string.songs)};
		View[] views = {listView};
		// One page with one title, matching the single list view.
		pagerAdapter = new ViewPagerAdapter(1, tabTitles, views);
		viewPager.setAdapter(pagerAdapter);

		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);
		// The controller is installed both as float view manager and as touch listener; it drags
		// from the row's img1 handle and removes rows through a click on the remove view.
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.img1);
		controller.setClickRemoveId(R.id.remove);
		controller.setRemoveEnabled(true);
		controller.setRemoveMode(0);
		controller.setSortEnabled(true);
		controller.setDragInitMode(1);
		controller.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);
		listView.setMaxScrollSpeed(4f);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// playingSongClicked climbs two parents from text_container to reach the row whose
				// tag is a SongViewHolder.
				View v = view.findViewById(R.id.text_container);
				playingSongClicked(v);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// Skipped when the queue is empty, since the empty adapter's placeholder row has
				// no SongViewHolder; returning true consumes the long press.
				if (queueSongs.size() > 0) {
					View v = view.findViewById(R.id.text_container);
					openMultiSelect(v);
				}
				return true;
			}
		});

		try {
			prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
			themeIndex = prefs.getInt("theme", 0);
		} catch (Exception ignored) {
		}

		// Cache UI widgets used to display currently playing track info.
		playPauseButton = findViewById(R.id.play_pause);
		albumArt = findViewById(R.id.album_art);
		songNameText = findViewById(R.id.song_name);
		artistNameText = findViewById(R.id.artist_name);

		// The task ticks first after 100 ms and then every 200 ms, always posting its work to the
		// main-thread handler.
		timer = new Timer();
		handler = new Handler();
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (serviceBound) {
							try {
								// The icon is set only when the state changes, not on every tick.
								if (playing != service.isPlaying()) {
									playing = service.isPlaying();
									if (playing) {
										playPauseButton.setImageResource(R.drawable.pause_1);
									} else {
										playPauseButton.setImageResource(R.drawable.play_1);
									}
								}
							} catch (Exception ignored) {
							}

							try {
								// A track change updates the header and redraws the list so each
								// row re-checks whether it is the current song.
								if (!currentUri.equals(service.getCurrentUri())) {
									currentUri = service.getCurrentUri();
									songNameText.setText(service.getCurrentTitle());
									artistNameText.setText(service.getCurrentArtist());
									albumArt.setImageBitmap(service.loadAlbumArt());

									queueAdapter.notifyDataSetChanged();
								}
							} catch (Exception ignored) {
							}
						}
					}
				});
			}
		};
		timer.schedule(refreshTask, 100, 200);
	}

	@Override
	public void onDestroy() {
		try {
			// Listeners are removed only while bound; unbindService throws when the connection was
			// never bound, and the catch absorbs that.
			if (serviceBound) {
				service.removeRefreshListener((PlaybackListener2) ActivityPlayingQueue.this);
				service.removePlaybackListener((PlaybackListener) ActivityPlayingQueue.this);
			}
			unbindService(serviceConnection);
			serviceBound = false;
		} catch (Exception ignored) {
		}
		try {
			// Stops further ticks so nothing is posted to the handler after the activity is gone.
			timer.cancel();
		} catch (Exception ignored) {
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			// Replacing the stored intent lets restoreScrollPosition read the scroll extras of the
			// newest launch.
			setIntent(intent);
		} catch (Exception ignored) {
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		try {
			// Binding only while unbound keeps repeated resumes from binding twice;
			// startForegroundService keeps the service running apart from this binding.
			if (!serviceBound) {
				// Start and bind the playback service to obtain a live controller.
				serviceIntent = new Intent(this, MainService.class);
				this.startForegroundService(serviceIntent);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception ignored) {
		}
		reloadTheme();
		// On the first bind onServiceConnected restores the position; here an already bound
		// activity applies extras from a new intent.
		if (serviceBound) {
			restoreScrollPosition();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	//</editor-fold>


	//<editor-fold desc="Show/hide dialogs">
	public void openMultiSelect(View v) {
		try {
			// tmp1 is the first visible position and tmp2 the top offset of the first child, so
			// the multi-select screen can open at the same scroll; tmp3 is the long-pressed song's
			// path.
			String uriStr = ((SongViewHolder) ((View) v.getParent().getParent()).getTag()).path;
			int tmp1 = listView.getFirstVisiblePosition();
			// getChildAt(0) needs at least one visible row; the long-click handler only calls this
			// when queueSongs is non-empty.
			int tmp2 = listView.getChildAt(0).getTop();
			Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue.class);
			try {
				intent.putExtra("tmp1", tmp1);
				intent.putExtra("tmp2", tmp2);
				intent.putExtra("tmp3", uriStr);
				intent.putExtra("intent_extra", "playing_queue");
			} catch (Exception ignored) {
			}
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception ignored) {
			}
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public void playPauseButtonClicked(View view) {
		try {
			// Uses the cached flag rather than asking the service.
			if (playing) service.pausePlayback();
			else service.startPlayback();
		} catch (Exception ignored) {
		}
	}

	public void playingSongClicked(View v) {
		try {
			View parent = (View) v.getParent().getParent();
			String uriStr = ((SongViewHolder) parent.getTag()).path;
			// Tapping the current track resumes it if paused and otherwise leaves it playing,
			// instead of restarting it.
			if (service.getCurrentUri().equals(uriStr)) {
				// If the tapped item is already the current track, ensure playback is active.
				if (!service.isPlaying()) {
					service.startPlayback();
				}
			} else {
				// Otherwise, ask the service to play the tapped song.
				service.playSong(uriStr);
			}
		} catch (Exception ignored) {
		}
	}

	public void prevButtonClicked(View view) {
		try {
			service.playPreviousSafely();
		} catch (Exception ignored) {
		}
	}

	public void queueButtonClicked(View view) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public void refreshButtonClicked(View view) {
		try {
			service.reloadAndScan();
			// The loading dialog stays up until the service reports back through onLibraryChanged,
			// which dismisses it.
			showLoadingDialog();
		} catch (Exception ignored) {
		}
	}

	public void saveQueueAsPlaylistButtonClicked(View view) {
		try {
			// An empty queue shows a toast and opens no dialog.
			if (queueSongs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.no_songs_here), Toast.LENGTH_SHORT).show();
				return;
			}
			// Snapshot of the queue paths taken when the dialog opens; the OK button saves this
			// list even if the queue changes while the dialog is up.
			final ArrayList<String> queueTmp = new ArrayList<>();
			for (int i = 0; i < queueSongs.size(); i++) {
				queueTmp.add(queueSongs.get(i).getPath());
			}
			LinearLayout dialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_save_as_playlist, null);
			final EditText editText = dialog.findViewById(R.id.edit_text);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialog);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String newPlaylistName = editText.getText().toString().trim();
					if (!newPlaylistName.isEmpty()) {
						service.createPlaylistWithSongs(queueTmp, newPlaylistName);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception ignored) {
		}
	}

	public void searchButtonClicked(View view) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception ignored) {
			}
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public void settingsButtonClicked(View view) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception ignored) {
			}
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public void shareQueueButtonClicked(View view) {
		try {
			ArrayList<String> queue = new ArrayList<>();
			for (int i = 0; i < queueSongs.size(); i++) {
				queue.add(queueSongs.get(i).getPath());
			}
			// Each queue path becomes one Uri in the EXTRA_STREAM list of an ACTION_SEND_MULTIPLE
			// intent, and a chooser lets the user pick the receiving app.
			ArrayList<Uri> uris = new ArrayList<>();
			for (int i = 0; i < queue.size(); i++) {
				uris.add(Uri.parse(queue.get(i)));
			}

			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("audio/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Show a dialog that lets the user configure a sleep timer.
	 *
	 * <p>The dialog adjusts a slider and informs the service to start a sleep timer when confirmed.
	 */
	public void sleepTimerButtonClicked(View view) {
		try {
			LinearLayout dialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
			final TextView sleepTimeTextView = dialog.findViewById(R.id.sleep_timer_txt);
			final SeekBar seekBar = dialog.findViewById(R.id.sleep_timer_seekbar);
			sleepTimeSet = false;
			// The service's remaining time is divided by 1000, capped at 10800, and passed through
			// SleepTimerUtils.secondsToMinutes to become the seek bar's starting position.
			sleepMinutes = (int) (service.getSleepRemaining() / 1000L);
			if (sleepMinutes > 10800) sleepMinutes = 10800;
			sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes);
			// This runs before the change listener is attached, so the initial position does not
			// set sleepTimeSet.
			seekBar.setProgress(sleepMinutes);
			sleepTimeTextView.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Any change after that, including dragging back to 0, marks the time as
					// chosen; 0 is shown as "off".
					sleepMinutes = seekBar.getProgress();
					sleepTimeSet = true;
					if (sleepMinutes == 0) sleepTimeTextView.setText(getString(R.string.off));
					else
						sleepTimeTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					sleepMinutes = seekBar.getProgress();
					if (sleepMinutes == 0) sleepTimeTextView.setText(getString(R.string.off));
					else
						sleepTimeTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialog);
			// Not cancelable, so the dialog closes only through OK or Cancel.
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Minutes become milliseconds, e.g. 15 gives 900000; the toast shows for any
					// non-zero value, even if the slider was not moved.
					if (sleepTimeSet) service.startSleepTimer(sleepMinutes * 60000L);
					if (sleepMinutes != 0) {
						Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception ignored) {
		}
	}

	public void reloadTheme() {
		try {
			// Re-read on every resume so a theme picked in another activity takes effect on
			// return.
			themeIndex = prefs.getInt("theme", 0);
			applyWindowTheme(ActivityPlayingQueue.this);
		} catch (Exception ignored) {
		}
	}

	public void themesButtonClicked(View view) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}
	//</editor-fold>


	//<editor-fold desc="Internal logic">
	public void dismissLoadingDialog() {
		try {
			if (loadingDialog != null) loadingDialog.cancel();
		} catch (Exception ignored) {
		}
	}

	public int getCurrentSongIndex() {
		try {
			// Returns the position of the service's current track in queueSongs; a track not in
			// the list or a failed service call both give 0, the top row.
			String path = service.getCurrentUri();
			for (int i = 0; i < queueSongs.size(); i++) {
				if (path.equals(queueSongs.get(i).getPath())) {
					return i;
				}
			}
		} catch (Exception ignored) {
		}
		return 0;
	}

	public void reloadQueue() {
		try {
			// Preserve current list scroll state so the UI can be restored later.
			listState = listView.onSaveInstanceState();
		} catch (Exception ignored) {
		}
		try {
			queuePaths = service.getQueuePaths();
			queueSongs = new ArrayList<>();
			// Paths for which findSongByPath returns null are skipped, so only songs the service
			// can resolve are listed.
			for (int i = 0; i < queuePaths.length; i++) {
				if (service.findSongByPath(queuePaths[i]) != null) {
					queueSongs.add(service.findSongByPath(queuePaths[i]));
				}
			}
		} catch (Exception ignored) {
		}
		try {
			queueAdapter = new QueueAdapter(this, queueSongs);
			// The single empty-string item makes the list show one placeholder row when the queue
			// is empty.
			emptyAdapter = new EmptyListAdapter(ActivityPlayingQueue.this, new ArrayList<String>(Collections.singleton("")));
			listView.setAdapter(queueSongs.size() > 0 ? queueAdapter : emptyAdapter);
		} catch (Exception ignored) {
		}
		try {
			// Reapplies the saved scroll to the new adapter.
			listView.onRestoreInstanceState(listState);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Restore the list's scroll position either from the saved intent or to the current track.
	 */
	public void restoreScrollPosition() {
		try {
			// Both extras default to -1; the current-track fallback is used when tmp1 is missing
			// or tmp2 is absent.
			int tmp1 = getIntent().getIntExtra("tmp1", -1);
			int tmp2 = getIntent().getIntExtra("tmp2", -1);
			boolean hasTop = getIntent().hasExtra("tmp2");
			getIntent().getStringExtra("intent_extra");
			// The extras are removed after one use, so later restores fall back to the current
			// track instead of reusing an old position.
			getIntent().removeExtra("tmp1");
			getIntent().removeExtra("tmp2");
			getIntent().removeExtra("intent_extra");
			if (tmp1 == -1 || !hasTop) {
				int pos = getCurrentSongIndex();
				listView.setSelection(pos);
			} else {
				// Example: tmp1=12 and tmp2=-30 put row 12 thirty pixels above the top edge, as it
				// was on the multi-select screen.
				listView.setSelectionFromTop(tmp1, tmp2);
			}
		} catch (Exception ignored) {
		}
	}

	public void showLoadingDialog() {
		try {
			LinearLayout dialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialog);
			builder.setCancelable(false);
			// Kept in the field so dismissLoadingDialog can cancel this dialog later; it is not
			// cancelable by the user.
			loadingDialog = builder.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Start the main player activity for the currently loaded queue/song.
	 */
	public void openPlayer() {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
			try {
				// REORDER_TO_FRONT brings an existing player activity forward rather than stacking
				// a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception ignored) {
			}
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}
	//</editor-fold>
}
