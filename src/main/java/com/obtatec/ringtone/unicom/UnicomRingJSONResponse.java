/*
 * Carries one ordered-list reply: result code, message, total count and rings.
 */
package com.obtatec.ringtone.unicom;

import java.util.List;

public class UnicomRingJSONResponse {
	public String mResultCode;
	public String mResultMsg;
	public String mTotalCount;
	public List mRingList;
}
