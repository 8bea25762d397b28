// Stand-in for the Umeng feedback SDK's UserInfo: the user's contact entries.
package com.umeng.fb.model;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    private Map<String, String> mContact = new HashMap<String, String>();

    public Map<String, String> getContact() {
        return mContact;
    }

    public void setContact(Map<String, String> contact) {
        mContact = contact == null ? new HashMap<String, String>() : contact;
    }
}
