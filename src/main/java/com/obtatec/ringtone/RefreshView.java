/*
 * Callback contract for objects that can redraw their own view on request.
 */
package com.obtatec.ringtone;

public interface RefreshView {
	public void refreshView();
}
