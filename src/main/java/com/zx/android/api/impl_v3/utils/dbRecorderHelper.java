package com.zx.android.api.impl_v3.utils;

import android.media.MediaRecorder;

public class dbRecorderHelper {
	/**
	 * The loudness since the last call, in dB over an amplitude of 1: 20 * log10(amplitude), so
	 * 32767 gives about 90. Silence (amplitude 0 or 1) gives 0.
	 */
	public static double getDB(MediaRecorder mediaRecorder) {
		int amplitude = mediaRecorder.getMaxAmplitude();
		return amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
	}
}
