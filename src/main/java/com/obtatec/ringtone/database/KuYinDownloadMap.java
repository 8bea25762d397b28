/*
 * Process-wide in-memory map from ring id to RingInfo, with one optional listener that is told
 * about each put. getInstance creates the single instance lazily under the class lock.
 */
package com.obtatec.ringtone.database;

import com.obtatec.ringtone.cmcc.RingInfo;

import java.util.HashMap;

public class KuYinDownloadMap {

	public static interface OnDownloadMapChangeListener {
		public void onChange(String ringid,RingInfo info);
	};

	private HashMap<String, RingInfo> downloadMap;
	private OnDownloadMapChangeListener mListener;

	private static KuYinDownloadMap mMap;

	private KuYinDownloadMap() {
		downloadMap = new HashMap<String, RingInfo>();
	}

	public static synchronized KuYinDownloadMap getInstance() {
		if (mMap == null) {
			mMap = new KuYinDownloadMap();
		}
		return mMap;
	}

	public void registerListener(OnDownloadMapChangeListener listener) {
		// Replaces any earlier listener; passing null stops notifications.
		mListener = listener;
	}

	public void put(String ringid, RingInfo info) {
		// The listener runs on the caller's thread, after the map already holds the new entry.
		downloadMap.put(ringid, info);
		if (mListener != null) {
			mListener.onChange(ringid, info);
		}
	}

	public RingInfo get(String ringid) {
		return downloadMap.get(ringid);
	}

}
