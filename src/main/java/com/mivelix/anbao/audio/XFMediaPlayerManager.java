/*
 * Plays one sound at a time through a single static MediaPlayer, with a lazily fetched
 * AudioManager used for focus and volume. Each playSound overload first tears down the previous
 * player, then builds or reuses one. It then sets the stream, listener and data source, and calls
 * a synchronous prepare followed by start. The first two overloads play only when audio focus is
 * granted. After that, focus changes pause, resume or stop that same player through
 * afChangeListener, and pause and resume share the isPause flag.
 */
package com.mivelix.anbao.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.mivelix.anbao.base.BaseApplication;

public class XFMediaPlayerManager {

	/**
	 * Passed to AudioManager.setMode when the manager is first fetched.
	 */
	private static int currentMode;
	public static final int MODE_SPEAKER = 0;
	public static final int MODE_HEADSET = 1;
	public static final int MODE_EARPIECE = 2;

	/**
	 * Completion callback that playSound(String, OnCompletionListener) accepts directly.
	 */
	public interface PlayerCallBack extends MediaPlayer.OnCompletionListener {
		void onPlayerBack(MediaPlayer player);

		@Override
		default void onCompletion(MediaPlayer mp) {
			// Forwards the completion event to onPlayerBack, so an implementer writes only that
			// one method.
			onPlayerBack(mp);
		}
	}

	private static MediaPlayer mMediaPlayer;

	private static AudioManager audioManager;

	/**
	 * Fetches the AudioManager once from the application instance. Later calls do nothing, so the
	 * mode and ringer values set here are applied only on that first fetch.
	 */
	private static void initAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(currentMode);
			audioManager.setRingerMode(3);
		}
	}

	/**
	 * Plays a file path or URL on STREAM_MUSIC at maximum music volume and passes completion to
	 * the caller's listener. Nothing plays when focus is refused, and any setup failure is printed
	 * rather than thrown.
	 */
	public static void playSound(final String path, MediaPlayer.OnCompletionListener onCompletionListener) {
		if (mMediaPlayer == null) {
			synchronized (XFMediaPlayerManager.class) {
				if (mMediaPlayer == null) {
					mMediaPlayer = new MediaPlayer();
					initAudioManager();
				}
			}
			// Returning false leaves the error unhandled, so MediaPlayer then calls the completion
			// listener as well. The reset returns the player to its idle state.
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mMediaPlayer.reset();
					return false;
				}
			});
		} else {
			if (audioManager == null) {
				initAudioManager();
			}
			// Releasing here means isPlaying below fails on the released player. Either catch then
			// puts a new MediaPlayer in the shared field.
			mMediaPlayer.release();
		}
		boolean isPlay = false;
		try {
			isPlay = mMediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		} catch (Exception e) {
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		}
		// A player still playing is stopped and replaced, so the new sound never overlaps the old
		// one.
		if (isPlay) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		}

		try {
			// Focus is requested as a transient, duck-allowing gain on the music stream before any
			// setup. On refusal the player is left unprepared.
			if (requestFocus()) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				mMediaPlayer.setOnCompletionListener(onCompletionListener);
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Plays a URI string on the system stream at full system volume, resolving it through the
	 * given Context. On completion it abandons focus and resets the player instead of calling
	 * back.
	 */
	public static void playSound(Context context, String url) {
		if (mMediaPlayer == null) {
			synchronized (XFMediaPlayerManager.class) {
				if (mMediaPlayer == null) {
					mMediaPlayer = new MediaPlayer();
					initAudioManager();
				}
			}
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mMediaPlayer.reset();
					return false;
				}
			});
		} else {
			// The player may come from the overload that makes no AudioManager.
			if (audioManager == null) {
				initAudioManager();
			}
			mMediaPlayer.release();
		}
		boolean isPlay = false;
		try {
			isPlay = mMediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		} catch (Exception e) {
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		}
		if (isPlay) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		}
		try {
			if (requestFocus()) {
				// Volume is set through the caller's Context rather than the cached audioManager,
				// on STREAM_SYSTEM to match the player's stream type.
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_SYSTEM, am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Focus is released first, and the reset returns the shared player to idle
						// for the next playSound.
						abandonAudioFocus();
						mMediaPlayer.reset();
					}
				});
				Uri currentUri = Uri.parse(url);
				mMediaPlayer.setDataSource(context, currentUri);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives up the focus taken by requestFocus. With no AudioManager nothing is done, and any
	 * exception is swallowed.
	 */
	public static void abandonAudioFocus() {
		try {
			if (audioManager != null) {
				audioManager.abandonAudioFocus(afChangeListener);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shared by requestFocus and the abandon calls so the system matches the same listener.
	 * Transient loss pauses, regained focus resumes a paused player, and permanent loss drops
	 * focus and stops playback.
	 */
	static AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				pause();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				resume();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				audioManager.abandonAudioFocus(afChangeListener);
				stop();
			}
		}
	};

	/**
	 * With no AudioManager the code stays 0, which is not AUDIOFOCUS_REQUEST_GRANTED, so the
	 * result is false. Any other non-granted result is also false.
	 */
	public static boolean requestFocus() {
		int requestCode = 0;
		if (audioManager != null) {
			requestCode = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		if (requestCode == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return true;
		}
		return false;
	}

	/**
	 * Stops without releasing, so the player must be prepared again before it can start.
	 */
	public static void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * Plays without touching focus or volume and without fetching the AudioManager, so
	 * afChangeListener does not govern this playback. The error listener is attached only when the
	 * shared player was null on entry.
	 */
	public static void playSound(String path, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener) {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(onErrorListener);
		} else {
			mMediaPlayer.release();
		}
		boolean isPlay = false;
		try {
			isPlay = mMediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		} catch (Exception e) {
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		}
		if (isPlay) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		}

		try {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnCompletionListener(onCompletionListener);
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set only by pause after it really paused a playing player, and cleared by resume.
	 */
	static private boolean isPause = false;

	public static void pause() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				isPause = true;
			}
		}
	}

	/**
	 * Does nothing unless pause set isPause, so a player that was stopped or never started is not
	 * restarted here.
	 */
	public static void resume() {
		if (mMediaPlayer != null) {
			if (isPause) {
				mMediaPlayer.start();
				isPause = false;
			}
		}
	}

	/**
	 * Frees the player and clears the field, so the next playSound builds a new one.
	 */
	public static void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public static MediaPlayer getMediaPlayer() {
		if (mMediaPlayer != null) {
			return mMediaPlayer;
		}
		return null;
	}

	/**
	 * Swaps in a new, unconfigured MediaPlayer only when one exists; with a null field it does
	 * nothing.
	 */
	public static void setMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
		}
	}

	
}
