package com.zx.android.api.impl_v3;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the screens' R.raw prompts through MediaPlayer, one at a time: a new sound stops the one
 * playing.
 */
public class SoundPlayer {
	private Context context;
	private MediaPlayer mediaPlayer;
	private Handler handler = new Handler(Looper.getMainLooper());

	public SoundPlayer(Context context) {
		this.context = context;
	}

	/**
	 * Plays the sound at once. onDone runs when it has played to its end, or right away when it
	 * cannot be played, so nothing waits on a sound that never ends. A sound stopped by a later
	 * one or by destroyMediaPlayer never runs its onDone.
	 */
	public synchronized void play(int rawId, final Runnable onDone) {
		destroyMediaPlayer();
		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
			mp.prepare();
		} catch (Exception e) {
			mp.release();
			if (onDone != null) {
				onDone.run();
			}
			return;
		}
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				synchronized (SoundPlayer.this) {
					if (mediaPlayer == mp) {
						destroyMediaPlayer();
					}
				}
				if (onDone != null) {
					onDone.run();
				}
			}
		});
		mediaPlayer = mp;
		mp.start();
	}

	public void play_bg(int rawId) {
		play_bg(rawId, null);
	}

	/**
	 * Like play, but the caller does not wait: the sound starts on the UI thread, so this may be
	 * called from a frame worker.
	 */
	public void play_bg(final int rawId, final Runnable onDone) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				play(rawId, onDone);
			}
		});
	}

	/** Stops and frees the sound playing, if any. */
	public synchronized void destroyMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
