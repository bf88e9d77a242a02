/*
 * Displays one playlist's songs in a drag-to-sort list and lets the user reorder, remove, play and
 * manage them through the bound MainService. onStart starts and binds the service.
 * onServiceConnected reads the playlist name from the launching intent, calls reloadSongs and then
 * sets serviceBound. Drops and removals in the list are written to the service first, and
 * reloadSongs then rebuilds the list from the service's stored copy. A timer polls the service
 * every 100 ms on the main thread to keep the play button, title, artist and album art in step.
 * Playing from this screen replaces the service queue with this playlist's song paths whenever the
 * queue carries another title.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

public class ActivityModifyPlaylistSongs extends BaseActivity {
	
	/**
	 * Null until onServiceConnected runs; every use sits inside a try block, so calls made before
	 * binding fail quietly.
	 */
	MainService service;
	/**
	 * Set only at the end of onServiceConnected, after the list is loaded, so the timer and click
	 * handlers that check it never act on an empty adapter; cleared on disconnect and in onStop.
	 */
	boolean serviceBound = false;
	Intent serviceIntent;
	
	/**
	 * Local mirror of the service's playback state; the play button flips it at once and the timer
	 * overwrites it whenever the service disagrees.
	 */
	boolean isPlaying = false;
	/**
	 * Set by the timer when the playing URI is not found among library songs by findSongByPath.
	 */
	boolean playingFromOtherList = false;
	/**
	 * Last URI seen from the service; empty until the first timer tick that finds a bound service.
	 */
	String currentSongId = "";
	
	Uri currentSongUri;
	
	TextView songNameView;
	TextView artistNameView;
	ImageView albumArtView;
	TextView playlistTitleView;
	
	ImageView prevButton;
	ImageView playPauseButton;
	ImageView nextButton;
	
	Intent launchIntent;
	
	SharedPreferences settingsPrefs;
	SharedPreferences.Editor prefsEditor;
	
    Timer timer;
    Handler handler;
    TimerTask uiUpdateTask;
    
    /**
     * Ties the folder picker started in openDocumentTree to its result in onActivityResult.
     */
    private static final int READ_REQUEST_CODE = 1001;
    
	/**
	 * Paths of playlistTracks in list order; passed to the service as the queue.
	 */
	String[] songIds;
	
	String playlistName = "";
	/**
	 * Copy of playlistName taken in reloadSongs; the queue title is built as "<name> (<playlist
	 * string>)" from it.
	 */
	String currentPlaylistName;
	
	/**
	 * Library songs sorted by title; showSongDetails looks songs up here by path.
	 */
	ArrayList<Song> allTracks;
	ArrayList<Song>playlistTracks;
	Playlist playlist;
	
	DragSortListView listView;
	SongListAdapter listAdapter;
	LinearLayout rootLayout;
	LinearLayout headerLayout;
	LinearLayout bottomLayout;
	ImageView backgroundImage;
	SharedPreferences themePrefs;
	int theme = 0;
	/**
	 * Theme seen on the previous applyTheme; a difference triggers recreate().
	 */
	int lastTheme = 0;
	
	ViewPager viewPager;
	LayoutInflater inflater;
	PlaylistPagerAdapter pagerAdapter;
	
    /**
     * List scroll state saved before the adapter is replaced and restored afterwards.
     */
    Parcelable listState = null;
    
    boolean albumArtLoaded = false;
    int pendingFlags = 0;
    
    boolean keepScreenOn = false;
	
    /**
     * -1 means no scroll position is waiting to be restored.
     */
    int restorePosition = -1;
    int restoreTop = -1;
    
	Bitmap albumBitmap;
	
	/**
	 * Indexed by the saved theme value; -1 selects a custom wallpaper file, and any other
	 * out-of-range value falls back to the first entry.
	 */
	int[] themeBackgrounds = {
		R.drawable.z_theme_bk_1,
		R.drawable.z_theme_bk_2,
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		// Order matters here: the service reference is needed by reloadSongs, and the list must be
		// filled before setSelectionFromTop can move to a row.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			try {
				MainService.ServiceBinder localBinder = (MainService.ServiceBinder) binder;
				service = localBinder.getService();
			} catch (Exception e) {
			}		
			try {
				playlistName = getIntent().getStringExtra("playlistName");
			} catch (Exception e) {
			}
			reloadSongs();
			// Read before the extras are removed below, because removing them would make this test
			// false.
			boolean hasTop = getIntent().hasExtra("tmp2");
			try {
				restorePosition = getIntent().getIntExtra("tmp1", -1);
				restoreTop = getIntent().getIntExtra("tmp2", -1);
				// The extras are removed so that a later rebind in onStart, which runs this method
				// again, does not jump back to the same old position.
				getIntent().removeExtra("tmp1");
				getIntent().removeExtra("tmp2");
			} catch (Exception e) {}
			try {
				// A position of -1, or no offset, means there is no position to restore.
				if (restorePosition != -1 && hasTop) {
					listView.setSelectionFromTop(restorePosition, restoreTop);
					restorePosition = -1;
					restoreTop = -1;
				}
			} catch (Exception e) {
			}
			serviceBound = true;
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
		
	};
	
	/**
	 * from and to are list positions; the service stores the move and reloadSongs rebuilds the
	 * adapter, so the list shows the stored order rather than the one the view guessed.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener () {
		
		@Override
		public void drop(int from, int to) {
			try {
				service.movePlaylistSong(playlistName, from, to);
				reloadSongs();
			} catch (Exception e) {
			}
		}
		
	};
	
	/**
	 * The position indexes playlistTracks, which matches the adapter because both come from the
	 * same reloadSongs call.
	 */
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener () {
		
		@Override
		public void remove(int position) {
			try {
				// Songs are removed by path, so the service decides which playlist entry matches.
				service.removeSongFromPlaylist(playlistName, playlistTracks.get(position).getPath());
				reloadSongs();
			} catch (Exception e) {
			}
		}
		
	};
	
    /**
     * The single list view serves as every page, whatever k is.
     */
    public View getPageView(int k) {return listView;}
    
    /**
     * A one-page adapter whose only job is to host the drag-sort list inside the layout's
     * ViewPager.
     */
    public class PlaylistPagerAdapter extends PagerAdapter {
    	
    	@Override
    	public int getCount() {return 1;}
    	
    	@Override
    	public boolean isViewFromObject(View arg0, Object arg1) {
    		return (arg0 == ((View)arg1));
    	}
    	
    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {
    		// Adds the shared list view to the pager; destroyItem removes it again.
    		View page = createPageView(position);
    		((ViewPager)container).addView(page, 0);
    		return page;
    	}
    	
    	@Override
    	public void destroyItem(ViewGroup container, int position, Object view) {
    		((ViewPager)container).removeView((View)view);
    	}
    	
		public View createPageView(int position) {
			return getPageView(position);
		}
		public CharSequence getPageTitle(int position) {return "";}
    }
    
    /**
     * Rebuilds all song data and the adapter from the service; each step has its own try block so
     * a failure in one still lets the later ones run.
     */
    public void reloadSongs() {
    	try {
        	// Saved first, because setting a new adapter below resets the scroll position.
        	listState = listView.onSaveInstanceState();
    	} catch (Exception e) {}
    	try {
        	allTracks = new ArrayList<Song>(service.getVisibleSongs());
        	Collections.sort(allTracks, new Comparator() {
        		@Override
        		public int compare(Object lhs, Object rhs) {
        			return compareSongs((Song) lhs, (Song) rhs);
        			}
        		public int compareSongs(Song lhs, Song rhs) {
        	    	// Comparison is on the upper-cased title, so "apple" and "Banana" compare as
        	    	// "APPLE" and "BANANA" and sort in that order regardless of case.
        	    	return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
        	    }
        	});    		
    	} catch (Exception e) {
    	}
    	try {
        	playlist = service.findPlaylist(playlistName);
        	// If findPlaylist or getSongs throws, playlistTracks keeps whatever value it held
        	// before.
        	playlistTracks = playlist.getSongs();    		
    	} catch (Exception e) {
    	}
    	try {
        	songIds = new String[playlistTracks.size()];
    		for (int i = 0; i < playlistTracks.size(); i++)
    			songIds[i] = playlistTracks.get(i).getPath();
        	currentPlaylistName = playlistName;
    		// When the service is already playing this playlist, its queue is refreshed with the
    		// new order so reorders and removals take effect in playback too.
    		if (service.getQueueTitle().equals(currentPlaylistName + " (" + getString(R.string.playlist) + ")"))
    			service.setQueue(songIds);    		
    	} catch (Exception e) {}
    	try {
        	// On a first load that failed, an empty list is used so the adapter can still be set.
        	if (playlistTracks == null) {
        		playlistTracks = new ArrayList<Song>();
        	}
        	listAdapter = new SongListAdapter(this, playlistTracks, R.layout.row_playlist_song);
        	listView.setAdapter(listAdapter);
    	} catch (Exception e) {}
    	try {
            String total = Integer.toString(playlistTracks.size());
            if (playlistTracks.size() == 1)
            	total = total + " " + getResources().getString(R.string.song);
            else
            	total = total + " " + getResources().getString(R.string.songs);
            // The header shows the same "<name> (<playlist string>)" text that serves as the queue
            // title.
            playlistTitleView.setText(currentPlaylistName + " (" + getString(R.string.playlist) + ")");
    	} catch (Exception e) {}
    	try {
    		// Puts the list back at the scroll position saved at the top of this method.
    		listView.onRestoreInstanceState(listState);
    	} catch (Exception e) {}
    }
    
    /**
     * Asks for confirmation, then deletes the content at the id URI through the content resolver,
     * drops the song from the library and reloads; nothing happens on OK if the service is
     * unbound.
     */
    public void confirmDeleteSong(final String id) {
    	try {
        	AlertDialog.Builder alert = new AlertDialog.Builder(ActivityModifyPlaylistSongs.this);
        	alert.setTitle(getResources().getString(R.string.delete_song));
        	
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener () { public void onClick(DialogInterface dialog, int whichButton) {
	       		try {
	       		if (serviceBound) {
	       			getContentResolver().delete(Uri.parse(id), null, null);
	       			service.removeSongFromLibrary(id);
	       			reloadSongs();
            	}
	       		} catch (Exception e) {}
            	dialog.cancel();
    		}});
            
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener () { public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }});
            
            alert.show();        	
    	} catch (Exception e) {}
    }
    
    /**
     * The dialog cannot be dismissed except with OK, which opens the folder picker so the user can
     * grant access to the external card.
     */
    public void showSdCardHelp() {
    	try {
    		LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityModifyPlaylistSongs.this).inflate(R.layout.layout_dialog_external_sd_help, null);
            AlertDialog.Builder final_alert = new AlertDialog.Builder(ActivityModifyPlaylistSongs.this);
            final_alert.setTitle(getResources().getString(R.string.choose_external_sd_location));
            final_alert.setView(layout);
            final_alert.setCancelable(false);
            final_alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener () { public void onClick(DialogInterface dialog, int whichButton) {
	        	openDocumentTree();
            	dialog.cancel();
    		}});
            final_alert.show();
    	} catch (Exception e) {}
    }
    
    /**
     * Returns silently if the path is not in allTracks. The layout is filled from the song's tags,
     * the file size and the first track's format.
     */
    public void showSongDetails(final String id) {
    	try {
    		Song song = null;
    		boolean songFound = false;
            for(int i = 0; i < allTracks.size(); i++) {
            	if (allTracks.get(i).getPath().equals(id)) {
            		song = allTracks.get(i);
            		songFound = true;
            		break;
            	}                	
            }
            if (songFound == false) return;
            
    		LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityModifyPlaylistSongs.this).inflate(R.layout.layout_dialog_song_details, null);
    		
            TextView detailsName = (TextView) layout.findViewById(R.id.name);
            TextView detailsAlbum = (TextView) layout.findViewById(R.id.album);
            TextView detailsArtist = (TextView) layout.findViewById(R.id.artist);
            TextView detailsDur = (TextView) layout.findViewById(R.id.dur);
            TextView detailsSampleRate = (TextView) layout.findViewById(R.id.samplerate);
            TextView detailsChnls = (TextView) layout.findViewById(R.id.chnls);
            TextView detailsBitrate = (TextView) layout.findViewById(R.id.bitrate);
            TextView detailsFile = (TextView) layout.findViewById(R.id.file);
            TextView detailsDir = (TextView) layout.findViewById(R.id.dir);
            TextView detailsSize = (TextView) layout.findViewById(R.id.size);
            
            String duration;
            // Duration is in milliseconds; for example 245000 ms gives 245 s, which is 4 minutes
            // and 5 seconds, shown as "4:05".
            long tmpduration = song.getDuration() / 1000;
            long seconds = tmpduration % 60;
            tmpduration = tmpduration / 60;
            long minutes = tmpduration;
            if (seconds < 10)
            	duration = Long.toString(minutes) + ":0" + Long.toString(seconds);
            else
            	duration = Long.toString(minutes) + ":" + Long.toString(seconds);
            
            detailsName.setText(song.getTitle());
            detailsAlbum.setText(song.getAlbum());
            detailsArtist.setText(song.getArtist());
            detailsDur.setText(duration);
            
            DocumentFile file = DocumentFile.fromSingleUri(ActivityModifyPlaylistSongs.this, Uri.parse(song.getPath()));
            long sizeVal = file.length();
            // Integer division by 104857 yields tenths of a megabyte, so 5242880 bytes give 50,
            // then 5.0 " MB".
            String size = Float.toString((int) (sizeVal / 104857) / 10F) + " MB";
            
            detailsFile.setText(file.getName());
            detailsDir.setText(song.getFolderName());
            detailsSize.setText(size);
            
            MediaExtractor mex = new MediaExtractor();
            try {
            	mex.setDataSource(ActivityModifyPlaylistSongs.this, Uri.parse(song.getPath()), null);// uri of the song file
            } catch (Exception e) {}
            MediaFormat mf;
            
            int sampleRate = 0;
            int channelCount = 0;
            
            // The extractor is released in finally; if getTrackFormat throws, the outer catch ends
            // the method and no dialog is shown.
            try {
            	mf = mex.getTrackFormat(0);
            } finally {
            	mex.release();
            }
            // A format lacking a key leaves the value at 0.
            try {
            	sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {}
            try {
            	channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {}
            
            int bitrate = 0;
            // Bitrate in kbps from size and duration in milliseconds: 4000000 bytes over 250000 ms
            // gives 32000000000 / 256000000 = 125; a zero duration throws on the long division and
            // leaves 0.
            long b = sizeVal * 8000;
            try {
            	bitrate = (int) (b / (song.getDuration() * 1024));
            } catch (Exception e) {}
            
            detailsSampleRate.setText(Integer.toString(sampleRate) + " Hz");
            detailsBitrate.setText(Integer.toString(bitrate) + " kbps");
            detailsChnls.setText(Integer.toString(channelCount));
            
            AlertDialog.Builder final_alert = new AlertDialog.Builder(ActivityModifyPlaylistSongs.this);
            final_alert.setTitle(getResources().getString(R.string.details));
            final_alert.setView(layout);
            final_alert.show();
    	} catch (Exception e) {}
    }
    
    /**
     * The header back button and the system back key both go through goBackToPlaylist.
     */
    public void backClicked(View v) {
    	goBackToPlaylist();
    }
    
    /**
     * REORDER_TO_FRONT brings an existing player screen forward instead of stacking a new one.
     */
    public void bottomClicked(View v) {
        try {
            launchIntent = new Intent(getApplicationContext(), ActivityPlayer.class);
        	try {
        		launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	} catch (Exception e) {}
            startActivity(launchIntent);
        } catch (Exception e) {}
    }
    
    public void openDocumentTree() {
    	try	{
    		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), READ_REQUEST_CODE);
    	} catch (Exception e) {}
    }
    
    /**
     * Shared by the song menu's play item; songclicked and shuffleClicked apply the same logic.
     */
    public void playSong(final String id) {
    	try {
	    	if (serviceBound) {
	    		// playingFromOtherList is set in the timer when the playing URI is not a library
	    		// song. A matching id that is playing from such a URI is still restarted.
	    		if (service.getCurrentUri().equals(id) && playingFromOtherList == false) {
	    			if (!service.isPlaying()) {
	    				service.startPlayback();
	    			}
	    		} else {
	    			service.playSong(id);
	    		}
	    		// The queue is replaced only when another list owns it, so playing from inside
	    		// this playlist keeps the current queue order and position.
	    		if (!service.getQueueTitle().equals(currentPlaylistName + " (" + getString(R.string.playlist) + ")")) {
	    			service.replaceQueue(songIds);
	    			service.setQueueTitle(currentPlaylistName + " (" + getString(R.string.playlist) + ")");
	    		}	    		
	    	}
    	} catch (Exception e) {}
    }
    
    /**
     * Shown when the picked folder's name does not match the external card's name; OK reopens the
     * picker.
     */
    public void showWrongSdCardDialog() {
    	try {
    		LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityModifyPlaylistSongs.this).inflate(R.layout.layout_dialog_external_sd_help, null);
            AlertDialog.Builder final_alert = new AlertDialog.Builder(ActivityModifyPlaylistSongs.this);
            final_alert.setTitle(getResources().getString(R.string.wrong_sd_card_location));
            final_alert.setView(layout);
            final_alert.setCancelable(false);
            final_alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener () { public void onClick(DialogInterface dialog, int whichButton) {
	        	openDocumentTree();
            	dialog.cancel();
    		}});
            final_alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener () { public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }});
            final_alert.show();
    	} catch (Exception e) {}
    }
    
    /**
     * Sets the id URI as the default ringtone. If that throws on API 23 or later without
     * write-settings permission, the user is sent to the system page that grants it.
     */
    public void setAsRingtone(String id) {
    	try {
		    String newId = id;
		    Uri ringtone_uri = Uri.parse(newId);
		    RingtoneManager.setActualDefaultRingtoneUri(ActivityModifyPlaylistSongs.this, RingtoneManager.TYPE_RINGTONE, ringtone_uri);			
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
    	}	catch (Exception e) {
	    	try {
			    if (Build.VERSION.SDK_INT >= 23) {
	    	        if (!Settings.System.canWrite(ActivityModifyPlaylistSongs.this)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:music.audio.musicplayer.pro"));
						startActivity(intent);
					}
			    }
		    } catch (Exception e2) {}
		}
    }
    
    public void doneClicked(View v) {
    	goBackToPlaylist();
    }
    
    /**
     * Passes the first visible row and its top offset as tmp1 and tmp2 so the playlist screen can
     * restore them. On an empty list getChildAt(0) is null, so no intent is started, but finish
     * still runs.
     */
    public void goBackToPlaylist() {
        try {
        	int firstPos = listView.getFirstVisiblePosition();
        	int lastPos = listView.getChildAt(0).getTop();
            launchIntent = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
    		launchIntent.putExtra("playlist_name", playlistName);
            try {
                launchIntent.putExtra("tmp1", firstPos);
                launchIntent.putExtra("tmp2", lastPos);
                launchIntent.putExtra("intentextra", "multiselectalbumsongs");
        		launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {}
        finish();
    }
    
    public void shareSong (String id) {
    	try {
            Uri contentUri = Uri.parse(id);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_song)));
    	} catch (Exception e) {}
    }
	
    /**
     * Called from onResume. Theme 1 selects day mode and every other value night mode; because
     * lastTheme starts equal to the saved value, recreate runs only after the setting changes
     * while this activity exists.
     */
    public void applyTheme() {
    	try {
        	theme = themePrefs.getInt("theme", 0);
        	
        	if (theme >= 0 && theme < themeBackgrounds.length)
        		backgroundImage.setImageResource(themeBackgrounds[theme]);
        	else
            	if (theme == -1) {
            		// Used when the saved theme is -1; if the file is missing, the background is
            		// left as it was.
            		File customImageFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
            		if (customImageFile.exists()) {
						Bitmap myBitmap = BitmapFactory.decodeFile(customImageFile.getAbsolutePath());
	            		backgroundImage.setImageDrawable(new BitmapDrawable(myBitmap));
            		}
            	} else
            		backgroundImage.setImageResource(themeBackgrounds[0]);
                		
            if (theme == 1) {
        		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
        		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);            	
            }
            
            if(lastTheme != theme) {
                lastTheme = theme;
                recreate();
            }
    	} catch (Exception e) {}
    }
    
    /**
     * Asks the service to insert the song right after the current one; ignored when unbound.
     */
    public void playNext(final String id) {
        try {
            if (serviceBound)
            	service.addToQueueNext(id);            	

        } catch (Exception e) {}
    }
    
    /**
     * The scroll position and the tapped song id are passed on. multiClicked sends null.
     */
    public void openMultiSelect(final String id) {
    	// As in goBackToPlaylist, an empty list makes getChildAt(0) null and the multi-select
    	// screen is not opened.
    	try {
        	int firstPos = listView.getFirstVisiblePosition();
        	int lastPos = listView.getChildAt(0).getTop();
    		launchIntent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylistSongs.class);
            try {
                launchIntent.putExtra("tmp1", firstPos);
                launchIntent.putExtra("tmp2", lastPos);
                launchIntent.putExtra("tmp3", id);
                launchIntent.putExtra("intentextra", "playlist");
                launchIntent.putExtra("playlist_name", playlistName);
            } catch (Exception e) {
            }
    		startActivity(launchIntent);
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Compares against the URI last seen by the timer, so this is false until the first tick after
     * binding.
     */
    public boolean isCurrentSong (String id) {
    	if (id.equals(currentSongId))
    		return true;
    	else
    		return false;
    }
    
    public void openEditTags(String id) {
    	try {
            launchIntent = new Intent(ActivityModifyPlaylistSongs.this, ActivityEditTags.class);    		
            try {
                launchIntent.putExtra("sent_song_uri", id);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {}
    }
    
    /**
     * Songs under the external card path need some persisted URI grant; with none, the help dialog
     * is shown instead of the tag editor, and any persisted grant passes the check.
     */
    public void editTagsChecked(String id) {
    	try {
			Song song = service.findSongByPath(id);
			String filePath = song.getPath();
			if (filePath.startsWith(service.getExternalSdPath())) {
				List<UriPermission> permissionsList = this.getContentResolver().getPersistedUriPermissions();
				if (permissionsList == null || permissionsList.size() <= 0) {
					showSdCardHelp();
					return;
				}
			}			
    		openEditTags (id);
    	} catch (Exception e) {}
    }
    
    /**
     * Same external-card permission check as editTagsChecked, guarding the delete confirmation.
     */
    public void deleteSongChecked(String id) {
    	try {
			Song song = service.findSongByPath(id);
			String filePath = song.getPath();
			if (filePath.startsWith(service.getExternalSdPath())) {
				List<UriPermission> permissionsList = this.getContentResolver().getPersistedUriPermissions();
				if (permissionsList == null || permissionsList.size() <= 0) {
					showSdCardHelp();
					return;
				}
			}			
    		confirmDeleteSong (id);
    	} catch (Exception e) {}
    }
    
    public void multiClicked(View v) {
    	openMultiSelect(null);
    }
    
    /**
     * A picked folder is kept with persistent read and write access only when its name matches the
     * external card's name, ignoring case; any other request code, or a result other than OK,
     * shows the "canceled" toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	try {
    		if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
    			Uri uri;
				uri = data.getData();
    			if (DocumentFile.fromTreeUri(this, uri).getName().equalsIgnoreCase(service.getExternalSdName())) {
    				this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    			} else
    				showWrongSdCardDialog();
    		} else {
        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
    		}
    	} catch (Exception e) {
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
    	}
    }
    
    @Override
    public void onBackPressed() {
    	goBackToPlaylist();
    }
 
    /**
     * Builds the views and the drag-sort list, loads preferences and starts the UI polling timer;
     * song data arrives later, once onServiceConnected runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        setContentView(R.layout.activity_modify_playlist_songs);
        
        try {
        	// placeholder meaning no song is playing from an external URI
        	currentSongUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        backgroundImage = (ImageView) findViewById(R.id.back_img);
        
        inflater = LayoutInflater.from(this);        
        // The list is inflated on its own and attached by the pager adapter, not found in the
        // activity layout.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new PlaylistPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        
        // The controller handles drags from the row handle and removals from the row's remove
        // view; it must be both float view manager and touch listener for those ids to take
        // effect.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(0);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setBackgroundColor(Color.argb(40, 80, 80, 80));
        
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(1.0f);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// The row's text container is passed because songclicked reads the song id from
	        	// the tag of its parent.
	        	songclicked(view.findViewById(R.id.text_container));
	        }
	        
        });
    	try {
            themePrefs = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = themePrefs.getInt("theme", 0);
            // Matching lastTheme to the stored theme keeps the first applyTheme from recreating
            // the activity.
            lastTheme = theme;
            
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            prefsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {}
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        
        prevButton.setOnClickListener (new View.OnClickListener () {

			public void onClick(View v) {
				try {
		    		if (serviceBound == true) {
						service.playPreviousSafely();
		    		}
				} catch (Exception e) {}
			}
        	
        });
        
        playPauseButton.setOnClickListener (new View.OnClickListener () {

			// The icon and local state flip immediately; if the service ends up in another state,
			// the next timer tick corrects both.
			public void onClick(View v) {
				try {
		    		if (serviceBound) {
		    			if (isPlaying == true) {
		    				isPlaying = false;
		    				playPauseButton.setImageResource(R.drawable.play_selector);
		    				service.pausePlayback();
		    			} else {
		    				isPlaying = true;
		    				playPauseButton.setImageResource(R.drawable.pause_selector);
		    				service.startPlayback();
		    			}
		    		}
				} catch (Exception e) {}
			}
        	
        });
        
        nextButton.setOnClickListener (new View.OnClickListener () {

			public void onClick(View v) {
				try {
		    		if (serviceBound == true) {
		    			service.playNextTrack();
		    		}
				} catch (Exception e) {}
			}
        	
        });
        
        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);
        playlistTitleView = (TextView) findViewById(R.id.this_playlist_txt);
        
        try {
        	// Selecting the text views lets long titles and artists marquee.
        	songNameView.setSelected(true);
            artistNameView.setSelected(true);        	        		
        } catch (Exception e) {}
        
		timer = new Timer();
		handler = new Handler();
        // Runs on the timer's background thread; the handler was created on the main thread, so
        // the posted runnable updates views there.
        uiUpdateTask = new TimerTask() {
        	@Override
        	public void run() {
        		handler.post(new Runnable() {
					@Override
					public void run() {
						if (serviceBound == true) {
							try {
								if (isPlaying != service.isPlaying()) {
									isPlaying = service.isPlaying();
									if (isPlaying)
										playPauseButton.setImageResource(R.drawable.pause_selector);
									else
										playPauseButton.setImageResource(R.drawable.play_selector);	    					
								}
							} catch (Exception e) {
							}
							try {
								// Any change in the playing URI refreshes the title, artist and
								// album art once, not on every tick.
								if (!currentSongId.equals(service.getCurrentUri()) || !currentSongUri.toString().equals(service.getCurrentUri())) {
									albumArtLoaded = false;
				    				currentSongId = service.getCurrentUri();
				    				currentSongUri = Uri.parse(service.getCurrentUri());
				    				playingFromOtherList = service.findSongByPath(service.getCurrentUri()) == null;
				    				songNameView.setText(service.getCurrentTitle());
				    				artistNameView.setText(service.getCurrentArtist());
									// The placeholder and content URIs take art from the service;
									// file URIs read the embedded picture; any other scheme gets
									// the default image.
									if (!currentSongUri.toString().equals("one://one")) {
										if (currentSongUri.getScheme().equals("content")) {
											try {
											    try {
											    		albumBitmap = service.loadAlbumArt();
											    } catch (Exception q) {albumBitmap = null;}
												if (albumBitmap == null)
									    			albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
												else
		    										albumArtView.setImageBitmap(albumBitmap);
											} catch (Exception e) {}
										} else {
											if (currentSongUri.getScheme().equals("file")) {
												try {
													BitmapFactory.Options options = new BitmapFactory.Options();
										            // A sample size of 2 decodes the picture at half its
										            // width and height.
										            options.inSampleSize = 2;
										            MediaMetadataRetriever mmRtv = new MediaMetadataRetriever();
										            try {
											        	mmRtv.setDataSource(currentSongUri.getPath());
										            } catch (Exception e) {
										            }
										    		byte[] art;
										    		try {
										    			art = mmRtv.getEmbeddedPicture();
										    		} finally {
										    			mmRtv.release();
										    		}
										    		try {
										    			// When the file has no embedded picture, art is
										    			// null, the decode throws and the default image is
										    			// used.
										    			albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
										    		} catch (Exception e) {
										    			albumBitmap = null;
										    		}
										    		if (albumBitmap == null)
										    			albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
										    		else
									    			albumArtView.setImageBitmap(albumBitmap);
												} catch (Exception e) {}
											} else {
								    			albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
											}
										}
									} else {
										try {
										    try {
										    		albumBitmap = service.loadAlbumArt();
										    } catch (Exception q) {albumBitmap = null;}
											if (albumBitmap == null)
								    			albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
											else
	    										albumArtView.setImageBitmap(albumBitmap);
										} catch (Exception e) {}
									}
				    				// Redraws the rows so the adapter can mark the new current
				    				// song through isCurrentSong.
				    				listAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {}
						}
					}
                });
        	}
        };
        // The first tick runs after 10 ms, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(uiUpdateTask, 10, 100);
    }
    
    @Override
    public void onDestroy() {
        try {
        	// Stops the polling so no more runnables are posted to a destroyed activity.
        	timer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	try {
			// Stores the new intent so the next onServiceConnected reads its playlist name and
			// scroll extras.
			this.setIntent(intent);
        } catch (Exception e) {}
        super.onNewIntent(intent);
    }
    
    public void onPause() {
        super.onPause();
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    public void onResume() {
    	// Theme changes made on other screens are picked up when this activity comes back to the
    	// front.
    	applyTheme();
        super.onResume();
    }
    
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    public void onStart() {
    	super.onStart();
        try {
        	serviceIntent = new Intent(this, MainService.class);
            // On API 26 and later the service is started as a foreground service; it is bound only
            // if not already bound.
            if (Build.VERSION.SDK_INT >= 26) {
            	startForegroundService(serviceIntent);            	
            } else {
            	startService(serviceIntent);
            }
            if (!serviceBound) {
            	bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }      
        } catch (Exception e) {}
    }
    
    @Override
    public void onStop() {
        try {
            // serviceBound is cleared only if unbinding succeeds; onStart binds again on return.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {}
        super.onStop();
    }
    
    public void openSongMenu(View v) {
    	try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater infl = getMenuInflater();
            infl.inflate(R.menu.menu_modify_playlist_song, popup.getMenu());
            popup.show();
            
            // The song id comes from the view holder stored as the tag of the menu button's parent
            // row.
            final String songId = ((AlbumViewHolder) ((View) v.getParent()).getTag()).songId;
            
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            	public boolean onMenuItemClick(MenuItem item) {
            		try {
            			if (item.getItemId() == R.id.play) {
                        	playSong (songId);
            			} else
            			if (item.getItemId() == R.id.playnext) {
                        	playNext (songId);
                        } else
                    	if (item.getItemId() == R.id.addtoqueue) {
                            if (serviceBound)
                                service.addToQueueLast(songId);            	
                    	} else
                        if (item.getItemId() == R.id.remfromplaylist) {
        	            	if (serviceBound) {
        	            		service.removeSongFromPlaylist(playlistName, songId);
        	            		reloadSongs();
        	            	}
                        } else
                        if (item.getItemId() == R.id.addtofav) {
                        	if (serviceBound) {
                        		service.addFavorite(songId);
                        	}
                    	} else
                    	if (item.getItemId() == R.id.setring) {
                        	setAsRingtone (songId);
                    	} else
                    	if (item.getItemId() == R.id.share) {
                    		shareSong (songId);
                    	} else
                    	if (item.getItemId() == R.id.details) {
                    		showSongDetails (songId);
            		    } else {
                    		if (item.getItemId() == R.id.delete) {
            		    		deleteSongChecked (songId);
                    		} else {
                    			if (item.getItemId() == R.id.edit_tags) {
                    				editTagsChecked (songId);
            		    		}
            		    	}
            		    }
            		} catch (Exception e) {}
            		// Returning false leaves the menu event unconsumed.
            		return false;
            	}
            });
    	} catch (Exception e) {}
    }
    
    public void queueClicked(View v) {
        try {
            launchIntent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
        	try {
        		launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	} catch (Exception e) {}
            startActivity(launchIntent);
        } catch (Exception e) {}
    }
    
    public void refreshClicked(View v) {
    	try {
            // The service rescans only when bound; the list is reloaded either way.
            if (serviceBound)
                service.reloadAndScan();
        	reloadSongs();
    	} catch (Exception e) {}
    }
    
    public void searchClicked(View v) {
    	try {
            launchIntent = new Intent(getApplicationContext(), ActivitySearch.class);
        	try {
        		launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	} catch (Exception e) {}
            startActivity(launchIntent);
    	} catch (Exception e) {}
    }
    
    /**
     * Picks a random index in 0 to size - 1, so 5 songs give an index from 0 to 4; an empty
     * playlist makes nextInt throw and nothing is played.
     */
    public void shuffleClicked(View v) {
    	try {
	    	if (serviceBound) {
	    		Random generator = new Random();
	            int rand = generator.nextInt(playlistTracks.size());
	            String id = playlistTracks.get(rand).getPath();
	    		if (service.getCurrentUri().equals(id) && playingFromOtherList == false) {
	    			if (!service.isPlaying()) {
	    				service.startPlayback();
	    			}
	    		} else {
	    			service.playSong(id);
	    		}
	    		if (!service.getQueueTitle().equals(currentPlaylistName + " (" + getString(R.string.playlist) + ")")) {
	    			service.replaceQueue(songIds);
	    			service.setQueueTitle(currentPlaylistName + " (" + getString(R.string.playlist) + ")");
	    		}
	    		// The repeat mode is set after the queue has been replaced.
	    		service.setRepeatMode(3);
	    	}
    	} catch (Exception e) {}
    }
    
    public void songclicked(View v) {
    	try {
	    	if (serviceBound) {
	    		// The clicked view is the row's text container; its parent carries the view holder
	    		// tag with the song id.
	    		View parent = (View) v.getParent();
	    		if (service.getCurrentUri().equals(((AlbumViewHolder)parent.getTag()).songId) && playingFromOtherList == false) {
	    			if (!service.isPlaying()) {
	    				service.startPlayback();
	    			}
	    		} else {
	    			service.playSong(((AlbumViewHolder)parent.getTag()).songId);
	    		}
	    		if (!service.getQueueTitle().equals(currentPlaylistName + " (" + getString(R.string.playlist) + ")")) {
	    			service.replaceQueue(songIds);
	    			service.setQueueTitle(currentPlaylistName + " (" + getString(R.string.playlist) + ")");
	    		}
	    	} 
    	} catch (Exception e) {}
    }
}
