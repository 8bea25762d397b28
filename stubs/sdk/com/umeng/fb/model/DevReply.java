// Stand-in for the Umeng feedback SDK's DevReply: a message from the developer in the thread.
package com.umeng.fb.model;

public class DevReply extends Reply {
    DevReply(String content, long time) {
        super(content, time);
    }
}
