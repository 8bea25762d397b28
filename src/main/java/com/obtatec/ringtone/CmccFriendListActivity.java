/*
 * Shows the CMCC friends listed for a ringtone. onCreate reads the user, tone and source from the
 * intent extras, hands them to a CmccFriendsAdapter and starts its loading while a loading layout
 * is visible. updateContentDisplay ends the loading state and shows either a tip or the list.
 */
package com.obtatec.ringtone;

import amigoui.widget.AmigoListView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CmccFriendListActivity extends BaseActivity {
    private static final String TAG = "CmccFriendListActivityTag";

    private LinearLayout mLoadingLayout;
    private LinearLayout mTipLayout;
    private AmigoListView mListView;
    private TextView mTipText;

    private CmccFriendsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.crbt_friend_title);
        setContentView(R.layout.cmcc_friend_list_activity);
        Intent intent = getIntent();
        String imsi = intent.getStringExtra("imsi");
        String musicId = intent.getStringExtra("musicId");
        String songName = intent.getStringExtra("songName");
        String singerName = intent.getStringExtra("singerName");
        String from = intent.getStringExtra("from");

        mLoadingLayout = (LinearLayout) findViewById(R.id.layout_loading);
        mTipLayout = (LinearLayout) findViewById(R.id.layout_notify_text);
        mListView = (AmigoListView) findViewById(R.id.ordered_list);
        mTipText = (TextView) findViewById(R.id.notify_text);

        // The adapter is created before any data arrives and is attached to the list only in
        // updateContentDisplay.
        mAdapter = new CmccFriendsAdapter(this, imsi, musicId, songName, singerName, from);
        mAdapter.startLoadFriendInfo();
    }

    /**
     * Hides the loading view and always shows the tip; a null or empty list leaves the list hidden
     * with the no-friends text, otherwise the adapter is attached and the list shown below the
     * tip.
     */
    public void updateContentDisplay(List items) {
        mLoadingLayout.setVisibility(View.GONE);
        mTipLayout.setVisibility(View.VISIBLE);
        if (items == null || items.size() == 0) {
            mTipText.setText(R.string.no_cmcc_friend);
        } else {
            mTipText.setText(R.string.only_cmcc_friends);
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
        }
    }
}
