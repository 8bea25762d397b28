/*
 * Base for list adapters that load content in segments: AutoRefreshListView calls loadNextSegment
 * at the end of the list, checks the loading and more-content flags first, and reports visible
 * positions through notifyAdapterPos.
 */
package com.obtatec.ringtone;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class AutoRefreshAdapter extends BaseAdapter {

	/**
	 * 当前可见的第一项和最后一项的位置，由ListView滚动时更新
	 */
	protected int mFirstViewPos = 0; 
	protected int mLastViewPos = 0;
	
	public interface RefreshListViewFoot {
		public abstract void notifyChange();
	}

	public abstract void append(List<?> list);

	public abstract void loadNextSegment();

	public abstract boolean isLoadingMore();

	public abstract boolean moreContentToLoad();

	public abstract boolean autoLoadEnabled();

	public void notifyAdapterPos(int firstPos, int lastPos){
		mFirstViewPos = firstPos;
		mLastViewPos = lastPos;
	}

}
