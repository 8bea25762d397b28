/*
 * Parses a tag list from an XML asset with a pull parser into TagInfo entries, resolving icon and
 * title names to drawable and string resources of this package. Each "tag" element starts a new
 * entry, and its "tagproperty" children fill it by the key in their first attribute. An entry
 * joins the caller's list when its "tagtitle" property is read. A parse error is printed and stops
 * reading, leaving the entries added so far.
 */
package com.obtatec.ringtone.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XmlHelper {

    private static final String TAGS_PROFILE_FILE = "tags_profile.xml";

    public static class TagInfo {
        public String mId;
        public String mTitle;
        /**
         * Holds a drawable id. It is 0 when the name is not found and -1 when the name was null.
         */
        public int mIcon;
    }

    private Context mContext;

    public XmlHelper(Context context) {
        mContext = context;
    }

    /**
     * Appends to tagslist without clearing it. fileName is a path inside the app's assets.
     */
    public void getDefaultFromAsset(ArrayList<TagInfo> tagslist, String fileName) {
        TagInfo info = null;
        Resources res = mContext.getResources();
        InputStream inStream = null;
        try {
            inStream = mContext.getAssets().open(fileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inStream, "UTF-8");

            int eventType;

            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("tag")) {
                            info = new TagInfo();
                        }
                        if (name.equalsIgnoreCase("tagproperty")) {
                            // Only the first attribute is read, whatever its name. A tagproperty
                            // before any tag element leaves info null, and setting a field then
                            // throws, which ends the parse.
                            String proKey = parser.getAttributeValue(0);
                            // nextText moves the parser to this element's end tag, so the next()
                            // below continues after the property.
                            String value = parser.nextText();
                            if (proKey.equalsIgnoreCase("tagid")) {
                                info.mId = value;
                            } else if (proKey.equalsIgnoreCase("tagicon")) {
                                info.mIcon = getImageResourceId(value, res);
                            } else if (proKey.equalsIgnoreCase("tagtitle")) {
                                info.mTitle = getStringResource(value, res);
                                // A tag without tagtitle is never added. Properties that come
                                // after tagtitle still change the entry already in the list.
                                tagslist.add(info);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }

    }

    private int getImageResourceId(String name, Resources res) {
        return name != null ? res.getIdentifier(name, "drawable", mContext.getPackageName()) : -1;
    }

    private String getStringResource(String name, Resources res) {
        int id = -1;
        if (name != null) {
            id = res.getIdentifier(name, "string", mContext.getPackageName());
        }
        // getIdentifier returns 0 for an unknown name, so an unknown or null name gives a null
        // title.
        return id > 0 ? res.getString(id) : null;
    }
}
