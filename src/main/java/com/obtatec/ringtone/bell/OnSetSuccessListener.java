/*
 * Callback told the URI and ring type of a ring that was set.
 */
package com.obtatec.ringtone.bell;

import android.net.Uri;

public interface OnSetSuccessListener {
	public void onSetSuccess(Uri uri,int ringType);
}
