// Stand-in for MediaTek's AudioProfileManager system service ("audioprofile"). There is no such
// service here, so getSystemService returns null; this class only has to exist. Its bodies keep a
// single profile's ringtones in the platform settings through RingtoneManager.
package com.mediatek.audioprofile;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;
import java.util.Locale;

public class AudioProfileManager {
    private static final String KEY_PREFIX = "mtk_audioprofile_";

    public enum Scenario {
        GENERAL, SILENT, MEETING, OUTDOOR, CUSTOM
    }

    private final Context mContext;

    public AudioProfileManager(Context context) {
        mContext = context;
    }

    // Only the general profile exists here, so the profile key does not pick a store.
    public void setRingtoneUri(String key, int type, Uri uri) {
        RingtoneManager.setActualDefaultRingtoneUri(mContext, type, uri);
    }

    public Uri getRingtoneUri(String key, int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
    }

    public boolean isRingtoneExist(Uri uri) {
        try (AssetFileDescriptor fd = mContext.getContentResolver()
                .openAssetFileDescriptor(uri, "r")) {
            return fd != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public Uri getDefaultRingtone(int type) {
        return RingtoneManager.getDefaultUri(type);
    }

    public String getActiveProfileKey() {
        return KEY_PREFIX + "general";
    }

    // "mtk_audioprofile_outdoor" is OUTDOOR; keys of no predefined scenario are CUSTOM.
    public static Scenario getScenario(String profileKey) {
        if (profileKey == null) {
            return null;
        }
        if (profileKey.startsWith(KEY_PREFIX)) {
            String name = profileKey.substring(KEY_PREFIX.length()).toUpperCase(Locale.ROOT);
            for (Scenario s : Scenario.values()) {
                if (s.name().equals(name)) {
                    return s;
                }
            }
        }
        return Scenario.CUSTOM;
    }
}
