package com.zx.android.api.impl_v3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The code the user reads aloud on video: its characters, each shown for its own duration. It is
 * walked as reset() (before the first), then first() or next(), with seq() the current position.
 */
public class DCAPTCHA {
	public static final int COUNT = 4;
	public static final int FIXED_INTERVAL_MS = 1500;
	private static final int[] FREE_INTERVALS_MS = {1000, 1500, 2000};
	private static final Random random = new Random();

	private String[] codes;
	private int[] durations;
	private int seq = -1;

	private DCAPTCHA(String[] codes, int[] durations) {
		this.codes = codes;
		this.durations = durations;
	}

	/**
	 * COUNT different characters taken at random from SDKImpl.preSetAuthCodeHZSet, each shown 1500 ms
	 * when SDKImpl.use_fixed_authcode_interval, else 1000, 1500 or 2000 ms at random.
	 */
	public static DCAPTCHA create() {
		String set = SDKImpl.preSetAuthCodeHZSet;
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < set.length(); i++) {
			positions.add(i);
		}
		Collections.shuffle(positions, random);
		String[] codes = new String[COUNT];
		int[] durations = new int[COUNT];
		for (int i = 0; i < COUNT; i++) {
			codes[i] = String.valueOf(set.charAt(positions.get(i % positions.size())));
			durations[i] = SDKImpl.use_fixed_authcode_interval ? FIXED_INTERVAL_MS
					: FREE_INTERVALS_MS[random.nextInt(FREE_INTERVALS_MS.length)];
		}
		return new DCAPTCHA(codes, durations);
	}

	public void reset() {
		seq = -1;
	}

	public String first() {
		seq = 0;
		return codes[seq];
	}

	public String next() {
		return codes[++seq];
	}

	public int seq() {
		return seq;
	}

	public int count() {
		return codes.length;
	}

	/** How long the current character is shown, in ms. */
	public int duration() {
		return durations[seq];
	}

	/** duration() in seconds as text, e.g. "1.5". */
	public String duration_str_s() {
		return String.valueOf(duration() / 1000.0);
	}

	public String codes() {
		StringBuilder sb = new StringBuilder();
		for (String c : codes) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** The characters and their durations, e.g. "八马大他:1500,1500,1500,1500". */
	public static String _toString(DCAPTCHA authCode) {
		StringBuilder sb = new StringBuilder(authCode.codes()).append(':');
		for (int i = 0; i < authCode.durations.length; i++) {
			sb.append(i == 0 ? "" : ",").append(authCode.durations[i]);
		}
		return sb.toString();
	}
}
