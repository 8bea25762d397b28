/*
 * Topic screen with a header image behind an overlaid action bar, built from the intent's banner
 * id, banner name and bitmap file path. initView sizes the image to mSpreadActivityImageHeight and
 * adds an empty list header of the same height, so list rows start below the picture. SpreadZoom
 * receives the list's scroll value: while that value is below the image height it only toggles the
 * gray title strip, and once it goes past, it stretches the image. The gray strip takes the action
 * bar height, which is read only when window focus changes.
 */
package com.obtatec.ringtone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SpreadBaseActivity extends BaseActivity{
    protected ImageView mTitleGray;
    protected ImageView mImage;
    protected SpreadZoom mSpreadZoom;
    protected Bitmap mBitmap;
    protected int mActionBarHeight;
    protected AutoRefreshListView mListView;
    public class SpreadZoom implements AutoRefreshListView.TopicZoom {

        @Override
        public void setZoom(float scrollY) {
            // The gray strip is hidden by default and shown only while scrollY is under the action
            // bar height, which stays 0 until onWindowFocusChanged has run.
            mTitleGray.setAlpha(0.0f);
            if (scrollY < getDefaultSize()) {
                if (scrollY < mActionBarHeight) {
                    mTitleGray.setAlpha(1.0f);
                }
            } else {
                // Example: default size 401, scrollY 802, window width 720 gives a 1440×802 image.
                float current = (scrollY / getDefaultSize()) * mWindowWidth;
                // Width and height both grow with scrollY, so the image keeps the ratio of window
                // width to default size.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        (int) current, (int) scrollY);
                mImage.setLayoutParams(lp);
                mImage.invalidate();
            }
        }

        @Override
        public int getDefaultSize() {
            // One above the image height, so a scrollY equal to the image height still falls in
            // the toggle branch.
            return mSpreadActivityImageHeight + 1;
        }
    }

    protected String mBitmapPath;
    @Override
    public void refreshView() {
        super.refreshView();
        if(isNeedRefresh) {
            mListView.updateFootViewState(false);
        } else {
            isNeedRefresh = true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overlay mode must be requested before the content view is set; it lets the image lie
        // under the action bar.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mBannerId = intent.getStringExtra("bannerId");
        mActionBar.setTitle(intent.getStringExtra("bannerName"));
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.special_topic_action_bar));
        mBitmapPath = intent.getStringExtra("bitmap");
        setContentView(R.layout.bell_spread_activity);
        initView(mBitmapPath);
    }
    protected void initView(String path){
        mTitleGray = (ImageView) findViewById(R.id.action_bar);
        mImage = (ImageView) findViewById(R.id.image_title);
        mListView = (AutoRefreshListView) findViewById(R.id.ring_list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSpreadActivityImageHeight);
        mImage.setLayoutParams(params);
        // If the file cannot be decoded, decodeFile returns null and a bundled cover is shown
        // instead.
        mBitmap = BitmapFactory.decodeFile(path);
        if (mBitmap == null) {
            mImage.setImageResource(R.drawable.default_spread_cover);
        } else {
            mImage.setImageBitmap(mBitmap);
        }
        // A blank spacer with the image's height becomes the list's first row, so rows begin below
        // the picture.
        View view = new View(mContext);
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSpreadActivityImageHeight);
        view.setLayoutParams(headerParams);
        mListView.setHeaderDividersEnabled(false);
        mListView.addHeaderView(view);
        mSpreadZoom = new SpreadZoom();
        mListView.setTopicZoom(mSpreadZoom);
        mListView.setFooterView(createFooterView());
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bar's height is only known after layout, so it is read here, each time focus
        // changes.
        mActionBarHeight = mActionBar.getHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActionBarHeight);
        mTitleGray.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a bitmap decoded from the file is recycled; the fallback resource is left alone.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }
}
