/*
 * Base screen for searching. It inflates the search layout and a custom action bar, wires up the
 * result list, history and hot-word sections, and opens the keyboard on the search field.
 * showHistoryAndHotwords drives the idle state: it hides the result list, reads the saved history
 * from preferences, and rebuilds both word sections as clickable chips through addTextView. Chips
 * only fill mSearchText with their full text; running the search is left to subclasses, which get
 * clicks on the search and clear buttons through onClick. loadSearchHistory must run before
 * addHistoryWord, which edits mHistoryWords in place and saves it back under the same key.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoActionBar;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.view.LineBreakLayout;

import java.util.ArrayList;
import java.util.Date;

public class SearchBaseActivity  extends BaseActivity implements View.OnClickListener {
    protected View mEmptyView;
    protected AutoRefreshListView mListView;
    protected LineBreakLayout mHotWordsLayout;
    protected LineBreakLayout mHistoryWordsLayout;
    protected TextView mClear;
    protected ImageButton mSearchButton;
    protected EditText mSearchText;
    /**
     * Most recent word first, kept at six entries or fewer by addHistoryWord; null until
     * loadSearchHistory runs.
     */
    protected ArrayList<String> mHistoryWords;
    /**
     * Filled only from the preferences cache; this class never assigns the result of the server
     * request made in loadHotWords to it.
     */
    protected ArrayList<String> mHotWords;
    protected RelativeLayout mSearchLayout;
    protected View mSearchHistoryLayout;
    protected TextView mPromptText;

    protected InputMethodManager getInputMethodManager(){
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // isNeedRefresh comes from BaseActivity. When it is false, this call skips the footer
        // update once and sets the flag, so only later calls reset the footer, and only while the
        // result list is shown.
        if(isNeedRefresh) {
            if (mListView.getVisibility() == View.VISIBLE) {
                mListView.updateFootViewState(false);
            }
        } else {
            isNeedRefresh = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom action bar is set before setContentView, and initViews must follow
        // setContentView because every findViewById lookup needs the inflated layout.
        initActionBar();
        setContentView(R.layout.unicom_search_activity);
        initViews();
    }

    protected void initViews() {
        mEmptyView = findViewById(R.id.layout_go_to_order);
        mPromptText = (TextView) findViewById(R.id.promt_text);
        mPromptText.setText(R.string.search_empty);
        mListView = (AutoRefreshListView) findViewById(R.id.ring_list);
        mListView.setFooterView(createFooterView());
        mSearchHistoryLayout =  findViewById(R.id.search_histroy_layout);
        mSearchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        mHistoryWordsLayout = (LineBreakLayout) findViewById(R.id.history_words_layout);
        mHotWordsLayout = (LineBreakLayout) findViewById(R.id.hotwords_layout);
        mClear = (TextView) findViewById(R.id.clear_history);
        mClear.setOnClickListener(this);
        mSearchButton = (ImageButton) findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);
        mSearchText = (EditText) findViewById(R.id.search_edit);
        // Opening the keyboard is put off by 200 ms instead of being done directly inside
        // onCreate, when the field may not yet be ready to take input.
        mSearchText.postDelayed(new Runnable() {
            @Override
            public void run() {
                getInputMethodManager().showSoftInput(mSearchText, 0);
            }
        }, 200);
    }

    protected void initActionBar() {
        // show the custom view only
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        View view = mLayoutInflater.inflate(R.layout.search_title, null);
        // Wraps the title view and pins it to the right, vertically centred.
        AmigoActionBar.LayoutParams lp = new AmigoActionBar.LayoutParams(
                AmigoActionBar.LayoutParams.WRAP_CONTENT,
                AmigoActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER);
        mActionBar.setCustomView(view, lp);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Adds one chip to layout. The tag keeps the full text while the label is cut to countLimit
     * characters plus an ellipsis: with countLimit 10, 'abcdefghijkl' shows as 'abcdefghij...'
     * with two spaces on each side. Tapping the chip copies the full tag text into searchText and
     * puts the cursor at its end; it does not start a search.
     */
    protected void addTextView(LineBreakLayout layout, String text, int countLimit, final EditText searchText) {
        TextView tv = new TextView(this);
        tv.setTag(text);
        String newText = text;
        if (text.length() > countLimit) {
            newText = text.substring(0, countLimit);
            newText = newText + "...";
        }
        tv.setLines(1);
        tv.setText("  " + newText + "  ");
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.search_text_selector);
        tv.setPadding(15, 2, 15, 2);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String search = (String) view.getTag();
                searchText.setText(search);
                searchText.setSelection(search.length());
            }
        });
        layout.addView(tv);
    }

    protected void loadSearchHistory(String prefkey) {
        mHistoryWords= SharedPreferenceUtils.getStrListFromPref(this, prefkey);
    }

    protected void showHistoryAndHotwords(String historyKey,
                                          String hotWordsKey, String mnc, int asyncServiceMsg){
        // The result list is hidden so only the history and hot-word sections show.
        mListView.setVisibility(View.GONE);
        loadSearchHistory(historyKey);
        // The history header is hidden when nothing is saved; the chip layout is still cleared
        // below, so no stale chips remain.
        if (mHistoryWords.size() == 0) {
            mSearchHistoryLayout.setVisibility(View.GONE);
        } else {
            mSearchHistoryLayout.setVisibility(View.VISIBLE);
        }
        mHistoryWordsLayout.removeAllViews();
        for(int i=0;i <mHistoryWords.size();i++) {
            // History chips are cut at 10 characters, hot-word chips at 20.
            addTextView(mHistoryWordsLayout, mHistoryWords.get(i), 10, mSearchText);
        }
        mHistoryWordsLayout.invalidate();
        loadHotWords(hotWordsKey,mnc,asyncServiceMsg);
        showHotwords();
    }

    protected void loadHotWords(String hotWordsKey,String mnc,int asyncServiceMsg) {
        long oldTime = SharedPreferenceUtils.getHotWordsTimeFromPref(this);
        // getDate gives the day of the month, 1 to 31, not a time in milliseconds.
        long currentTime = new Date(System.currentTimeMillis()).getDate();
        mHotWords = SharedPreferenceUtils.getStrListFromPref(this, hotWordsKey);
        long days = Math.abs(currentTime - oldTime);
        // The cache is reused only when it is non-empty and the difference is 0, for example both
        // values 14. Otherwise mAsyncHandler is asked for hot words with the given message code,
        // server URL and mnc, and mHotWords keeps what was just read from preferences.
        if (days < 1 && mHotWords != null && mHotWords.size() != 0) {
            mHotWords = SharedPreferenceUtils.getStrListFromPref(this, hotWordsKey);
        } else {
            mAsyncHandler.getHotwords(asyncServiceMsg, mServerUrl,mnc);
        }
    }
    
    /**
     * Moves s to the front. A matching entry is removed first so there are no duplicates, then the
     * list is cut to six and saved under historyKey. Example: [a, b, c] plus b gives [b, a, c],
     * and a seventh new word drops the oldest one at the end.
     */
    protected void addHistoryWord(String s,String historyKey) {
        String temp;
        for(int i=0;i<mHistoryWords.size();i++) {
            temp = mHistoryWords.get(i);
            if(temp.equals(s)) {
                mHistoryWords.remove(i);
                break;
            }
        }
        mHistoryWords.add(0,s);
        while (mHistoryWords.size() > 6) {
            mHistoryWords.remove(mHistoryWords.size() - 1);
        }
        SharedPreferenceUtils.saveStrListToPref(this, historyKey, mHistoryWords);
    }
    /**
     * Rebuilds the hot-word chips from mHotWords, which must be non-null here.
     */
    protected void showHotwords() {
        mHotWordsLayout.removeAllViews();
        for(int i=0;i<mHotWords.size();i++) {
            addTextView(mHotWordsLayout, mHotWords.get(i), 20, mSearchText);
        }
        mHotWordsLayout.invalidate();
    }
}
