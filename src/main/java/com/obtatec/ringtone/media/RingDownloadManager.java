/*
 * Tracks ringtone downloads in two maps keyed by ring id: one holds files already on storage, the
 * other holds transfers in progress. getDownloadedRings rebuilds the first map by scanning each
 * storage root's ringtone folder. startDownloadRing checks the network, storage and free space,
 * then binds the ring to a stored task or creates a new one. Each task writes to a .part file and,
 * on success, renames it to .mp3, adds it to the cache and asks the media scanner to index it.
 * Finished, cancelled and failed tasks leave the active map; a network failure instead waits five
 * seconds and retries if the network is back.
 */
package com.obtatec.ringtone.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.RingInfo;
import com.obtatec.ringtone.communication.Constant;
import com.obtatec.ringtone.communication.ITransferListener;
import com.obtatec.ringtone.communication.OnlineManager;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RingDownloadManager {
	public static final String MP3_EXT = "mp3";
	public static final String RINGTONE_PATH = "/ringtone/download/";
	
	private static final int MAX_DOWNLOADING_TASK_SIZE = 8;// Max download task count
	
	/**
	 * Download states returned by getDownloadStatus; a task also keeps one of these in its own
	 * status field.
	 */
	public static final int DOWNLOAD = 0;		// 未下载
	public static final int PREPARING = 1;		// 准备下载
	public static final int DOWNLOADING = 2;	// 正在下载
	public static final int DOWNLOADED = 3;		// 已下载
	
	private String TAG = "DownloadManager";
	
	// 已经下载的铃声列表
	private HashMap<String, RingInfo> mDownedRingsCache = new HashMap<String, RingInfo>();
	
	/**
	 * Active tasks by ring id. A PREPARING placeholder from prepareDownload is filled in later by
	 * startDownloadRing through bindInfo.
	 */
	private HashMap<String, DownloadTask> mDownloadings = new HashMap<String, DownloadTask>();
	
	// 静态内部类实现
    private static class HolderManager {
    	private static final RingDownloadManager manager = new RingDownloadManager();
    }
    
    private RingDownloadManager(){
    }
    
    public static RingDownloadManager getInstance() {
        return HolderManager.manager;
    }
    
    public void kuyinDownloadComplete(String ringid, RingInfo ringinfo){
    	if(mDownedRingsCache != null){
    		// Adds a ring that finished elsewhere, so getDownloadStatus reports DOWNLOADED for it.
    		mDownedRingsCache.put(ringid, ringinfo);
    	}
    }
    
    /**
     * 所有已下载的铃声，方便外界查询
     * @param context
     */
    public HashMap getDownloadedRings(Context context) {
    	Log.d(TAG, "getDownloadedRings begin "+ Build.MODEL);
    	String[] sdRootPaths = null;
    	// On this one model, only a single root is scanned: the one getAvailableSdPath gives for a
    	// zero-byte need. On other models, every mounted path is scanned.
    	if(Build.MODEL.equals("F301")){
    		Log.d(TAG, "getDownloadedRings device 7301");
			sdRootPaths = new String[] { StorageUtils.getAvailableSdPath(context, 0L) };
    	} else {
    		 sdRootPaths = StorageUtils.getSDMountedPaths(context);
    	}
    	
        // Cleared first, so rings whose files were removed drop out. The same map object is
        // returned, so callers see later changes to it.
        mDownedRingsCache.clear();
        if(sdRootPaths == null)
        {
        	return mDownedRingsCache;
        }
        String ringPath = "";
        for(String pathItem:sdRootPaths)
        {
        	Log.i(TAG, "getDownloadedRings path=" + pathItem);
        	ringPath = pathItem + RINGTONE_PATH;
        	addRingsFromSd(context, ringPath);
        }
        Log.d(TAG, "getDownloadedRings end");
		return mDownedRingsCache;
	}

	private void addRingsFromSd(Context context, String ringPath) {
		RingInfo ringInfo = null;
		
		// Expects the layout root/ringtone/download/ringId/fileName, with one folder per ring.
		File file = new File(ringPath);
		if (file.exists()) {
			//扫描子目录
			File[] listFiles = file.listFiles();
			// listFiles gives null when the folder cannot be read.
			if(listFiles == null || listFiles.length == 0)
			{
				return;
			}
			for(File item:listFiles)
			{
				// Only subfolders count, and each folder's name is taken as the ring id.
				if(item.isDirectory())//数据各个铃声单独目录来记录
				{
					String ringId = item.getName();
					File[] subFiles = item.listFiles();
					if(subFiles == null)
					{
						continue;
					}
					for(File subItem:subFiles)
					{
						String name = subItem.getName();// 文件名，带后缀
						
						// Skips unfinished downloads, which keep the .part suffix until renamed.
						if(name.endsWith(".part"))
						{
							continue;
						}
						
						// The name keeps everything before the last dot, so "my.song.mp3" gives
						// "my.song"; files without a dot are skipped.
						if (name.lastIndexOf(".") != -1) {
							name = name.substring(0, name.lastIndexOf("."));
						} else {
							continue;
						}
						ringInfo = new RingInfo();
						ringInfo.mId = ringId;
						ringInfo.mName = name;
						ringInfo.mSavePath = subItem.getAbsolutePath();
						// Several files in one folder map to the same id, so the last one listed
						// wins.
						mDownedRingsCache.put(ringId, ringInfo);
						Log.d(TAG, "ring file absolute path " + ringInfo.mSavePath);
					}
				}
			}
		}
	}

	public void prepareDownload(Context context, String ringId) {
		if (context == null) {
			Log.e(TAG, "prepareDownload, invalid params");
			return;
		}
		
		// Stores a PREPARING placeholder, so status queries show the ring as preparing before its
		// details arrive; an existing task for the id is replaced.
		addDownTask(context, ringId);
	}

	/**
	 * 开始下载指定铃声，网络不可用、SD卡不可用或空间不够时移除对应的下载任务
	 *
	 * @param context
	 * @param ringInfo
	 */
	public void startDownloadRing(Context context, RingInfo ringInfo) {
		if(context == null || ringInfo == null) {
			Log.e(TAG, "startDownloadRing, invalid params");
			// Each early exit also drops any placeholder task, so the status falls back to the
			// cache.
			if (ringInfo != null) {
				removeDownTask(ringInfo);
			}
			return;
		}
		
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
			removeDownTask(ringInfo);
			return;
	    }
		
		if (!StorageUtils.sdMounted()) {
			removeDownTask(ringInfo);
			return;
		}

		// SD卡可用空间大小判断
		String sdPath = StorageUtils.getAvailableSdPath(context, Long.parseLong(ringInfo.mSize));
		Log.d(TAG, "startDownloadRing, valid sd path = " + sdPath);
		if (sdPath == null) {
			Toast.makeText(context, R.string.memory_no_space, Toast.LENGTH_SHORT).show();
			removeDownTask(ringInfo);
			return;
		}
		
		// A stored task, such as a placeholder or a task retrying after a network failure, is
		// rebound, which starts a fresh request.
		if(mDownloadings.containsKey(ringInfo.mId))
		{
			DownloadTask task = mDownloadings.get(ringInfo.mId);
			task.bindInfo(ringInfo, sdPath);
		}
		else
		{
			addDownTask(context, ringInfo, sdPath);
		}
	}
	
	private void removeDownTask(RingInfo ringInfo) {
		removeDownTask(ringInfo.mId);
	}
	
	public void removeDownTask(String ringId)
	{
		mDownloadings.remove(ringId);
	}
	
	public void addDownTask(Context context, String ringId)
	{
		DownloadTask task = new DownloadTask(context);
		mDownloadings.put(ringId, task);
	}
	
	public void addDownTask(Context context, RingInfo ringInfo, String sdPath)
	{
		Log.d(TAG, "ringId = " + ringInfo.mId + ", url = " + ringInfo.mUrl);
		DownloadTask task = new DownloadTask(context, ringInfo, sdPath);
		mDownloadings.put(ringInfo.mId, task);		
	}
	
	public int getDownloadStatus(String ringId)
	{
		int downloadStatus;
		// An active task's status comes first; otherwise the cache decides between DOWNLOADED and
		// DOWNLOAD. Unlike isDownloaded, this does not check that the file exists.
		if(mDownloadings.containsKey(ringId))
		{
			DownloadTask task = mDownloadings.get(ringId);
			downloadStatus = task.getDownloadStatus();
		}
		else
		{
			// 根据内存缓存列表判断是否已经下载
			if (mDownedRingsCache.containsKey(ringId)) {
				downloadStatus = RingDownloadManager.DOWNLOADED;
			} else {
				downloadStatus = RingDownloadManager.DOWNLOAD;
			}
		}
		return downloadStatus;
	}
	
	public boolean isDownloaded(String ringId) {
		boolean result = false;
		// Needs both a cache entry and an existing file at its saved path.
		if (mDownedRingsCache.containsKey(ringId)) {
			String path = mDownedRingsCache.get(ringId).mSavePath;
			File file = new File(path);
			if (file.exists()) {
				result = true;
			}
		}
		return result;
	}
	
	public RingInfo getDownloadRingInfo(String ringId)
	{
		return mDownedRingsCache.get(ringId);
	}
	
	public int getDownloadProgress(String ringId)
	{
		int progress;
		// Returns 0 for any ring without an active task, finished ones included.
		if(!mDownloadings.containsKey(ringId))
		{
			progress = 0;
		}
		else
		{
			DownloadTask task = mDownloadings.get(ringId);
			progress = task.getDownloadProgress();
		}
		return progress;
	}

	/**
	 * One transfer for one ring. It receives OnlineManager callbacks and updates its own status
	 * and progress and the manager's two maps.
	 */
	private class DownloadTask implements ITransferListener{
		private int mTaskId;
		private int mDownloadStatus = -1;
		private RingInfo mRingInfo;
		private Context mContext;
		private OnlineManager mOnlineMgr;
		private String mSdPath;
		private int mProgress;
		
		public DownloadTask(Context context) {
			mContext = context;
			mDownloadStatus = PREPARING;
		}
		
		public DownloadTask(Context context, RingInfo ringInfo,
				String sdPath) {
			mContext = context;
			bindInfo(ringInfo, sdPath);
		}
		
		public void bindInfo(RingInfo ringInfo,String sdPath){
			mRingInfo = ringInfo;
			// For example, sdPath "/sdcard" and id "123" give "/sdcard/ringtone/download/123/".
			mSdPath = sdPath + RINGTONE_PATH + ringInfo.mId + File.separator;
			// Each bind builds a new FIFO OnlineManager and keeps only the newest request id.
			mOnlineMgr = new OnlineManager(Constant.FIFO);
			mOnlineMgr.setTransferListener(this);
			
			// 确认本地保存目录是否存在
	        File directory = new File(mSdPath);
	        if (!directory.exists()) {
	        	directory.mkdirs();
	        }
	        
	        // The .part suffix marks an unfinished file, which the storage scan skips.
	        String filePath = mSdPath + mRingInfo.mName + ".part";
	        mDownloadStatus = DOWNLOADING;
			// mSize is parsed as the expected length; the returned id filters progress updates.
			mTaskId = mOnlineMgr.requestData(mRingInfo.mUrl, null, null, filePath,
					Long.parseLong(mRingInfo.mSize));
		}

		public int getDownloadStatus(){
			return mDownloadStatus;
		}

		public int getDownloadProgress(){
			return mProgress;
		}
		
		/**
		 * 下载成功后重命名文件
		 * @param file
		 */
		private boolean renameFile(File file, String name) {
			Log.d(TAG, "DownloadTask, rename path = " + name);
			// renameTo leaves this File object unchanged, so the path logged below is still the
			// .part path.
			boolean bSuccess = file.renameTo(new File(name));
			Log.d(TAG, "rename success ? " + bSuccess);
			Log.d(TAG, "renamed file absolute path = " + file.getAbsolutePath());
			return bSuccess;
		}

		@Override
		public void onReceive(int taskId, byte[] bytes) {
			// A byte-array result saves nothing; the task only leaves the active map.
			mDownloadings.remove(mRingInfo.mId);
		}

		@Override
		public void onReceive(int taskId, File file) {
			// The final name keeps the same folder and ring name, with the mp3 extension.
			String fileAbsolutePath = mSdPath + mRingInfo.mName + "." + MP3_EXT;
			if(renameFile(file, fileAbsolutePath))
			{
				Log.d(TAG, "file absolute path = " + fileAbsolutePath);
				// The cache entry holds only the id, name and new path.
				RingInfo ringInfo = new RingInfo();
				ringInfo.mId = mRingInfo.mId;
				ringInfo.mName = mRingInfo.mName;
				ringInfo.mSavePath = fileAbsolutePath;
				mDownedRingsCache.put(mRingInfo.mId, ringInfo);
				
				// Both the scan broadcast and MediaScannerConnection ask the media scanner to
				// index the new file.
				Intent intentMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intentMedia.setData(Uri.fromFile(new File(fileAbsolutePath)));
				mContext.sendBroadcast(intentMedia);
				
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MP3_EXT);
        		MediaScannerConnection.scanFile(mContext,new String[] { fileAbsolutePath }, new String[] { mimeType }, new MediaScannerConnection.OnScanCompletedListener() {
					
					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
			}
			else
			{
				Toast.makeText(mContext, R.string.bell_setting_download_fail, Toast.LENGTH_SHORT).show();
				mDownloadStatus = DOWNLOAD;
			}
			// Removed on both branches, so later status queries go to the cache.
			mDownloadings.remove(mRingInfo.mId);
		}

		@Override
		public void onTaskFailed(int taskId, int errorReason) {
			Log.d(TAG, "onTaskFailed " + errorReason);
			
			// The task stays in the active map during the five-second wait. A retry goes through
			// startDownloadRing, which rebinds this same task.
			if (errorReason == Constant.NETWORK_EXCEPTION) {
					// The Handler uses the Looper of the thread that delivers this callback.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (NetworkUtils.isNetworkAvailable(mContext)) {
								Log.i(TAG, "WIFI和数据业务切换后等待两秒，如果网络重新链接上，重新下载一次");
								startDownloadRing(mContext, mRingInfo);
							} else {
								Toast.makeText(mContext, R.string.unicom_net_exception_or_ring_not_found, Toast.LENGTH_SHORT).show();
								mDownloadings.remove(mRingInfo.mId);
								mDownloadStatus = RingDownloadManager.DOWNLOAD;
							}
						}
					}, 5000L);
				} else {
					Toast.makeText(mContext, R.string.bell_setting_download_fail, Toast.LENGTH_SHORT).show();
					mDownloadings.remove(mRingInfo.mId);
					mDownloadStatus = DOWNLOAD;
					// Recorded as a statistics event with the ring id; the other fields are fixed
					// strings.
					Map<String, Object> eventMap = new HashMap<String, Object>();
					eventMap.put("error", "null");
					eventMap.put("songid", mRingInfo.mId);
					eventMap.put("source", "null");
					eventMap.put("link", "null");
					YoujuStatisticsUtils.onEvent(mContext, "RingDownloadFail", null, eventMap);
				}
		}

		@Override
		public void onTaskCanceled(int taskId) {
			// The task leaves the active map, but its own status is left as it was.
			mDownloadings.remove(mRingInfo.mId);
			Toast.makeText(mContext,R.string.bell_setting_download_fail, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProgressUpdate(int taskId, int progress) {
			// Progress for any other request id, such as one replaced by a rebind, is ignored.
			if(mTaskId == taskId){
				mProgress = progress;
			}
		}
	}
}
