/*
 * Shows the user clause screen, setting the base activity's action bar title before the layout.
 */
package com.obtatec.ringtone;

import android.os.Bundle;

public class ClauseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.user_clause);
        setContentView(R.layout.clause_activity);
    }

}
