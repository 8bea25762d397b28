/*
 * Plain holder of a hot-words reply: result code, message, total count and word list.
 */
package com.obtatec.ringtone.bean;

import java.util.ArrayList;

public class HotwordsResponse {
	public String mResCode;
	public String mResMsg;
	public String mTotalCount;
	public ArrayList<String> mHotWords;
}
