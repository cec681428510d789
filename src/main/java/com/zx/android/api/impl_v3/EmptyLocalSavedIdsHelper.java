package com.zx.android.api.impl_v3;

/**
 * The ids helper of a run that uploads nothing: it remembers nothing and finds nothing.
 */
public class EmptyLocalSavedIdsHelper extends LocalSavedIdsHelper {
	@Override
	public ID get(int slot) {
		return null;
	}

	@Override
	protected void save(int slot, String id) {
	}
}
