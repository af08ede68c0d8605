/*
 * Runs a bound foreground service that plays a looped group of sounds, drives a one-second tick
 * loop for a sleep timer, volume fade-out and slideshow, and shows a media-style notification. The
 * bound activity calls start, reinit, setTimer and the volume and slideshow setters through
 * MusicBinder. Each tick counts the timers down, applies the fade step and broadcasts the current
 * state back to the app. Notification buttons and media-session callbacks only set flags or call
 * setTimer; the next tick acts on those flags by reloading the players or stopping the service.
 * The notification id 31071973 is shared by startForeground and every later notify, so each update
 * replaces the single foreground notification.
 */
package com.ralrelio.babysleepsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.medio.locale.LocaleManager;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {
	public static final String BROADCAST_ACTION = "com.ralrelio.babysleepsounds.broadcast";
	/**
	 * Resource names from R.array.sound_files; an index into this list is also an index into
	 * selectedSounds, and getSoundId and getPhotoId resolve it.
	 */
	private ArrayList<String> soundFiles;
	private Intent broadcastIntent;
	private AudioManager audioManager;
	private GroupedAudioPlayers audioPlayers = null;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManagerCompat notificationManager;
	private Intent activityIntent;
	private PendingIntent contentPendingIntent;
	/**
	 * Set by the move methods and consumed by the next tick, which reloads the players and then
	 * clears both flags.
	 */
	private boolean previousRequested = false, nextRequested = false;
	/**
	 * soundPosition stays -1 until applySettings stores a position; pendingRequestCode keeps the
	 * activity PendingIntent on one request code so it can be cancelled and recreated.
	 */
	private int soundPosition = -1, pendingRequestCode = 1000;
	/**
	 * One entry per sound: only entries equal to 1 count as selected when deciding whether moving
	 * is possible, and any nonzero entry counts as available.
	 */
	private ArrayList<Integer> selectedSounds = new ArrayList();
	private final IBinder binder = new MusicBinder();
	private final Handler handler = new Handler();
	/**
	 * timerSeconds counts down the remaining seconds, while timerState keeps the chosen length and
	 * drives the button icons and the elapsed position; slideshowDefault is the interval
	 * slideshowCountdown is refilled with.
	 */
	private int timerSeconds = ImagesActivity.TIMER_STATE_OFF,
			timerState = ImagesActivity.TIMER_STATE_OFF,
			slideshowCountdown = ImagesActivity.TIMER_STATE_OFF,
			slideshowDefault = ImagesActivity.TIMER_STATE_OFF;
	private MediaSessionCompat mediaSession = null;
	private MediaMetadataCompat.Builder metadataBuilder = null;
	private String language = "";
	/**
	 * Volume change per second during the fade-out; zero means no fade is active, and the tick
	 * loop and setVolume test it for that.
	 */
	private float fadeStepVolume = 0;
	/**
	 * Spreads the loudest player's volume over the remaining seconds as a negative step: max
	 * volume 80 with 40 seconds left gives -2 per second. A zero result is nudged to -0.0001 so it
	 * still marks the fade as active.
	 */
	private float computeVolumeStep() {
		float result = (float)audioPlayers.getMaxPlayerVolume()/(-timerSeconds);
		if (result == 0)
			result = -0.0001F;
		return result;
	}
	/**
	 * fadeStartSeconds is the timer value at which the current step began, so (fadeStartSeconds -
	 * timerSeconds) * step gives the volume already faded.
	 */
	private int 
			fadeStartSeconds = 0, 
			fadeDurationSeconds = FadingTimeHelper.DEFAULT_FADING_TIME; //seconds
	private int tickCount = 0;
	
	/**
	 * Splits seconds into hours, minutes and seconds: 3725 gives "01:02:05s".
	 */
	public static String timerToString(int seconds) {
		return String.format("%02d:%02d:%02ds", seconds/60/60, (seconds/60)%60, seconds%60);
	}

	/**
	 * Gives the seconds already elapsed on the timer as milliseconds plus one: timerState 1800 and
	 * timerSeconds 1200 give 600001. It is used as the playback position against the duration set
	 * in updateMetadata.
	 */
	private long getRemainingMillis() {
		return (timerState - timerSeconds)*1000 + 1L;
	}
	private boolean stopped = false,
			fadeOutOnClose = true, pausedByFocus = false, forceStop = false,
			premiumPurchased = false;

	/**
	 * A sound is usable only when both a raw and a drawable resource with its name exist and its
	 * selectedSounds entry is nonzero.
	 */
	private boolean isSoundAvailable(int num) {
		return (getPhotoId(num) != 0 && getSoundId(num) != 0 && selectedSounds.get(num) != 0);
	}

	/**
	 * Steps backwards with wrap-around until an available sound is found: with five entries and
	 * position 0 the next candidate is 4. It needs more than one selected entry and only sets
	 * previousRequested, leaving the reload to the tick loop.
	 */
	public boolean moveToPreviousSound() {
		//если выбрано больше одного звука
		if (selectedSounds != null && selectedSounds.stream().filter(id -> id == 1).count() > 1) {
			//...вернемся назад до доступного звука
			do {
				if (soundPosition == 0)
					soundPosition = selectedSounds.size()-1;
				else
					soundPosition--;
				soundPosition %= selectedSounds.size();
			} while (!isSoundAvailable(soundPosition));
			previousRequested = true;
			return true;
		}
		else
			return false;
	}
	/**
	 * Same as moveToPreviousSound but stepping forwards: position 4 of 5 wraps to 0. The boolean
	 * result tells the slideshow whether a move happened.
	 */
	public boolean moveToNextSound() {
		//если выбрано больше одного звука
		if (selectedSounds != null && selectedSounds.stream().filter(id -> id == 1).count() > 1) {
			//...перейдем к следующему доступному
			do {
				soundPosition++;
				soundPosition %= selectedSounds.size();
			} while (!isSoundAvailable(soundPosition));
			nextRequested = true;
			return true;
		}
		else
			return false;
	}
	public int getmPosition() {
        return soundPosition;
    }
	public int getSoundId(int num) {
		return getResources().getIdentifier(soundFiles.get(num), "raw", getPackageName());
	}
	public int getPhotoId(int num) {
		return getResources().getIdentifier(soundFiles.get(num), "drawable", getPackageName());
	}
	/**
	 * Only up to Android P does the text carry the countdown; on newer versions the media-session
	 * progress bar shows the time instead.
	 */
	String getNotificationText() {
		if (timerSeconds != ImagesActivity.TIMER_STATE_OFF && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			return getString(R.string.notifyTimeToClose) + " " + timerToString(timerSeconds);
		return getString(R.string.clickToOpen);
	}
	/**
	 * Actions accumulate on the builder, so they are cleared before being added again; otherwise
	 * each rebuild would append more buttons.
	 */
	void rebuildNotification() {
		notificationBuilder.clearActions();
		updateNotificationActions();
	}
	/**
	 * The premium variant shows two timer buttons plus previous, stop and next, with the last
	 * three in the compact view; the other variant shows three timer buttons. One Intent object is
	 * re-aimed with a new action before each getBroadcast, and distinct request codes keep the
	 * PendingIntents apart. The filter is built alongside with the same actions.
	 */
	private void updateNotificationActions() {
		Intent intent = new Intent();
		IntentFilter i = new IntentFilter();
		if (premiumPurchased) {
			intent.setAction("action5");
			intent.setPackage(this.getPackageName());
			PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this, 10001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			intent.setAction("action4");
			intent.setPackage(this.getPackageName());
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 10002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			intent.setAction("action1");
			intent.setPackage(this.getPackageName());
			PendingIntent pendingIntent3 = PendingIntent.getBroadcast(this, 10003, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			intent.setAction("action2");
			PendingIntent pendingIntent4 = PendingIntent.getBroadcast(this, 10004, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			intent.setAction("action3");
			PendingIntent pendingIntent5 = PendingIntent.getBroadcast(this, 10005, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			// The timer icons switch to their stop form when that timer is the one running, since
			// pressing it again turns the timer off.
			notificationBuilder
					.addAction((timerState != ImagesActivity.TIMER_STATE_30m)?R.drawable.button_timer_30_start_notification:R.drawable.button_timer_30_stop_notification, "Timer30", pendingIntent1) // #0
					.addAction((timerState != ImagesActivity.TIMER_STATE_60m)?R.drawable.button_timer_60_start_notification:R.drawable.button_timer_60_stop_notification, "Timer60", pendingIntent2) // #1
					.addAction(R.drawable.notifi_prev, "Previous", pendingIntent3)
					.addAction(R.drawable.notifi_pause, "Stop", pendingIntent4)
					.addAction(R.drawable.notifi_next, "Next", pendingIntent5)
					.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
							.setMediaSession(mediaSession != null? mediaSession.getSessionToken() : null)
							.setShowCancelButton(false)
							.setShowActionsInCompactView(2, 3, 4) // индекс в списке add'ов выше ^
					);
			i.addAction("action5");
			i.addAction("action4");
			i.addAction("action1");
			i.addAction("action2");
			i.addAction("action3");
		}
		else {
			intent.setAction("action6");
			intent.setPackage(this.getPackageName());
			PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this, 10001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			intent.setAction("action5");
			intent.setPackage(this.getPackageName());
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 10002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			intent.setAction("action4");
			intent.setPackage(this.getPackageName());
			PendingIntent pendingIntent3 = PendingIntent.getBroadcast(this, 10003, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder
					.addAction((timerState != ImagesActivity.TIMER_STATE_15m)?R.drawable.button_timer_15_start_notification:R.drawable.button_timer_15_stop_notification, "Timer15", pendingIntent1) // #0
					.addAction((timerState != ImagesActivity.TIMER_STATE_30m)?R.drawable.button_timer_30_start_notification:R.drawable.button_timer_30_stop_notification, "Timer30", pendingIntent2) // #1
					.addAction((timerState != ImagesActivity.TIMER_STATE_60m)?R.drawable.button_timer_60_start_notification:R.drawable.button_timer_60_stop_notification, "Timer60", pendingIntent3) // #2
					.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
							.setMediaSession(mediaSession != null? mediaSession.getSessionToken() : null)
							.setShowCancelButton(false)
							.setShowActionsInCompactView(0, 1, 2) // индекс в списке add'ов выше ^
					);
			i.addAction("action6");
			i.addAction("action5");
			i.addAction("action4");
		}
		// The receiver is registered again on each call, so its filter always holds the actions
		// of the buttons just built, also when a later start brings another premium state.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// action2 only sets forceStop; the tick loop then stops the service on its
					// next run.
					String action = intent.getAction();
					if (action.equals("action1")) {
						moveToPreviousSound();
					} else if (action.equals("action2")) {
						forceStop = true;
					} else if (action.equals("action3")) {
						moveToNextSound();
					} else if (action.equals("action6")) {
						setTimer((timerState == ImagesActivity.TIMER_STATE_15m)?ImagesActivity.TIMER_STATE_OFF:ImagesActivity.TIMER_STATE_15m);
					} else if (action.equals("action5")) {
						setTimer((timerState == ImagesActivity.TIMER_STATE_30m)?ImagesActivity.TIMER_STATE_OFF:ImagesActivity.TIMER_STATE_30m);
					} else if (action.equals("action4")) {
						setTimer((timerState == ImagesActivity.TIMER_STATE_60m)?ImagesActivity.TIMER_STATE_OFF:ImagesActivity.TIMER_STATE_60m);
					}
				}
			};
		} else {
			unregisterReceiver(receiver);
		}
		ContextCompat.registerReceiver(this, receiver, i, ContextCompat.RECEIVER_NOT_EXPORTED);
		// Posting under the foreground id replaces the current notification with the new buttons.
		notificationManager.notify(31071973, notificationBuilder.build());
	}
	private BroadcastReceiver receiver = null;
	/**
	 * Wraps the base context in the saved language before the service uses any resources, so
	 * strings such as the notification text come out in that language.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		language = LocaleManager.getLanguage(newBase);
		super.attachBaseContext(LocaleManager.updateConfig(newBase, language));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleManager.updateConfig(this, newConfig);
	}

	public void setMaxVolume() {
		audioPlayers.setVolume(100);
	}

	/**
	 * Applies the volume already faded away: fadeStartSeconds 40, timerSeconds 30 and step -2 give
	 * an offset of -20, so 70 percent becomes 50. Inside the fade window the step is then
	 * recomputed from the new loudest volume, counting from now.
	 */
	public void setVolume(int playerId, int percent) {
		float fadeVolumeOffset = (fadeStartSeconds - timerSeconds)*fadeStepVolume;
		audioPlayers.setVolume(playerId, percent + fadeVolumeOffset);
		if (timerSeconds < fadeDurationSeconds && fadeStepVolume != 0) {
			fadeStepVolume = computeVolumeStep();
			fadeStartSeconds = timerSeconds;
		}
	}

	/**
	 * Both getters read player 0, the first player of the group.
	 */
	public int getSecondsToEnd() {
		return audioPlayers.getSecondsToEnd(0);
	}

	public int getTrackDuration() {
		return audioPlayers.getTrackDuration(0);
	}

	public int getSlideshowTimer() {
		return slideshowCountdown;
	}

	public int getTimer() {
		return timerSeconds;
	}

	/**
	 * Below Android O there is no media session, so nothing is set. Duration is the timer length
	 * in milliseconds, or 1 when off, and the notification text goes into the artist field.
	 * updatePlaybackState(1) then sets the position to 1 ms.
	 */
	private void updateMetadata() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		if (mediaSession != null) {
			if (metadataBuilder == null)
				metadataBuilder = new MediaMetadataCompat.Builder();
			metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
									timerState == ImagesActivity.TIMER_STATE_OFF? 1: timerState * 1000);
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.getNotificationText());
			// Uses the current sound's picture as album art, and falls back to the notification
			// icon when decoding gives no bitmap.
			Bitmap art = BitmapFactory.decodeResource(this.getResources(), getPhotoId(soundPosition));
			if (art != null) {
				metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, toSquareBitmap(art));
			} else {
				metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
										  BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_notification));
			}
			updatePlaybackState(1);
			notificationManager.notify(31071973, notificationBuilder.build());
		}
	}

	/**
	 * Draws the source over the notification background colour, then scales the result to
	 * min(width, height) on both sides without cropping, so 400x300 becomes 300x300 and the
	 * picture is squeezed. The source is recycled, so callers must not use it afterwards.
	 */
	private Bitmap toSquareBitmap(Bitmap source) {
		final int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
		Canvas canvas = new Canvas(output);
		canvas.drawColor(ResourcesCompat.getColor(this.getResources(), R.color.background_of_notification, null));
		canvas.drawBitmap(source, 0, 0, null);
		source.recycle();
		Bitmap result = Bitmap.createScaledBitmap(output, size, size,false);
		// createScaledBitmap can return the same object when no scaling is needed, and that one is
		// being returned, so it is recycled only when it differs.
		if (result != output) {
			output.recycle();
		}
		return result;
	}

	/**
	 * Creates a silent channel on Android O and later, builds the notification and enters the
	 * foreground. The media session exists only from Android O, so mediaSession stays null below
	 * it and the other methods check for that.
	 */
	private void initForeground() {
		NotificationChannel channel = null;
		final String NotificationChannelId = "BabySleepSndChannel";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = "MusicService";
			channel = new NotificationChannel(NotificationChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("");
			channel.setSound(null, null);
			channel.enableLights(false);
			channel.enableVibration(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				channel.setAllowBubbles(false);
			}
			channel.setBypassDnd(true);
			notificationManager.createNotificationChannel(channel);
		}
		activityIntent = new Intent(this, ImagesActivity.class);
		activityIntent.putExtra("fromNotifi", true);
		activityIntent.putExtra("mPosition", 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			activityIntent.putExtra(Settings.EXTRA_CHANNEL_ID, NotificationChannelId);
			activityIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		}
		// Cancelling any existing PendingIntent on this request code before creating the new one
		// makes sure the current extras are used instead of older ones.
		PendingIntent cancelingIntent = PendingIntent.getActivity(this, pendingRequestCode,
				activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		cancelingIntent.cancel();
		contentPendingIntent = PendingIntent.getActivity(this, pendingRequestCode,
				activityIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder =
					new NotificationCompat.Builder(this, NotificationChannelId)
							.setContentTitle(getString(R.string.app_name))
							.setContentText(getNotificationText())
							.setTicker("Loading...")
							.setOngoing(true)
							.setContentIntent(contentPendingIntent)
							.setPriority(NotificationCompat.PRIORITY_HIGH);

			notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);

			notificationBuilder.setSmallIcon(R.drawable.icon_notification);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				notificationBuilder
						.setLargeIcon(
								BitmapFactory.decodeResource(
										MusicService.this.getResources(),
										R.mipmap.ic_launcher_adaptive));
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
					notificationBuilder
							.setLargeIcon(
									BitmapFactory.decodeResource(
											MusicService.this.getResources(),
											R.drawable.ic_icon_notification));
				} else {
					notificationBuilder
							.setLargeIcon(
									BitmapFactory.decodeResource(
											MusicService.this.getResources(),
											R.drawable.ic_icon_notification_1));
				}
				mediaSession = new MediaSessionCompat(this, MusicService.class.getSimpleName());
				mediaSession.setMediaButtonReceiver(null);
				// Play and seek keep the default behaviour; pause and stop only set forceStop for
				// the tick loop, and skips call the move methods.
				mediaSession.setCallback(new MediaSessionCompat.Callback() {
					@Override
					public void onPlay() {
						super.onPlay();
					}

					@Override
					public void onCustomAction(String action, Bundle extras) {
						super.onCustomAction(action, extras);
						if (action.equals("action6")) {
							setTimer((timerState == ImagesActivity.TIMER_STATE_15m)?ImagesActivity.TIMER_STATE_OFF:ImagesActivity.TIMER_STATE_15m);
						} else if (action.equals("action5")) {
							setTimer((timerState == ImagesActivity.TIMER_STATE_30m)?ImagesActivity.TIMER_STATE_OFF:ImagesActivity.TIMER_STATE_30m);
						} else if (action.equals("action4")) {
							setTimer((timerState == ImagesActivity.TIMER_STATE_60m)?ImagesActivity.TIMER_STATE_OFF:ImagesActivity.TIMER_STATE_60m);
						}
					}

					@Override
					public void onSeekTo(long position) {
						super.onSeekTo(position);
					}

					@Override
					public void onPause() {
						super.onPause();
						forceStop = true;
					}

					@Override
					public void onStop() {
						super.onStop();
						forceStop = true;
					}

					@Override
					public void onSkipToNext() {
						super.onSkipToNext();
						moveToNextSound();
					}

					@Override
					public void onSkipToPrevious() {
						super.onSkipToPrevious();
						moveToPreviousSound();
					}
				});
				notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setMediaSession(mediaSession.getSessionToken())
						.setShowCancelButton(false)
				);

				notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

			}
		startForeground(31071973, notificationBuilder.build());
	}

	/**
	 * The parameter becomes the playback position, paired with the duration from updateMetadata so
	 * the system can draw the timer progress. At speed 1.0 the system advances it on its own.
	 */
	private void updatePlaybackState(final long updatePeriod) {
		notificationBuilder.setContentText(getNotificationText());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mediaSession != null) {
			PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
			// Skip actions are offered only in the premium variant; otherwise only the timer
			// custom actions are available.
			playbackStateBuilder.setActions(premiumPurchased
											? PlaybackStateCompat.ACTION_SEEK_TO
											| PlaybackStateCompat.ACTION_PLAY_PAUSE
											| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
											| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
											: PlaybackStateCompat.ACTION_SEEK_TO);
			if (premiumPurchased) {
				playbackStateBuilder
						.addCustomAction("action5", "Timer30", (timerState != ImagesActivity.TIMER_STATE_30m) ? R.drawable.button_timer_30_start_notification : R.drawable.button_timer_30_stop_notification)
						.addCustomAction("action4", "Timer60", (timerState != ImagesActivity.TIMER_STATE_60m) ? R.drawable.button_timer_60_start_notification : R.drawable.button_timer_60_stop_notification);
			} else {
				playbackStateBuilder
						.addCustomAction("action5", "Timer30", (timerState != ImagesActivity.TIMER_STATE_30m) ? R.drawable.button_timer_30_start_notification : R.drawable.button_timer_30_stop_notification)
						.addCustomAction("action4", "Timer60", (timerState != ImagesActivity.TIMER_STATE_60m) ? R.drawable.button_timer_60_start_notification : R.drawable.button_timer_60_stop_notification)
						.addCustomAction("action6", "Timer15", (timerState != ImagesActivity.TIMER_STATE_15m) ? R.drawable.button_timer_15_start_notification : R.drawable.button_timer_15_stop_notification);
			}
			// Reports playing only while the session is active and no stop is pending, so a pause
			// by focus or a requested stop shows as paused.
			playbackStateBuilder.setState(mediaSession.isActive() && !forceStop ?
										  PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
										  updatePeriod,
										  1.0f,
										  SystemClock.elapsedRealtime());
			mediaSession.setPlaybackState(playbackStateBuilder.build());
			if (metadataBuilder != null)
				mediaSession.setMetadata(metadataBuilder.build());
		}
		// Up to Android P the text holds the countdown, so the notification is reposted each time
		// the state is updated.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			notificationManager.notify(31071973, notificationBuilder.build());
	}

	/**
	 * Stores the position in the activity intent so tapping the notification opens that sound,
	 * then loads the saved player settings for it. The players are rebuilt when the player count
	 * differs, when the second player's sound is not mPosition, or when any paired sound differs.
	 * Otherwise only the play flags are synced.
	 */
	private void applySettings(int mPosition) {
		soundPosition = mPosition;
		activityIntent.removeExtra("mPosition");
		activityIntent.putExtra("mPosition", soundPosition);
		PendingIntent cancelingIntent = PendingIntent.getActivity(this, pendingRequestCode,
				activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		cancelingIntent.cancel();
		contentPendingIntent = PendingIntent.getActivity(this, pendingRequestCode,
				activityIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.setContentIntent(contentPendingIntent);
		notificationManager.notify(31071973, notificationBuilder.build());
		PlayersGroupSettings newsettings = new PlayersGroupSettings(this);
		newsettings.loadPlayersSettings(soundPosition);
		boolean soundChanged = false;
		for (int i = 0; i < newsettings.size(); i++)
			if (audioPlayers.size()>=newsettings.size() && audioPlayers.get(i).soundPos != newsettings.get(i).soundPos) {
				soundChanged = true;
				break;
			}
		if (audioPlayers.size()!=newsettings.size() || (audioPlayers.size()>1 && audioPlayers.get(1).soundPos!=mPosition) || soundChanged) {
			audioPlayers.release(false);
			// New players start at their saved volume minus what the fade has already removed,
			// clamped at 0, so a reload during the fade does not jump back to full volume.
			float fadeVolumeOffset = (fadeStartSeconds - timerSeconds)*fadeStepVolume;
			for (int i = 0; i < newsettings.size(); i++) {
				int newVolume = (int)(newsettings.getScaledPlayerVolume(i) + fadeVolumeOffset);
				if (newVolume < 0)
					newVolume = 0;
				audioPlayers.add(
						LoopedPlayer.create(getApplicationContext(), newsettings.get(i).soundId, true),
						newVolume, newsettings.get(i).soundPos, newsettings.get(i).play);
			}
		}
		else
			for (int i = 0; i < newsettings.size(); i++)
				if (audioPlayers.get(i).play != (newsettings.get(i).play)) {
					audioPlayers.get(i).play = (newsettings.get(i).play);
					// Once a player has been switched off, stopUnwantedPlayers is called so the
					// sound stops.
					if (!newsettings.get(i).play)
						audioPlayers.stopUnwantedPlayers();
				}
		updateMetadata();
		updatePlaybackState(getRemainingMillis());
	}

	/**
	 * Posts itself again every 1000 ms until onDestroy sets stopped. Because tickCount %= 1 resets
	 * it to 0, every run increments it to 1 and takes both tickCount == 1 branches.
	 */
	private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
			if (stopped)
				return;
			tickCount++;
			if (tickCount == 1) {
				// The fade begins when the countdown reaches the fade duration exactly; setTimer
				// handles timers that start shorter than that.
				if (timerSeconds == fadeDurationSeconds) {
					fadeStepVolume = computeVolumeStep();
					fadeStartSeconds = fadeDurationSeconds;
					audioPlayers.updateVolume(0);
				}
				if (timerSeconds <= fadeDurationSeconds && timerSeconds > 0) {
					audioPlayers.updateVolume(fadeStepVolume);
				}
				// At the last second of an active fade the players stop and forceStop makes this
				// same run stop the service.
				if (timerSeconds <= 1 && fadeStepVolume !=0 ) {
					audioPlayers.stop();
					forceStop = true;
				}
				if (timerSeconds > 0)
					timerSeconds--;
				// When the slideshow reaches its last second it advances; if no move is possible,
				// the pending flag is cleared and the countdown refilled.
				if (slideshowCountdown == 1)
					if(!moveToNextSound()) {
						nextRequested = false;
						slideshowCountdown = slideshowDefault;
					}
				if (slideshowCountdown > 0)
					slideshowCountdown--;
			}
			// The flags are broadcast before they are cleared below, so the app sees each
			// requested move or stop.
			broadcastIntent.putExtra("mPos", soundPosition);
			broadcastIntent.putExtra("timerTxt", timerToString(timerSeconds));
			broadcastIntent.putExtra("slideshowTimerTxt", timerToString(slideshowCountdown));
			broadcastIntent.putExtra("previous", previousRequested);
			broadcastIntent.putExtra("next", nextRequested);
			broadcastIntent.putExtra("forceStop", forceStop);
			broadcastIntent.putExtra("timer", timerSeconds);
			broadcastIntent.setPackage(getPackageName());
			sendBroadcast(broadcastIntent);
			if (tickCount == 1) {
				// A pending move reloads the players for the new position and restarts the
				// slideshow interval; a pending stop removes the notification and ends the
				// service.
				if (!forceStop) {
					if (previousRequested || nextRequested) {
						reinit(soundPosition);
						slideshowCountdown = slideshowDefault;
						nextRequested = false;
						previousRequested = false;
					}
					updatePlaybackState(getRemainingMillis());
				} else {
					stopForeground(true);
					stopSelf();
				}
			}
			tickCount %= 1;
			handler.postDelayed(this, 1000);
		}
    };

	@Override
	public void onCreate() {
		super.onCreate();
		if (ImagesActivity.debug)
			Toast.makeText(getApplicationContext(), "service onCreate()", Toast.LENGTH_LONG).show();
		audioPlayers = new GroupedAudioPlayers(getApplicationContext());
		broadcastIntent = new Intent(BROADCAST_ACTION);
		// Removing first keeps a single tick loop running.
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed(tickRunnable, 1000);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Focus changes arrive in onAudioFocusChange on this object.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		soundFiles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
		notificationManager = NotificationManagerCompat.from(this);
		// runs as a foreground service with a media-style notification
		initForeground();
	}
	
    @Override
    public IBinder onBind(Intent arg0) {
    	if (ImagesActivity.debug)
			Toast.makeText(getApplicationContext(), "service onBind()", Toast.LENGTH_LONG).show();
    	return binder;
    }
    
    @Override
    public void onDestroy() { 
    	super.onDestroy();
		stopped = true;
		handler.removeCallbacks(tickRunnable);
		audioPlayers.release(fadeOutOnClose);
		audioManager.abandonAudioFocus(this);
		if (receiver != null)
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (notificationManager != null) {
			// Up to Android Q every notification of the app is cancelled; later versions cancel
			// only the foreground id.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
				notificationManager.cancelAll();
			else
				notificationManager.cancel(31071973);
			notificationManager = null;
		}
		if (ImagesActivity.debug)
			Toast.makeText(getApplicationContext(), "service onDestroy()", Toast.LENGTH_LONG).show();
		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
		selectedSounds.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
		if(extras != null) {
			premiumPurchased = extras.getBoolean("isPremiumPurchased", false);
		}
		rebuildNotification();
		return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent){
    	if (ImagesActivity.debug)
			Toast.makeText(getApplicationContext(), "service onUnbind()", Toast.LENGTH_LONG).show();
    	// Returning false means onRebind is not called when a client binds again.
    	return false;
    }

	/**
	 * Copies the selection so later changes to the caller's list do not affect it. The first call
	 * builds the players through applySettings. Later calls only resume, and do nothing when the
	 * first player is already playing. While focus is lost to another app, nothing starts.
	 */
	public void start(int mPosition, ArrayList<Integer> sounds, long interruptingTime, int fadeDurationSeconds) {
		selectedSounds.clear();
		selectedSounds.addAll(sounds);
		this.fadeDurationSeconds = fadeDurationSeconds;
		audioPlayers.setInterruptingTime(interruptingTime);
		if (audioPlayers.size() == 0) {
			applySettings(mPosition);
			if (pausedByFocus)
				return;
			if (mediaSession != null)
				mediaSession.setActive(true);
		} else {
			if (audioPlayers.get(0).audioPlayer.isPlaying() || pausedByFocus)
				return;
			if (mediaSession != null)
				mediaSession.setActive(true);
		}
		audioPlayers.start();
	}

	/**
	 * Always reloads settings for the position and starts, unlike start, and is used by the tick
	 * loop after a move.
	 */
	public void reinit(int mPosition) {
		applySettings(mPosition);
		if (pausedByFocus)
			return;
		if (mediaSession != null)
			mediaSession.setActive(true);
		audioPlayers.start();
	}

	/**
	 * Resets the countdown to the full length. A timer shorter than the fade duration never
	 * reaches the equality the tick loop tests, so its fade step is computed here, fading from the
	 * first second.
	 */
	public void setTimer(int seconds) {
		timerSeconds = seconds;
		timerState = seconds;
		if (seconds == ImagesActivity.TIMER_STATE_OFF)
			fadeStepVolume = 0;
		else
			if (seconds < fadeDurationSeconds && audioPlayers != null) {
				fadeStepVolume = computeVolumeStep();
				fadeStartSeconds = timerSeconds;
			}
		updateMetadata();
		rebuildNotification();
	}
	
	/**
	 * Sets the saved volumes directly, without the fade offset used in setVolume and
	 * applySettings.
	 */
	public void restoreDefaultVolumes() {
		PlayersGroupSettings newsettings = new PlayersGroupSettings(this);
    	newsettings.loadPlayersSettings(soundPosition);
		for (int i = 0; i < newsettings.size(); i++)
			audioPlayers.setVolume(i, newsettings.getScaledPlayerVolume(i));
	}

	public void setSlideshowTimer(int seconds) {
		slideshowCountdown = seconds;
		slideshowDefault = seconds;
	}
	
	/**
	 * A zero countdown or interval means the slideshow is off, so it is left as it is.
	 */
	public void resetSlideshowTimer() {
		if (slideshowCountdown == 0 || slideshowDefault == 0)
			return;
		slideshowCountdown = slideshowDefault;
	}

	/**
	 * Makes onDestroy release the players without a fade.
	 */
	public void setFadingOnClose() {
		fadeOutOnClose = false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				pausedByFocus = false;
				if (mediaSession != null)
					mediaSession.setActive(true);
				audioPlayers.start();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A permanent focus loss stops the service only on Android S; on other versions
				// playback goes on.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
					forceStop = true;
					stopForeground(true);
					stopSelf();
				}
				break;
			// Lost focus for a short time, but we have to stop
			// playback. We don't release the media player because playback
			// is likely to resume
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				pausedByFocus = true;
				if (mediaSession != null)
					mediaSession.setActive(false);
				audioPlayers.pause();
				break;
			// A transient loss pauses; pausedByFocus keeps start and reinit from restarting
			// playback until focus returns.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				pausedByFocus = true;
				if (mediaSession != null)
					mediaSession.setActive(false);
				audioPlayers.pause();
				break;

		}
	}

	public class MusicBinder extends Binder {
        MusicService getService() {
            // Return this instance of MusicService so clients can call public methods
            return MusicService.this;
        }
    }
	
}
