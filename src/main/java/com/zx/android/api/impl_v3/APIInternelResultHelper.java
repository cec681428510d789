package com.zx.android.api.impl_v3;

import com.zx.android.api.APIInternelResult;
import com.zx.android.api.data.MemberDetail;

/**
 * The results the screens hand back: 0 success (data: the member detail's JSON text), 1 canceled
 * by the user, -1 an internal error with its message.
 */
public class APIInternelResultHelper {
	public static final int CODE_SUCCESSED = 0;
	public static final int CODE_CANCELED = 1;
	public static final int CODE_INTERNEL_ERROR = -1;

	public static final APIInternelResult canceled = new APIInternelResult(CODE_CANCELED, "canceled", null);

	public static APIInternelResult internel_error(String message) {
		return new APIInternelResult(CODE_INTERNEL_ERROR, message, null);
	}

	public static APIInternelResult successed(MemberDetail md) {
		return new APIInternelResult(CODE_SUCCESSED, "", md.toJSONText());
	}
}
