/*
 * Application subclass that holds app-wide state: a static instance set in onCreate, the picker
 * flag and type, a list of activities in the order they were added, and the display metrics.
 * getInstance returns null until onCreate has run.
 */
package com.obtatec.ringtone;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import java.util.LinkedList;
import java.util.List;

public class GnRingtoneApp extends Application {
    private boolean isFromPicker;
    private int mPickerType;

    public boolean isFromPicker() {
        return isFromPicker;
    }

    private void setFromPicker(boolean isFromPicker) {
        this.isFromPicker = isFromPicker;
    }

    public int getPickerType() {
        return mPickerType;
    }

    public void setPickerType(int type) {
        // The picker flag is set to true only here, and nothing in this class clears it again.
        setFromPicker(true);
        mPickerType = type;
    }
    private List<Activity> mActivities = new LinkedList<Activity>();

    private static GnRingtoneApp sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static GnRingtoneApp getInstance() {
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }
    
    public Activity getActivity(int location) {
        // An empty list makes getTopActivity ask for index -1, which this range check turns into
        // null.
        if (mActivities.isEmpty() || location > mActivities.size() - 1 || location < 0) {
            return null;
        }
        
        return mActivities.get(location);
    }
    
    public Activity getTopActivity() {
        return getActivity(mActivities.size() - 1);
    }

    private DisplayMetrics mDisplayMetrics;
    
    public void setDisplayMetric(DisplayMetrics dm) {
        mDisplayMetrics = dm;
    }
    
    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }
}
