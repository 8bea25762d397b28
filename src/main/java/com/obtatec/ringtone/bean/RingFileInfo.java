/*
 * Plain holder for one audio file entry: its name, size, path, URI, duration and selection flags.
 */
package com.obtatec.ringtone.bean;

import android.net.Uri;

public class RingFileInfo {
	public String fileName;
	public long size;
	public String filePath;
	public Uri fileUri;
	public boolean isSdCard;
	public String duration;
	public boolean isSelect;
	public boolean isTitle;
	public int audioLocation;
}
