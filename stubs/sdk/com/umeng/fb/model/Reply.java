// Stand-in for the Umeng feedback SDK's Reply: one message of the feedback thread.
package com.umeng.fb.model;

import java.util.Date;

public class Reply {
    private final String mContent;
    private final long mTime;

    Reply(String content, long time) {
        mContent = content;
        mTime = time;
    }

    public String getContent() {
        return mContent;
    }

    public Date getDatetime() {
        return new Date(mTime);
    }
}
