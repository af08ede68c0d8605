/*
 * Shows a full-screen image for the chosen sound and drives a bound MusicService that plays it,
 * together with up to five extra sound rows whose state lives in mVolumeControl. Playback starts
 * by starting the service as a foreground service and then binding. onServiceConnected copies the
 * service's position and timers back into the activity, and a broadcast receiver keeps navigation
 * and timer texts in step. The fields position, paused, timerSeconds and slideshowTimerSeconds are
 * shared by the UI handlers, the service callbacks and the lifecycle methods. onResume binds,
 * onPause unbinds while playing, and stopMusicService unbinds before stopping the service.
 */
package com.ralrelio.babysleepsounds;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.IBinder;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.ralrelio.babysleepsounds.MyTimePickerDialog.OnTimeSetListener;
import com.ralrelio.babysleepsounds.util.ServiceUtilities;
import com.medio.catchexception.CatchException;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.Utilities;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Covers the deprecated platform calls used below, such as RemoteControlClient,
 * requestWindowFeature and onBackPressed.
 */
@SuppressWarnings("deprecation")

public class ImagesActivity extends BaseActivity {

	public static boolean debug = false;		// debug mode for log and toasts
	/**
	 * Timer values are counts of seconds, and 0 means off; the other constants are 15, 30 and 60
	 * minutes, for example 900 = 15 × 60.
	 */
	public  static int TIMER_STATE_OFF = 0; 	// timer off state
	public  static int TIMER_STATE_15m = 900;
	public  static int TIMER_STATE_30m = 1800;
	public  static int TIMER_STATE_60m = 3600;

	static {
	    // Runs once per process, before any layout of this class is inflated, so AppCompat can
	    // load vector drawables from resources.
	    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Set in initUI and used to register the lock screen remote control client.
	 */
	AudioManager audioManager;

	private MusicService musicService;		// bound MusicService
	private Intent serviceIntent; 
	/**
	 * Becomes true only inside onServiceConnected, while serviceBindRequested is set as soon as
	 * bindService is called; code that talks to musicService checks this flag.
	 */
	private boolean serviceBound = false;	// flag that indicate the state of service
	private boolean serviceBindRequested = false;	// bindService called, unbindService not yet
	/**
	 * Created and registered lazily on the first updateRemoteArtwork call, then reused.
	 */
	RemoteControlClientCompat remoteControlClient;
	/**
	 * Artwork decoded in onPause and recycled and cleared in the next onResume.
	 */
	private Bitmap backgroundBitmap = null;	
	private AnimationDrawable backgroundAnimation;	// animation object
	private RelativeLayout containerLayout;			// animation container
	
	/**
	 * Index shared by soundNames, soundFiles and soundIds; onCreate and the switch methods only
	 * leave it on a position that passes isPositionValid.
	 */
	private int position = 0;				// current position of sound being played
	/**
	 * Saved in onSaveInstanceState under "timer"; replaced by the service's value on every
	 * connection.
	 */
	private int timerSeconds;				// active timer seconds
	/**
	 * Not saved in the instance state, so after recreation it is read back from the service when
	 * it connects.
	 */
	private int slideshowTimerSeconds = TIMER_STATE_OFF;		// active slideshow timer
	
	private LinearLayout timerBar, slideshowTimerBar;
	private TextView timerView, slideshowTimerView;			// textView where active timer
	private ToggleButton timerToggle, slideshowToggle;		// information and buttons to start/stop slideshow 
															// and sleep timer are displayed 

	private ImageView timerTopView;					// red background of settimer button
	/**
	 * Filled from R.array.sounds and R.array.sound_files; the same index names the same sound in
	 * both lists.
	 */
	private ArrayList soundNames, soundFiles;	// arraylist where sounds filenames and descriptions are loaded
	/**
	 * One entry per sound index; an entry of 0 marks a sound left out, for example an unliked one
	 * in like-list mode, which makes isPositionValid reject it.
	 */
	private final ArrayList soundIds = new ArrayList(); // arraylist where sounds ids are loaded
	/**
	 * Holds Integer positions, so contains(position) and indexOf(position) work on boxed values.
	 */
	private ArrayList likedPositions = null;		// list of favorite sounds
	private MyImageSwitcher imageSwitcher = null;	// widget that manage images in activity
	/**
	 * Besides the play button state, it decides whether onServiceConnected pushes the activity's
	 * timers to the service and whether timer toasts are shown.
	 */
	private boolean paused = false;					// flag that indicate if sound is paused, stopped or playing
	private boolean controlsHidden = false;			// flag that indicate if controls are hidden or visible
	/**
	 * Replaced in onCreate with the value for the stored fading index and passed to
	 * musicService.start.
	 */
	private int fadingTime = FadingTimeHelper.DEFAULT_FADING_TIME;	// time where sound will fade in and out



	// handle receiver to update UI according to receiver events																				
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in bindMusicService and unregistered in unbindMusicService, so broadcasts
			// only arrive while a bind is requested.
			handleBroadcast(intent);
		}
	};


	// Service Connection for communication between activity and service
	private ServiceConnection serviceConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			//required method to get binder from service and obtain instance of service
			MusicService.MusicBinder mbinder = (MusicService.MusicBinder)iBinder;
			// Guards against a second connection callback restarting the service while already
			// bound.
			if (serviceBound == false) {
				musicService = mbinder.getService();
				serviceBound = true;
				// The service reports -1 when it has no position yet; in that case the activity
				// keeps its own position.
				int pos = musicService.getmPosition();
				int prevPos = position;
				// setup player with proper sound
				if (pos != -1) {
					position = pos;
				}
				// The image is redrawn only if the position changed or no zoom animation is
				// running, so a zoom on the same image keeps going.
				if (prevPos != position || imageSwitcher.isZoomingAnimationInProgress() == false) {
					setActualImage((char) 0);
					refreshPlayerRows(true);
				}
				// The service is started with the current position and the full soundIds list, so
				// entries of 0 stay excluded on its side too.
				musicService.start(position, soundIds, mAudioInterruptingTimeMin, fadingTime);

				// restore previous state of pause and timer
				if (paused) {
					paused = false;
					findViewById(R.id.playpause).setSelected(paused);
					if (timerSeconds != TIMER_STATE_OFF) {
						musicService.setTimer(timerSeconds);
						toastBottom(getString(R.string.timerOn), (byte) 3);
					}
					if (slideshowTimerSeconds != TIMER_STATE_OFF) {
						musicService.setSlideshowTimer(slideshowTimerSeconds);
						toastBottom(getString(R.string.slideshow_start), (byte) 3);
					}
				}

				// taking current timer value from service
				timerSeconds = musicService.getTimer();
				slideshowTimerSeconds = musicService.getSlideshowTimer();
				updateTimerViews();
				if (debug) Log.d("ImagesActivity", "onServiceConnected");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called when the connection is lost, not on unbindService; the reference is dropped
			// so later calls are skipped through serviceBound.
			musicService = null;
			serviceBound = false;
			updateTimerViews();
			Log.e("MusicService", "onServiceDisconnected");
		}

	};


	// refresh button and seekbar of a single player row
	private void updatePlayerRow(int playerId) {
		// Only ids 1 to 5 have rows; player 0 is the main sound and has none.
		if (playerId > 0 && playerId <= 5) {
			LinearLayout row = findViewById(getAddSoundViewId(playerId));
			// getPlayersCount includes player 0, so with a count of 3 only rows 1 and 2 are shown.
			if (playerId < mVolumeControl.getPlayersCount()) {
				if (row != null) {
					row.setVisibility(View.VISIBLE);
					AddSoundToggleButton button = row.findViewById(R.id.add_sound_button);
					if (button != null) {
						// The toggle is checked when the player is not playing.
						button.setChecked(!mVolumeControl.isPlayerPlaying(playerId));
						int snd_pos = mVolumeControl.getPlayerSndPos(playerId);
						if (snd_pos != -1) {
							// Row 1 takes its image from a separate photo set, the same choice
							// refreshPlayerRows makes.
							button.setBackgroundResource(playerId == 1 ? getFirstAdditionalPhotoId(snd_pos)
									: getAdditionalPhotoId(snd_pos));
						}
					}
					SeekBar seekbar = row.findViewById(R.id.add_sound_seekbar);
					if (seekbar != null) {
						seekbar.setProgress(mVolumeControl.getPlayerVolume(playerId));
					}
				}
			} else if (row != null) {
				row.setVisibility(View.GONE);
			}
		}
	}


	// set text in slideshowTimer when broadcast received from service
	private void setSlideshowTimerText(final String text) {
		// The text is written 25 ms later and the state is checked again inside run, so a tick
		// queued just before the slideshow timer is switched off cannot overwrite the reset text.
		if (slideshowTimerView != null && slideshowTimerSeconds != TIMER_STATE_OFF) {
			slideshowTimerView.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	if (slideshowTimerSeconds != TIMER_STATE_OFF) {	
		        		slideshowTimerView.setText(text);
		        	}
		        }
		    }, 25);
		}
	}
	
	
	// set text in timer when broadcast received from service
	private void setTimerText(final String text) {
		// Same delayed, rechecked write as for the slideshow timer: if toggleTimer has meanwhile
		// set timerSeconds to 0 and written timerToString(0), the queued countdown text is
		// dropped.
		if (timerView != null && timerSeconds != TIMER_STATE_OFF) {
			timerView.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	if (timerSeconds != TIMER_STATE_OFF) {	
		        		timerView.setText(text);
		        	}
		        }
		    }, 25);
		}
	}
	

	// handle received broadcast
	private void handleBroadcast(Intent intent) {
		// mPos defaults to 0 but is only used when "previous" or "next" is set.
		int mPos = intent.getIntExtra("mPos", 0);
		String timerTxt = intent.getStringExtra("timerTxt");
		String slideshowTimerTxt = intent.getStringExtra("slideshowTimerTxt");
		boolean previous = intent.getBooleanExtra("previous", false);
		boolean next = intent.getBooleanExtra("next", false);
		boolean forceStop = intent.getBooleanExtra("forceStop", false);
		// A broadcast without the "timer" extra reads as TIMER_STATE_OFF.
		int timer = intent.getIntExtra("timer", TIMER_STATE_OFF);

		// forcing a stop
		if (forceStop) {
			if (serviceBound) {
				serviceBound = false;
				serviceBindRequested = false;
				paused = true;
				stopMusicService();
				unbindService(serviceConnection);
			}
			finishWithResult();
		}
		
		// change player sound for previous and next button
		if (previous || next) {
			position = mPos;
			setActualImage(previous ? (char) 2 : (char) 1);
			updateLikeButton();
			refreshPlayerRows(true); 
		}
		
		// update timer state
		if (serviceBound && timerSeconds != timer) {
			timerSeconds = timer;
			updateTimerViews();
		}
		
		// update timer texts
		setTimerText(timerTxt);
		setSlideshowTimerText(slideshowTimerTxt);
	}
	

	// set absolute volume for a player
	private void applyPlayerVolume(int playerId) {
		// Unbound, nothing is sent; the volume stays recorded in mVolumeControl.
		if (serviceBound) {
			// set volume of player set on layout
			musicService.setVolume(playerId, mVolumeControl.getScaledPlayerVolume(playerId));
			// if action comes from first player, refresh the volume of the other playing players
			if (playerId == 0) {
				for (int i = 1; i < mVolumeControl.getPlayersCount(); i++) {
					if (serviceBound) {
						if (mVolumeControl.isPlayerPlaying(i)) {
							musicService.setVolume(i, mVolumeControl.getScaledPlayerVolume(i));
						}
					}
				}
			}
		}
	}


	// set artwork of the lock screen remote control
	private void updateRemoteArtwork(int pos) {
		// The artwork is always the "nature_sounds" drawable, looked up by name and decoded at
		// screen size.
		Context context = mContext;
		Resources resources = getResources();
		int resId = resources.getIdentifier("nature_sounds", "drawable", getPackageName());
		backgroundBitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
				context, resources, resId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565);

		// The client is registered with the audio manager once and kept; later calls only update
		// its metadata. The PendingIntent is marked immutable, which current Android versions
		// require.
		if (remoteControlClient == null) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			remoteControlClient = new RemoteControlClientCompat(
					PendingIntent.getBroadcast(mContext, 0, intent, 
							PendingIntent.FLAG_IMMUTABLE));
			RemoteControlHelper.registerRemoteControlClient(audioManager,
					remoteControlClient);
		}

		// The bitmap is decoded as RGB_565 to halve memory against ARGB_8888.
		remoteControlClient.editMetadata(true)
		.putBitmap(
				RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
				backgroundBitmap)
				.apply();
	}

	
	// bind local service to ImagesActivity
	private boolean bindMusicService() {
		// Binds only when the service is already running, so BIND_AUTO_CREATE never creates it
		// from here; false tells onResume that playback is stopped.
		Context context = getApplicationContext();
		if (ServiceUtilities.MusicServiceRunning(context)) {
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			serviceBindRequested = true;
			// The receiver is registered on the application context, not exported, and filtered to
			// the app's own broadcast action.
			ContextCompat.registerReceiver(context, serviceReceiver, 
					new IntentFilter("com.ralrelio.babysleepsounds.broadcast"), ContextCompat.RECEIVER_NOT_EXPORTED);
			return true;
		}
		return false;
	}


	// unbind local service from ImagesActivity
	private void unbindMusicService() {
		// Unregistering a receiver that is not registered throws, which is caught so the unbind
		// below still runs.
		try {
			// receiver is registered on the application context
			getApplicationContext().unregisterReceiver(serviceReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			// serviceBindRequested also covers a bind still waiting for onServiceConnected, so no
			// late connection restarts the service while the activity is away.
			if(serviceBindRequested){
				// The flags are cleared before unbindService, so a failing unbind cannot leave the
				// activity thinking it is still bound.
				serviceBound = false;
				serviceBindRequested = false;
				unbindService(serviceConnection);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			CatchException.logException(e);
		}
	}


	// return result back to the caller on back key or forceStop
	private void finishWithResult() {
		// The caller receives player 0's volume under "playerVolume" when at least one player
		// exists, otherwise empty extras; the result is RESULT_OK either way.
		Bundle conData = new Bundle();
		if (mVolumeControl != null) {
			if (mVolumeControl.getPlayersCount() > 0) {
				conData.putInt("playerVolume", mVolumeControl.getPlayerVolume(0));
			}
		} 
		Intent intent = new Intent();
		intent.putExtras(conData);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	
	/**
	 * Maps player ids 1 to 5 to their row layouts; 0 and any other value share the default branch
	 * and give 0.
	 */
	private int getAddSoundViewId(int playerId) {
		int res;
		switch (playerId) {
		default:
		case 0:
			res = 0;
			break;
		case 1:
			res = R.id.add_sound_1;
			break;
		case 2:
			res = R.id.add_sound_2;
			break;
		case 3:
			res = R.id.add_sound_3;
			break;
		case 4:
			res = R.id.add_sound_4;
			break;
		case 5:
			res = R.id.add_sound_5;
			break;
		}
		return res;
	}


	// hide header and button bar 
	private void hideControls() {
		// Visibility changes made after beginDelayedTransition in this frame are animated.
		ViewGroup contentlayout = findViewById(R.id.main_layout);    
		TransitionManager.beginDelayedTransition(contentlayout);
		
		findViewById(R.id.addSounds).setVisibility(View.INVISIBLE);
		findViewById(R.id.mute).setVisibility(View.INVISIBLE);
		findViewById(R.id.like).setVisibility(View.INVISIBLE);
		findViewById(R.id.slideshow).setVisibility(View.INVISIBLE);
		findViewById(R.id.settimer).setVisibility(View.INVISIBLE);
		
		// INVISIBLE keeps the navigation buttons' space so the layout does not shift; in layouts
		// with the sliding panel they become GONE and the panel arrows are hidden as well.
		int navVisibility = View.INVISIBLE;
		if (findViewById(R.id.addSoundsSlideLayout) != null) {
			navVisibility = View.GONE;
			findViewById(R.id.add_sounds_button_arrow_down).setVisibility(View.GONE);
			findViewById(R.id.add_sounds_button_arrow_top).setVisibility(View.GONE);
		}
		
		findViewById(R.id.buttonPrevious).setVisibility(navVisibility);
		findViewById(R.id.buttonNext).setVisibility(navVisibility);
		
		// Read by updateTimerViews so the slideshow bar stays hidden while controls are hidden.
		controlsHidden = true;
	}


	// function that check if a given position is an empty position in array of sounds
	private boolean isPositionValid(int pos) {
		// A position is valid when a drawable and a raw resource both exist under its file name,
		// its soundIds entry is non-zero and its name is not "--". The navigation loops call this
		// until it returns true.
		return (getPhotoId(pos) != 0 && getSoundId(pos) != 0 && (Integer) soundIds.get(pos) != 0 &&
				!((String) soundNames.get(pos)).contentEquals("--"));
	}


	// start player 
	private void startPlayback() {
		// bindMusicService binds only if ServiceUtilities reports the service running, so the
		// start request must come first.
		Context context = getApplicationContext();
		if (!ServiceUtilities.MusicServiceRunning(context)) {
			// start android oreo Service
			ContextCompat.startForegroundService(context, serviceIntent);
		}
		bindMusicService(); //bind to service
	}


	// ImagesActivity have a dynamic set of rows depending of the numbers of sounds
	// this function check for the right number of rows and set buttons depending on state of sound
	// it also set task to switch sounds or change volume, with message sent to service
	private void refreshPlayerRows(boolean init) {
		// With init the volume control is rebuilt for the current position's sound; otherwise
		// update(-1) only refreshes the buttons of the existing players.
		if (init) {
			mVolumeControl.reinit(position);
		} else {
			mVolumeControl.update(-1); // handle buttons on additionalVolume rows
		}
		for (int i = 1; i <= 5; i++) {
			LinearLayout row = findViewById(getAddSoundViewId(i));
			// Rows from getPlayersCount onward are hidden, since the count includes player 0.
			if (i < mVolumeControl.getPlayersCount()) {
				if (row != null) {
					row.setVisibility(View.VISIBLE);
					AddSoundToggleButton button = row.findViewById(R.id.add_sound_button);
					ToggleButton editButton = row.findViewById(R.id.add_sound_edit); 

					if (button != null) {
						button.setChecked(!mVolumeControl.isPlayerPlaying(i));
						int snd_pos = mVolumeControl.getPlayerSndPos(i);
						// Only rows 2 to 5 get a click listener here; it toggles the player
						// through changePlayerState and redraws the row image.
						if (i == 1) {
							button.setBackgroundResource(getFirstAdditionalPhotoId(snd_pos));
						} else {
							button.setBackgroundResource(getAdditionalPhotoId(snd_pos));
							final int playerNumber = i;
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									changePlayerState(playerNumber);
									int snd_pos = mVolumeControl.getPlayerSndPos(playerNumber);
									if (snd_pos != -1) {
										view.setBackgroundResource(getAdditionalPhotoId(snd_pos));
									}
									mVolumeControl.update(playerNumber);
								}
							});
						}
						int visible = (i == 1 ? View.GONE : View.VISIBLE);
						editButton.setVisibility(visible);
						final int playerNumber = i;
						editButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// find position of sound
								int sndClickPos = additionalFileNames.indexOf(soundFiles.get(position));
								mModelessDialog = new AddSoundsChoiceDialog(ImagesActivity.this, position, playerNumber, sndClickPos);
								mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										restoreAdMobBanner();
									}
								});
								mModelessDialog.setOwnerActivity(ImagesActivity.this);
								hideAdMobBanner();
								mModelessDialog.show();
							}
						});

					}
					SeekBar seekbar = row.findViewById(R.id.add_sound_seekbar);
					if (seekbar != null) {
						// Progress therefore runs from 0 to 100 and is stored as the player's
						// volume.
						seekbar.setMax(100);
						seekbar.setProgress(mVolumeControl.getPlayerVolume(i));
						final int playerNumber = i;
						seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser) {
								// setProgress calls from code also reach this callback with
								// fromUser false, so refreshing a row does not send volumes back
								// to the service.
								if (fromUser) {
									mVolumeControl.setPlayerVolume(playerNumber, progress);
									applyPlayerVolume(playerNumber);
									mVolumeControl.update(playerNumber);
								}
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// The final value is stored once, on release, not on every change
								// while dragging.
								mVolumeControl.setPlayerVolume(playerNumber, seekBar.getProgress());
								mVolumeControl.storeAdditionalPlayerVolume(playerNumber);
								mVolumeControl.update(playerNumber);
							}
						});
					}
				}
			} else {
				if (row != null) {
					row.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * The button is selected exactly when the current position is in the like list.
	 */
	private void updateLikeButton() {
		AppCompatButton likeCompatButton = findViewById(R.id.like);
		likeCompatButton.setSelected(likedPositions.contains(position));
	}

	/**
	 * Turning it on only opens the dialog; the timer value and service call come later in
	 * onTimeSet, so updateTimerViews here still shows it off.
	 */
	private void toggleSlideshowTimer() {
		if (slideshowTimerSeconds == TIMER_STATE_OFF) {
			showSlideshowTimerDialog();
		} else {
			slideshowTimerSeconds = TIMER_STATE_OFF;
			if (serviceBound) {
				musicService.setSlideshowTimer(slideshowTimerSeconds);
			}
			if (!paused) {
				toastBottom(getString(R.string.slideshow_stop), (byte) 3);
			}
		}
		updateTimerViews();
	}

	
	/**
	 * Cancelling also asks the service to restore its default volumes; the toast is shown only
	 * while playing.
	 */
	private void toggleTimer() {
		if (timerSeconds == TIMER_STATE_OFF) {
			showTimerDialog();
		} else { // reset timer
			timerSeconds = TIMER_STATE_OFF;
			if (serviceBound) {
				musicService.setTimer(timerSeconds);
				musicService.restoreDefaultVolumes();
			}
			if (!paused) {
				toastBottom(getString(R.string.timerOff), (byte) 3);
			}
		}
		updateTimerViews();
	}


	/**
	 * timerView and slideshowTimerView are used without a null check, so this must run after
	 * initUI has found them.
	 */
	private void updateTimerViews() {
		if (timerSeconds == TIMER_STATE_OFF) {
			if (timerToggle != null) {
				timerToggle.setChecked(false);
			}
			if (timerTopView != null) {
				timerTopView.setBackgroundResource(R.drawable.round_corner_left_bottom_green);
			}
			if (timerBar != null) {
				// In landscape the bar is hidden when the timer is off; in portrait it stays
				// visible and shows the zero time.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// in landscape hide timerBar when timer not active
					timerBar.setVisibility(View.INVISIBLE);
				}
			}
			timerView.setText(MusicService.timerToString(0));
		} else {
			if (timerToggle != null) {
				timerToggle.setChecked(true);
			}
			if (timerTopView != null) {
				timerTopView.setBackgroundResource(R.drawable.round_corner_left_top_bottom_red);
			}
			if (timerBar != null) {
				timerBar.setVisibility(View.VISIBLE);
			}
		}
		if (slideshowTimerSeconds == TIMER_STATE_OFF) {
			if (slideshowToggle != null) {
				slideshowToggle.setChecked(false);
			}
			if (slideshowTimerBar != null) {
				slideshowTimerBar.setVisibility(View.GONE);
			}
			slideshowTimerView.setText(MusicService.timerToString(0));
		} else {
			if (slideshowToggle != null) {
				slideshowToggle.setChecked(true);
			}
			// While controls are hidden the bar stays hidden even with the slideshow running.
			if (slideshowTimerBar != null && !controlsHidden) {
				slideshowTimerBar.setVisibility(View.VISIBLE);
			}
		}
	}


	// stop player and display button "pause"
	private void stopPlayback() {
		// Active timers are switched off through the toggles so the service is told as well; with
		// paused true those toggles show no toasts.
		if (timerSeconds != TIMER_STATE_OFF) {
			toggleTimer();
		}
		if (slideshowTimerSeconds != TIMER_STATE_OFF) {
			toggleSlideshowTimer();
		}
		updateTimerViews();
		findViewById(R.id.playpause).setSelected(paused);
	}

	//flag used for layout animation, it displays header and buttonbar
	private void showControls() {
		ViewGroup contentlayout = findViewById(R.id.main_layout);    
		TransitionManager.beginDelayedTransition(contentlayout);
		
		findViewById(R.id.addSounds).setVisibility(View.VISIBLE);
		findViewById(R.id.mute).setVisibility(View.VISIBLE);
		findViewById(R.id.like).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonPrevious).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
		findViewById(R.id.slideshow).setVisibility(View.VISIBLE);
		findViewById(R.id.settimer).setVisibility(View.VISIBLE);
		
		// The arrow follows the panel state: collapsed shows the down arrow, any other state the
		// top arrow, matching the panel listener in initUI.
		SlidingUpPanelLayout slideLayout = findViewById(R.id.addSoundsSlideLayout); 
		if (slideLayout != null) {
			if (slideLayout.getPanelState() == PanelState.COLLAPSED) {
				findViewById(R.id.add_sounds_button_arrow_down).setVisibility(View.VISIBLE);
				findViewById(R.id.add_sounds_button_arrow_top).setVisibility(View.GONE);
			} else {
				findViewById(R.id.add_sounds_button_arrow_down).setVisibility(View.GONE);
				findViewById(R.id.add_sounds_button_arrow_top).setVisibility(View.VISIBLE);
			}
		}
		
		controlsHidden = false;
	}


	//Timer dialog
	private void showSlideshowTimerDialog() {
		final OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {

			@Override
			public void onTimeSet(int hour, int minute) {
				// For example 1 hour 30 minutes gives 3600 + 1800 = 5400 seconds; a zero duration
				// is ignored and the timer stays off.
				int totSeconds = hour * 3600 + minute * 60;
				if (totSeconds > 0) {
					slideshowTimerSeconds = totSeconds;
					
					Context context = getApplicationContext();
					// The chosen hour and minute are stored and become the dialog's initial values
					// the next time it opens.
					SharedPreferences prefs = 
						context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
					Editor edit = prefs.edit();
					edit.putInt("slideshowHours", hour);
					edit.putInt("slideshowMins", minute);
					edit.apply();
					
					// When not bound, playback is started instead, and onServiceConnected hands
					// the stored value to the service if the activity was paused.
					if (serviceBound) {
						musicService.setSlideshowTimer(slideshowTimerSeconds);
						updateTimerViews();
						toastBottom(getString(R.string.slideshow_start), (byte) 3);
					} else {
						startPlayback();
					}
					setSlideshowTimerText(MusicService.timerToString(totSeconds));
				}
			} 
		};

		Context context = getApplicationContext();
		SharedPreferences prefs = 
				context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
		mModelessDialog = new MyTimePickerDialog(mContext, onTimeSetListener, 
				prefs.getInt("slideshowHours", 0), prefs.getInt("slideshowMins", 0));
		
		mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference marks that no dialog is open; the mute button and banner
				// are brought back.
				mModelessDialog = null;
				setMuteButton();
				restoreAdMobBanner();
			}
		});
		mModelessDialog.setTitle(getString(R.string.setSlideshowTimer));
		mModelessDialog.setOwnerActivity((Activity)mContext);
		hideAdMobBanner();
		mModelessDialog.show();
	}

	
	//Timer dialog
		private void showTimerDialog() {
			final OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {

				@Override
				public void onTimeSet(int hour, int minute) {
					// Same arithmetic as the slideshow dialog: 0 h 45 min gives 2700 seconds, and
					// 0 is ignored.
					int totSeconds = hour * 3600 + minute * 60;
					if (totSeconds > 0) {
						timerSeconds = totSeconds;
						
						Context context = getApplicationContext();
						SharedPreferences prefs = 
							context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
						Editor edit = prefs.edit();
						edit.putInt("timerHours", hour);
						edit.putInt("timerMins", minute);
						edit.apply();
						
						// True only when the timer was sent straight to an already bound service;
						// a service still being started gets no toast.
						boolean serviceStarted = false;
						if (serviceBound) {
							musicService.setTimer(timerSeconds);
							updateTimerViews();
							serviceStarted = true;
						} else {
							startPlayback();
						}
						setTimerText(MusicService.timerToString(totSeconds));
						// ask for rating only when starting timer and not when setting timer to 0
						if (!MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, false)) {
						if (serviceStarted) {
							toastBottom(getString(R.string.timerOn), (byte) 3);
						}}
					}
				} 
			};
			
			Context context = getApplicationContext();
			SharedPreferences prefs = 
					context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
			mModelessDialog = new MyTimePickerDialog(mContext, onTimeSetListener, 
					prefs.getInt("timerHours", 0), prefs.getInt("timerMins", 0));
			mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mModelessDialog = null;
					setMuteButton();
					restoreAdMobBanner();
				}
			});
			mModelessDialog.setTitle(getString(R.string.setTimer));
			mModelessDialog.setOwnerActivity((Activity)mContext);
			hideAdMobBanner();
			mModelessDialog.show();
		}

		
	// stop local service
	private void stopMusicService() {
		// Fading is requested while the service reference is still valid, before the unbind clears
		// it.
		if (serviceBound) {
			musicService.setFadingOnClose();
		}
		unbindMusicService();
		if(serviceIntent!=null)
			stopService(serviceIntent);
		// stopPlayback runs after the unbind, so its timer toggles find serviceBound false and
		// only reset local state and views.
		stopPlayback();
	}



	/**
	 * The addSounds button stands for all controls, since hideControls and showControls always
	 * change them together.
	 */
	public boolean areButtonsVisible() {
		return findViewById(R.id.addSounds).getVisibility() == View.VISIBLE;
	}




	// change soundId of a player
	public void changePlayerSound(int soundPosition, int playerId, int additionalPos) {
		// A change made for a sound other than the one now shown is ignored, for example from a
		// dialog opened before switching.
		if (soundPosition == position) {
			int sndId = getAdditionalSoundId(additionalPos);
			mVolumeControl.changePlayerSound(playerId, additionalPos, sndId);
			if (serviceBound) {
				if (musicService != null) {
					// The service is reinitialised at the same position so it picks up the new
					// sound for that player.
					musicService.reinit(position);
				}
			}
			mVolumeControl.update(playerId);
			updatePlayerRow(playerId);
		}
	}


	// change player state from playing to pause and vice-versa
	public void changePlayerState(int index) {
		// A player's volume is sent only if it is playing after the toggle.
		mVolumeControl.changePlayerState(index);
		if (serviceBound) {
			if (musicService != null) {
				musicService.reinit(position);
			}
		}
		if (mVolumeControl.isPlayerPlaying(index)) {
			applyPlayerVolume(index);
		}
		updatePlayerRow(index);
	}





	/**
	 * Looks up a drawable named like the sound file; 0 when none exists.
	 */
	public int getPhotoId(int i) {
		return getResources().getIdentifier((String) soundFiles.get(i), "drawable", getPackageName());
	}


	/**
	 * Looks up a raw resource with the same file name as the photo; 0 when none exists.
	 */
	public int getSoundId(int i) {
		return getResources().getIdentifier((String) soundFiles.get(i), "raw", getPackageName());
	}


	/**
	 * Runs from onCreate and again after setContentView in onConfigurationChanged, so every view
	 * reference and listener is fetched from the current layout while the state fields keep their
	 * values.
	 */
	@Override
	protected void initUI() {
		super.initUI();
		
		// A freshly inflated layout shows all controls, so the flag is reset to match.
		controlsHidden = false;
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		imageSwitcher = new MyImageSwitcher(mContext);
		imageSwitcher.setScaleType(ScaleType.FIT_CENTER);

		setMuteButton();

		timerToggle = findViewById(R.id.settimer);
		slideshowToggle = findViewById(R.id.slideshow);

		timerTopView = findViewById(R.id.timerTop);
		timerView = findViewById(R.id.timerView);
		timerBar = findViewById(R.id.timerBar);
		slideshowTimerBar = findViewById(R.id.slideshowTimerBar);
		slideshowTimerView = findViewById(R.id.slideshowTimerView);

		findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSwitchNext();
			}

		});
		findViewById(R.id.buttonPrevious).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSwitchBack();
			}

		});
		findViewById(R.id.slideshow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSlideshowTimer();
			}

		});
		findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCompatButton likeButton = findViewById(R.id.like);
				if (likeButton.isSelected()) {
					likeButton.setSelected(false);
					// indexOf supplies an index for remove, because passing position directly
					// would select remove(int index); the loop removes every copy.
					while (likedPositions.contains(position) != false) {
						likedPositions.remove(likedPositions.indexOf(position));
					}
				} else {
					likeButton.setSelected(true);
					likedPositions.add(position);
				}
				LikeList.saveLikeListInSharedPreferences(mContext, likedPositions);
				Utilities.vibrate(mContext);
				// ask for rating only when adding elements in like list
				if (likeButton.isSelected()) {
					MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, false);
				}
			}
		});
		findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVolumeControl.controlSysVolume(0, false, true);
			}
		});
		findViewById(R.id.settimer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTimer();

			}
		});
		findViewById(R.id.timerBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTimer();

			}
		});

		final AppCompatButton playpause = findViewById(R.id.playpause);
		playpause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// paused is flipped before stopMusicService, so its timer toggles show no toasts.
				paused = !paused;
				if (paused) {
					stopMusicService();
					MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, false);
				} else {
					startPlayback();
				}
				playpause.setSelected(paused);
			} 
		});

		// consume clicks on the button bar
		findViewById(R.id.buttonBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}

		});
	
		SlidingUpPanelLayout slideLayout = findViewById(R.id.addSoundsSlideLayout);
		if (slideLayout != null) {
			// Touch dragging is off; the panel moves only through the two arrow buttons.
			slideLayout.setTouchEnabled(false);
			final Button addSoundButtonDown = findViewById(R.id.add_sounds_button_arrow_down);
			final Button addSoundButtonTop = findViewById(R.id.add_sounds_button_arrow_top);
			slideLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {
				}

				@Override
				public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
					if (newState == PanelState.EXPANDED) {
						addSoundButtonDown.setVisibility(View.GONE);
						addSoundButtonTop.setVisibility(View.VISIBLE);
					} else if (newState == PanelState.COLLAPSED) {
						addSoundButtonDown.setVisibility(View.VISIBLE);
						addSoundButtonTop.setVisibility(View.GONE);
					}
				}
			});
			addSoundButtonDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slideLayout.setPanelState(PanelState.EXPANDED);
				}
			});
			addSoundButtonTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slideLayout.setPanelState(PanelState.COLLAPSED);
				}
			});
		}

		playpause.setSelected(paused);
		updateTimerViews();
		createAds(false);
		updateLikeButton();
		containerLayout = findViewById(R.id.container);
		// The container background must be an AnimationDrawable; its frames cross-fade over 6000
		// ms.
		backgroundAnimation = (AnimationDrawable) containerLayout.getBackground();
		backgroundAnimation.setEnterFadeDuration(6000);
		backgroundAnimation.setExitFadeDuration(6000);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// The service is asked to stop after the default back handling.
		super.onBackPressed();
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The running state is read before setContentView, because initUI replaces
		// backgroundAnimation with the new layout's drawable.
		boolean isAnimating = false;
		if (backgroundAnimation != null) {
			isAnimating = backgroundAnimation.isRunning();
		}
		// Images are released before the layout is inflated again.
		imageSwitcher.releaseImages();
		setContentView(R.layout.activity_images);
		initUI();
		// Rows are refreshed without rebuilding the volume control, and direction 0 redraws the
		// current image.
		refreshPlayerRows(false);
		setActualImage((char) 0);
		if (backgroundAnimation != null && isAnimating) {
			backgroundAnimation.start();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debug) Toast.makeText(getApplicationContext(), "activity onCreate()", Toast.LENGTH_LONG).show();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_images);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Utilities.setStatusbarTransparent(this);
		// On recreation position, timer and pause come from the saved state; a fresh launch takes
		// the position from the "mPosition" extra.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("position");
			timerSeconds = savedInstanceState.getInt("timer");
			paused = savedInstanceState.getBoolean("pause_state", false);
		} else {
			Intent intent = getIntent();
			position = intent.getIntExtra("mPosition", 0);
		}
		byte type = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A "type" of 99 loads only sounds from the like list; lower values load all sounds.
			type = extras.getByte("type");
		}
		soundNames = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.sounds)));
		soundFiles = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
		likedPositions = LikeList.loadLikeListFromSharedPreferences(mContext);
		TypedArray ids = getResources().obtainTypedArray(R.array.all_sounds);
		// if type=99 load only sounds from like list
		if (type == 99) {
			soundIds.clear();
			for (int i = 0; i < soundNames.size(); i++) {
				// Unliked sounds get id 0, which isPositionValid then rejects.
				soundIds.add(likedPositions.contains(i) ? ids.getInt(i, 0) : 0);
			}
		}
		// else load all sounds
		if (type < 99) {
			soundIds.clear();
			for (int i = 0; i < ids.length(); i++) {
				soundIds.add(ids.getInt(i, 0));
			}
		}
		ids.recycle();
		// Moves forward with wrap-around to the first valid position; with 3 sounds, position 2
		// invalid and 0 valid, position becomes 0.
		while (isPositionValid(position) != true) {
			position = (position + 1) % soundNames.size();
		}
		fadingTime = FadingTimeHelper.fadingTimeInt.get(FadingTimeHelper.restoreFadingTimeIndex(mContext));
		// Runs after setContentView, so the rows it looks up already exist.
		refreshPlayerRows(true);
		mVolumeControl.setImagesActivity(this);
		// Volume changes reported by the volume control are sent to the service and redrawn in
		// their row.
		mVolumeControl.setOnPlayerVolumeChangeListener(new OnPlayerVolumeChangeListener() {
			@Override
			public void onPlayerVolumeChangeListener(int index) {
				applyPlayerVolume(index);
				updatePlayerRow(index);
			}
		});

		serviceIntent = new Intent(getApplicationContext(), MusicService.class);
		// send premium status to MusicService
		serviceIntent.putExtra("isPremiumPurchased", isPremiumPurchased());
		
		initUI();
		// The service is started only on a fresh launch that is not paused; the binding itself
		// happens in onResume.
		if (savedInstanceState == null && paused == false) {
			// start android oreo Service
			ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debug) Toast.makeText(getApplicationContext(), "activity onDestroy()", Toast.LENGTH_LONG).show();
		// The service is asked to stop whenever the activity is destroyed.
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
	}



	// listener for back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here: the service is stopped, the result is returned, and true
		// marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// when onKeyDown is pressed stop service
			if (serviceIntent != null) {
				stopService(serviceIntent);
			}
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	protected void onPause() {
		super.onPause();
		// The animation is stopped while the activity is in the background and restarted in
		// onResume.
		if (backgroundAnimation != null && backgroundAnimation.isRunning()) {
			backgroundAnimation.stop();
		}
		// The lock screen artwork is updated each time the activity leaves the foreground.
		updateRemoteArtwork(position);
		// Only a playing activity unbinds here; the paused path has already unbound through
		// stopMusicService.
		if (!paused) {
			unbindMusicService();
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Rows are refreshed without rebuilding the volume control.
		refreshPlayerRows(false);
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (backgroundAnimation != null && !backgroundAnimation.isRunning()) {
			backgroundAnimation.start();
		}
		// The artwork bitmap decoded in onPause is recycled here.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		// With no running service the activity shows the stopped state and clears any timers.
		if (!bindMusicService()) { // if service is not running
			paused = true;
			stopPlayback(); // declare play, as stopped
		}
		updateTimerViews();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The slideshow timer is not saved; the service supplies it again on reconnection.
		outState.putInt("position", position);
		outState.putInt("timer", timerSeconds);
		outState.putBoolean("pause_state", paused);
	}


	@Override
	protected void onStart() { 
		super.onStart();
		// onStop releases the images, so the current one is decoded again here without a
		// transition.
		setActualImage((char) 0);
		// Volume keys adjust the music stream while the activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}


	@Override
	protected void onStop() {
		super.onStop();
		if (debug) Toast.makeText(getApplicationContext(), "activity onStop()", Toast.LENGTH_LONG).show();
		// Frees the image bitmaps while the activity is not visible.
		imageSwitcher.releaseImages();
	}


	public void onSwitchBack() {
		int n = position;
		// From position 0 the search wraps to the last sound and then steps down until a valid one
		// is found.
		if (n == 0) {
			n = soundNames.size() - 1;
			if (isPositionValid(n)) {
				position = n;
			} else {
				do {
					if (n != 0) {
						n--;
					} else {
						n = soundNames.size() - 1;
					}
				} while (isPositionValid(n) != true);
				position = n;
			}
		} else {
			// Steps down, wrapping from 0 to the last index; for example with position 2, index 1
			// invalid and 0 valid, it ends at 0.
			n--;
			do {
				n %= soundNames.size();
				if (isPositionValid(n)) {
					position = n;
				} else {
					if (n != 0) {
						n--;
					} else {
						n = soundNames.size() - 1;
					}
				}
			} while (isPositionValid(n) != true);
			position = n;
		}
		setActualImage((char) 2);
		updateLikeButton();
		refreshPlayerRows(true);
		// The service is moved to the new position and asked to reset its slideshow timer.
		if (serviceBound) {
			musicService.reinit(position);
			musicService.resetSlideshowTimer();
		}
	}


	public void onSwitchNext() {
		int n = position;
		// Steps forward with modulo wrap-around, so with 4 sounds position 3 goes to 0; if the
		// current position is valid, the loop ends at the latest when it comes back round to it.
		do {
			n = (n + 1) % soundNames.size();
		} while (isPositionValid(n) != true);
		position = n;
		setActualImage((char) 1);
		updateLikeButton();
		refreshPlayerRows(true);
		if (serviceBound) {
			musicService.reinit(position);
			musicService.resetSlideshowTimer();
		}
	}

	// swap background image of ImageSwitcher with fade in/out effect
	// direction selects the transition
	public void setActualImage(char direction) {
		// Decoded at screen size in ARGB_8888; direction 0 is a plain redraw, 1 forward and 2
		// backward.
		RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(getResources(), 
				BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
						mContext, getResources(), getPhotoId(position), 
						metrics.widthPixels, metrics.heightPixels, 
						Bitmap.Config.ARGB_8888));
		imageSwitcher.setActualImage(drawable, direction);
	}


	public void showHideComponents() {
		
		// A tap first closes an open volume bar, then hides the controls, and then shows them
		// again.
		if (mVolumeControl.isVolumeBarShown()) {
			mVolumeControl.hideVolumeControl();
		} else if (areButtonsVisible()) { // hide play buttons
			hideControls();
		} else { // show play buttons
			showControls();
		}
	}

}
