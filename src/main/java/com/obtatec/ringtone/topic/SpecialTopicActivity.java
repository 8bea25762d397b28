/*
 * Shows the banners handed over in the launching intent as a vertical list of tappable images, and
 * answers a tap by opening a spread screen or a web page. onCreate sets up the action bar, derives
 * the image height from the screen width and then calls parseIntent, which turns each banner's
 * string array into one item through initTopicItem. Each image carries a SpreadBannerInfo tag that
 * mTopicClickListener reads back on tap. When launched with "frompicker", a ringtone URI returned
 * from the spread screen is kept and handed back as this screen's result on back.
 */
package com.obtatec.ringtone.topic;

import amigoui.app.AmigoActionBar;
import amigoui.app.AmigoActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.ringtone.CmccSpreadActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.bean.SpreadBannerInfo;
import com.obtatec.ringtone.unicom.UnicomSpreadActivity;

public class SpecialTopicActivity extends AmigoActivity {
    /**
     * Action type "1" opens the banner's URL with ACTION_VIEW; "0" opens an in-app spread screen
     * chosen by mType.
     */
    public static final String SPREAD_ACTION_TYPE_NET = "1";
    public static final String SPREAD_ACTION_TYPE_APP = "0";
    public static final String TAG = "SpecialTopicActivityTag";
    /**
     * Positions inside each banner's string array; initTopicItem reads all five, so each array
     * needs at least five entries.
     */
    private static final int INDEX_BANNER_ID = 0;
    private static final int INDEX_IMAGE_PATH = 1;
    private static final int INDEX_BANNER_NAME = 2;
    private static final int INDEX_ACTION_TYPE = 3;
    private static final int INDEX_ACTION_URL = 4;
    private LayoutInflater mInflater;
    private LinearLayout mTopicLayout;
    private Context mContext;
    /**
     * Read from the "type" extra; "cmcc" and "unicom" select the spread screen opened for app-type
     * banners.
     */
    private String mType;
    private int mTopicSize;
    private boolean mFromPicker;
    /**
     * Ringtone URI returned by the spread screen, kept until back is pressed.
     */
    private Uri mFromPickerUri;
    private int mSpreadActivityImageHeight;

    private View.OnClickListener mTopicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SpreadBannerInfo sbi = (SpreadBannerInfo) v.getTag();
                String actionType = sbi.mActionType;
                if (SPREAD_ACTION_TYPE_APP.equals(actionType)) {
                    Intent intent = null;
                    // Only "cmcc" and "unicom" choose a target screen here.
                    if (!"bell".equals(mType)) {
                        if ("cmcc".equals(mType)) {
                            intent = new Intent(SpecialTopicActivity.this, CmccSpreadActivity.class);
                        } else if ("unicom".equals(mType)) {
                            intent = new Intent(SpecialTopicActivity.this, UnicomSpreadActivity.class);
                        }
                    }
                    intent.putExtra("bannerId", sbi.mBannerId);
                    intent.putExtra("bitmap", sbi.mImagePath);
                    intent.putExtra("bannerName", sbi.mBannerName);
                    // Request code 99 is what onActivityResult checks before taking the picked
                    // ringtone URI.
                    startActivityForResult(intent, 99);
                } else if (SPREAD_ACTION_TYPE_NET.equals(actionType)) {
                    Intent netIntent = new Intent(Intent.ACTION_VIEW);
                    netIntent.setData(Uri.parse(sbi.mActionUrl));
                    startActivity(netIntent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmigoActionBar actionBar = getAmigoActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.navigation_back);
        actionBar.setTitle(R.string.special_topic_title);
        actionBar.setOnBackClickListener(mActionBarBackClick);
        mContext = getApplicationContext();
        mInflater = getLayoutInflater();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Keeps a 344:110 width-to-height ratio, multiplying before the integer division to keep
        // precision; a 1080-pixel-wide screen gives 1080 * 110 / 344 = 345.
        mSpreadActivityImageHeight = metric.widthPixels * 110 / 344;
        setContentView(R.layout.special_topic_layout);
        mTopicLayout = (LinearLayout) findViewById(R.id.topic_layout);
        // Must follow setContentView, because parseIntent adds item views to mTopicLayout.
        parseIntent();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        mType = intent.getStringExtra("type");
        mTopicSize = intent.getIntExtra("size", 0);
        mFromPicker = intent.getBooleanExtra("frompicker", false);
        // A missing or zero "size" leaves the list empty and also skips the trailing blank view.
        if (mTopicSize > 0) {
            for (int i = 0; i < mTopicSize; i++) {
                // Banner arrays are stored under their index as the key: "0" for the first, "1"
                // for the next, and so on.
                String[] strs = intent.getStringArrayExtra("" + i);
                View frame = initTopicItem(strs);
                mTopicLayout.addView(frame);
            }
            View blank = mInflater.inflate(R.layout.topic_blank, null);
            mTopicLayout.addView(blank);
            mTopicLayout.invalidate();
        }
    }

    private View initTopicItem(String[] strs) {
        View view = mInflater.inflate(R.layout.topic_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.topic_image);
        TextView titleView = (TextView) view.findViewById(R.id.topic_title);
        // decodeFile gives null when the path cannot be decoded, which selects the default cover
        // below.
        Bitmap bm =BitmapFactory.decodeFile(strs[INDEX_IMAGE_PATH]);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                mSpreadActivityImageHeight);
        // Every item gets the same top margin and the ratio-derived height, with its width filling
        // the parent.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.special_topic_first_image_top_margin);
        image.setLayoutParams(params);
        if (bm != null) {
            image.setImageBitmap(bm);
        } else {
            image.setImageResource(R.drawable.default_spread_cover);
        }
        SpreadBannerInfo sbi = new SpreadBannerInfo();
        sbi.mBannerId = strs[INDEX_BANNER_ID];
        sbi.mImagePath = strs[INDEX_IMAGE_PATH];
        sbi.mBannerName = strs[INDEX_BANNER_NAME];
        sbi.mActionType = strs[INDEX_ACTION_TYPE];
        sbi.mActionUrl = strs[INDEX_ACTION_URL];
        // The tag is how the click listener learns which banner was tapped.
        image.setTag(sbi);
        image.setOnClickListener(mTopicClickListener);
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the spread screen replaces the kept URI; a later pick
        // overwrites an earlier one.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            mFromPickerUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        }
    }

    private View.OnClickListener mActionBarBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity; without a picker
        // launch or a picked URI, no result is set.
        if (mFromPicker && mFromPickerUri != null) {
            Intent intent = new Intent();
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, mFromPickerUri);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }
}
