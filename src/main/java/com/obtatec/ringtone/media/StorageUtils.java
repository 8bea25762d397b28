/*
 * Static helpers that check whether external storage is mounted, list mounted volume paths
 * containing "sdcard", measure free bytes on the external and data directories with StatFs, and
 * pick a directory with more free space than a requested size. getAvailableSdPath builds on the
 * two size methods, and the external size is -1 whenever storage is not mounted. Two private
 * helpers log and return the external and data paths and compare Build.MANUFACTURER against a
 * fixed string.
 */
package com.obtatec.ringtone.media;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;

public class StorageUtils {
	public static final String TAG = "StorageUtils";

	public static boolean sdMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	//return sd path or null if no sd mounted
	public static String[] getSDMountedPaths(Context context) {
		String[] paths = null;
		if (sdMounted()) {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			StorageVolume[] svs = storageManager.getVolumeList();
			if(svs.length == 0) {
	            return paths;
	        }	       
	        // The array is sized for every volume, but only paths containing "sdcard" are stored,
	        // from the front, so with three volumes and one match the last two slots stay null.
	        paths = new String[svs.length];
            int index = 0;
	        for (StorageVolume sv : svs) {
	            String path;
	            if(sv != null){
	            	path = sv.getPath();
	            }else{
	            	// A null volume entry is replaced by the data directory path, which then meets
	            	// the same "sdcard" filter.
	            	path = Environment.getDataDirectory().getPath();
	            }
	            Log.d(TAG, "getSDMountedPaths path is:" + path);
	            if(path.contains("sdcard")){
	            	paths[index] = path;
	            	index++;
	            }
			}
	        // No match gives null, the same result as when nothing is mounted or the volume list
	        // is empty.
	        if(index == 0){
	        	paths = null;
	        }
		}
		return paths;
	}

	/**
	 * External storage is preferred, then internal; both tests are strictly greater, so with size
	 * 5 MB, external free 3 MB and internal free 10 MB the data directory is returned, while too
	 * little space on both gives null. An unmounted external store reports -1, which fails the
	 * first test for any non-negative size.
	 */
	public static String getAvailableSdPath(Context context, long size) {
		long sdSize = getAvailableExternalMemorySize();
		String path = null;

		if (sdSize > size) {
			path = Environment.getExternalStorageDirectory().getPath();
		} else {
			long interSize = getAvailableInternalMemorySize();
			if (interSize > size) {
				path = Environment.getDataDirectory().getPath();
			}
		}
		return path;
	}

	/**get Internal Available memory size */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both block values are held as long before multiplying, so 1,000,000 blocks of 4096 bytes
		// give 4,096,000,000 without int overflow.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**get external memory available */
	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**get External Available memory size */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return -1;
		}
	}

	private static String[] getAndroidMountedPath(Context context) {
	    String externalPath = Environment.getExternalStorageDirectory().getPath();
        String internalPath = Environment.getDataDirectory().getPath();
        Log.i("StorageUtils", "external=" + externalPath);
        Log.i("StorageUtils", "internal=" + internalPath);
        return new String[] {externalPath, internalPath};
	}
	
	private static boolean isGioneePhone() {
	    String str = Build.MANUFACTURER;
	    Log.i("StorageUtils", "str=" +str);
	    return "GiONEE".equals(str);
	}
}
