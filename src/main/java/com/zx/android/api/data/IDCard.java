package com.zx.android.api.data;

import java.io.Serializable;

/**
 * What is read off an ID card; only the front side's name and number are used.
 */
public class IDCard implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class FRONT implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public String number;
	}

	public FRONT front;
}
