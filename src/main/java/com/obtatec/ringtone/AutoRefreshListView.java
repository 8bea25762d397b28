/*
 * Makes a list view its own scroll listener so it loads the next segment of a bound
 * AutoRefreshAdapter when scrolling stops at the list's end. A footer shows a loading indicator or
 * a reload message, chosen by updateFootViewState, which tags the reload text for clicks. Each
 * scroll also passes the visible range to the adapter and drives a TopicZoom and an IHeadScroll
 * when set.
 */
package com.obtatec.ringtone;

import amigoui.widget.AmigoListView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obtatec.ringtone.utils.NetworkUtils;

public class AutoRefreshListView extends AmigoListView implements AbsListView.OnScrollListener {
	private static final String TAG = "AutoRefreshListView";
	protected int mLastItem;
	protected AutoRefreshAdapter mContentAdapter;
	protected View mFootView;
	protected int mDefaultHeight = LayoutParams.WRAP_CONTENT;
	private View mLoading;
	private TextView mReload;
    protected LayoutInflater mInflater;
    private Context mContext;
    
    private IHeadScroll mIHeadScroll;
    private TopicZoom mTopicZoom;

    public AutoRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        super.setOnScrollListener(this);
    }

    /**
     * Must run before updateFootViewState or any reload click, which use mFootView, mLoading and
     * mReload; the footer starts hidden.
     */
    public void setFooterView(View foot) {
        mFootView = foot;
		
		mLoading = mFootView.findViewById(R.id.loading_layout);
		mReload = (TextView) mFootView.findViewById(R.id.click2reload);
		mReload.setOnClickListener(mReloadClickListener);
		addFooterView(mFootView);
		mFootView.setVisibility(View.GONE);
    }

    public void bindContentAdapter(AutoRefreshAdapter adapter) {
        mContentAdapter = adapter;
    }

    // from OnScrollListener
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d(TAG, "onScrollStateChanged mLastItem = " + mLastItem + ", count = " + mContentAdapter.getCount());
		
		// Without network the footer shows the reload text with the no-network message, since
		// updateFootViewState(false) always takes its visible branch.
		if(!NetworkUtils.isNetworkAvailable(mContext)){
			 updateFootViewState(false);
		} else if (mLastItem >= mContentAdapter.getCount()
				 && scrollState == SCROLL_STATE_IDLE
				 && !mContentAdapter.isLoadingMore()
				 && mContentAdapter.moreContentToLoad()) {
			// mLastItem counts the footer row: with no header and 20 items the footer is index 20,
			// so the load starts once it is in view and the list is idle.
			mContentAdapter.loadNextSegment(); // automatically load next
		}
    }

    // from OnScrollListener
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index of the last visible row, e.g. first 5 with 4 visible gives 8.
        mLastItem = firstVisibleItem + visibleItemCount - 1;
        
        if (mTopicZoom != null && view.getChildAt(1) != null) {
        	float y = view.getChildAt(1).getY() ;
        	if (firstVisibleItem == 0) {
            	mTopicZoom.setZoom(y);
            } else {
            	mTopicZoom.setZoom(0);
            }
        }
       
        //通知Adapter当前可见项的位置
        if(mContentAdapter != null ) {
        	mContentAdapter.notifyAdapterPos(firstVisibleItem,mLastItem);
        }
        
        if (mIHeadScroll != null) {
        	// Off the first row the offset is the full header offset; otherwise it is how far the
        	// first row moved up, capped: y -30 with offset 50 gives 30, y -80 gives 50.
        	if (firstVisibleItem != 0) {
        		mIHeadScroll.setYOffset(mIHeadScroll.getHeaderOffset());
        	} else {
        		if (view.getChildAt(0) != null) {
        			mIHeadScroll.setYOffset(Math.min(mIHeadScroll.getHeaderOffset(), -view.getChildAt(0).getY()));
        		}
        	}
        }
       
    }
    
	private OnClickListener mReloadClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Boolean tag = (Boolean)mReload.getTag();
			// The tag is set by updateFootViewState; a false tag means the reload text was shown,
			// and only then, with network, does a click load.
			if (!tag && NetworkUtils.isNetworkAvailable(mContext)) {
				mContentAdapter.loadNextSegment();
			}
		}
	};
	
	public AutoRefreshAdapter getContentAdapter() {
		return mContentAdapter;
	}
	

	public void updateFootViewState(boolean flag) {
		mReload.setTag(Boolean.valueOf(flag));
		// The condition reduces to flag && !isLoadingMore(): flag true with no load running hides
		// the footer, flag true during a load shows the spinner, and flag false shows the reload
		// text.
		if (!mContentAdapter.isLoadingMore() && (mContentAdapter.isLoadingMore() || flag)) {
			if(mFootView.getLayoutParams() != null) {
				mFootView.getLayoutParams().height = 1;
			}
			mFootView.setVisibility(View.GONE);
			mContentAdapter.notifyDataSetChanged();
		} else {
			mFootView.setVisibility(View.VISIBLE);
			if (mFootView.getLayoutParams() != null) {
				mFootView.getLayoutParams().height = mDefaultHeight;
			}
			if (!flag) {
				mLoading.setVisibility(View.GONE);
				mReload.setVisibility(View.VISIBLE);
				if (NetworkUtils.isNetworkAvailable(mContext)) {
					mReload.setText(R.string.click_to_reload);
				} else {
					mReload.setText(R.string.no_network);
				}
			} else {
				mLoading.setVisibility(View.VISIBLE);
				mReload.setVisibility(View.GONE);
			}
		}
	}
	
	public interface IHeadScroll {
		int getHeaderOffset();
		void setYOffset(float offset);
	}
    
	public void setIHeadScroll(IHeadScroll in) {
		mIHeadScroll = in;
	}
    
	public interface TopicZoom {
		void setZoom(float y);
		int getDefaultSize();
	}
	
	public void setTopicZoom(TopicZoom in) {
		mTopicZoom = in;
	}
}
