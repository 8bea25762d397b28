/*
 * Static helpers that store and read ringtone URIs for the general audio profile and turn them
 * into display titles. Reads and writes first check the ROM version and isCancelAudioProfile; when
 * those allow profiles they go to the audioprofile_service binder, then to the audioprofile system
 * service manager, and otherwise to RingtoneManager's system settings. getProfileRingType
 * translates the app's RING_TYPE constants into the platform type codes that the other methods
 * take. Setting an MMS tone through the manager also broadcasts the stored URI.
 */
package com.obtatec.ringtone.settings;

import amigoui.app.AmigoActivity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.obtatec.common.audioprofile.IAudioProfileService;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.utils.PlatformUtils;
import com.mediatek.audioprofile.AudioProfileManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioProfileUtils {
    public static final String TAG = "AudioProfileUtils";
    
    /**
     * App-level ring types passed between screens; getProfileRingType turns them into platform
     * type codes.
     */
    public static final int RING_TYPE_VOICECALL = 100;
    public static final int RING_TYPE_MMS = 101;
    public static final int RING_TYPE_VIDEOCALL = 102;
    public static final int RING_TYPE_NOTIFICATION = 103;
    public static final int RING_TYPE_DOWNLOAD = 104;

    /**
     * Every profile read and write in this class uses this key, so only the general profile is
     * changed here.
     */
    public static final String MTK_GENERAL_KEY = "mtk_audioprofile_general";

    /**
     * Only the exact property value "yes" enables per-slot ringtones; any other value returns
     * false.
     */
    public static boolean ringToneGeminiSupport() {
        String isSupport = SystemProperties.get("ro.gn.gemini.ringtone.support");
        if (isSupport.equals("yes")) {
            return true;
        }
        return false;
    }

    public static boolean isDoubleSlot() {
        String isSupport = SystemProperties.get("ro.gn.gemini.support");
        if (isSupport.equals("yes")) {
            return true;
        }
        return false;
    }

    /**
     * ringType is passed on unchanged, so callers must already hold a platform type code such as
     * 1, 16, 32 or 64, not a RING_TYPE constant.
     */
    public static void setRingTone(Context context, int ringType, Uri contentUri) {
        Log.i("zhangqi", "ringType="+ringType);
        setRingToneOnQc(context, ringType, contentUri);
    }

    public static void setRingTonePickResult(AmigoActivity amigoActivity, Uri uri){
        Intent intent = new Intent();
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
        amigoActivity.setResult(AmigoActivity.RESULT_OK, intent);
        amigoActivity.finish();
    }
    
    /**
     * Download and any unknown value map to -1, which setRingToneOnMtk skips once the manager is
     * found; for example 101 yields 32 and 100 yields RingtoneManager.TYPE_RINGTONE.
     */
    public static int getProfileRingType(int myType){
        int profileType=-1;
        switch (myType) {
            case RING_TYPE_VOICECALL:
                profileType = RingtoneManager.TYPE_RINGTONE;
                break;
            case RING_TYPE_MMS:
                // mms ringtone of slot 1
                profileType = 32;
                break;
            case RING_TYPE_VIDEOCALL:
                // video call ringtone
                profileType = 8;
                break;
            case RING_TYPE_NOTIFICATION:
                profileType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            default:
                break;
        }
        return profileType;
    }

    /**
     * Writes the system setting through RingtoneManager when the audio profile manager class is
     * missing or the service returns null.
     */
    public static void setRingToneOnMtk(Context context, int profileType, Uri contentUri) {
        AudioProfileManager profileMgr = null;
        try {
            profileMgr = (AudioProfileManager) context.getSystemService("audioprofile");
        } catch (NoClassDefFoundError e) {
            RingtoneManager.setActualDefaultRingtoneUri(context, profileType, contentUri);
            return;
        }
        Log.i(TAG, "profileType="+profileType);
        if(profileType!=-1) {
            Log.i(TAG, "profileMgr="+(profileMgr==null));
            if (profileMgr == null) {
                RingtoneManager.setActualDefaultRingtoneUri(context, profileType, contentUri);
            } else {
                profileMgr.setRingtoneUri(MTK_GENERAL_KEY, profileType, contentUri);
                // 32 and 64 are the mms ringtones of slot 1 and slot 2
                if(profileType == 32||profileType == 64) {
                    Log.i(TAG, "sendSetMmsRingtoneIntent");
                    sendSetMmsRingtoneIntent(context, profileMgr, profileType);
                }
            }
        }
    }

    /**
     * Broadcasts the stored general-profile MMS URI only when the general profile is active, or
     * when the active profile is outdoor while the general key maps to the general scenario;
     * otherwise nothing is sent.
     */
    private static void sendSetMmsRingtoneIntent(Context context, AudioProfileManager profileMgr,
            int profileType) {
        if (profileMgr != null) {
            AudioProfileManager.Scenario generalScenario = AudioProfileManager.getScenario(MTK_GENERAL_KEY);
            String activekey = profileMgr.getActiveProfileKey();
            AudioProfileManager.Scenario currentScenario = AudioProfileManager.getScenario(activekey);
            if ((AudioProfileManager.Scenario.OUTDOOR.equals(currentScenario)
                    && AudioProfileManager.Scenario.GENERAL.equals(generalScenario))
                    || MTK_GENERAL_KEY.equals(activekey)) {
              String ringtoneUri = null;
              // A null stored URI is sent as the literal string "silence".
              if (profileMgr.getRingtoneUri(MTK_GENERAL_KEY, profileType) == null) {
                ringtoneUri = "silence";
              } else {
                ringtoneUri = profileMgr.getRingtoneUri(MTK_GENERAL_KEY, profileType)
                    .toString();
              }
              Intent sendIntent = new Intent("com.android.mms.gnmmsringtone");
              // Type 32 fills MMS_RINGTONE; any other type, which from the only caller means 64,
              // fills MMS_RINGTONE2.
              if (profileType == 32) {
                sendIntent.putExtra("MMS_RINGTONE", ringtoneUri);
              } else {
                sendIntent.putExtra("MMS_RINGTONE2", ringtoneUri);
              }
              context.sendBroadcast(sendIntent);
            }
        }
    }

    /**
     * Returns null when the manager is missing or no URI is stored; a stored URI whose target the
     * manager reports as gone is replaced by the manager's default for that type, and a null
     * Ringtone also gives null.
     */
    public static String getRingtoneSummary(Context context, int ringtoneType) {
        AudioProfileManager profileMgr = null;
        try {
            profileMgr = (AudioProfileManager) context.getSystemService("audioprofile");
            if(profileMgr==null){
                return null;
            }
        } catch (NoClassDefFoundError e) {
            return null;
        }
        Uri ringtoneUri = profileMgr.getRingtoneUri(MTK_GENERAL_KEY, ringtoneType);
        Log.i(TAG, "getRingtoneSummary: ringtoneUri="+ringtoneUri);
        Ringtone r = null;
        if (ringtoneUri != null) {
            if (profileMgr.isRingtoneExist(ringtoneUri)) {
                r = RingtoneManager.getRingtone(context, ringtoneUri);
            } else {
                r = RingtoneManager.getRingtone(context, profileMgr.getDefaultRingtone(ringtoneType));
            }
            return r != null ? r.getTitle(context) : null;
        } else {
            return null;
        }
    }
    
    /**
     * Tries the profile service first, falls back to getRingtoneSummary through the manager when
     * the service is null, and uses getSummary on the system setting when the ROM check or
     * isCancelAudioProfile skips profiles or the service class is missing.
     */
    public static String getRingtoneSummaryQc(Context context, int ringtoneType) {
        String summary = null;
        if (!PlatformUtils.getRomVersion().contains("rom4.2.12") &&
                !PlatformUtils.isCancelAudioProfile(context)) {
            try {
                IAudioProfileService audioProfileService =
                        IAudioProfileService.Stub.asInterface(ServiceManager.getService("audioprofile_service"));
                if (audioProfileService == null) {
                    Log.d(TAG, "audio profile service is null");
                    summary = getRingtoneSummary(context, ringtoneType);
                } else {
                    Uri ringtoneUri = audioProfileService.getRingtoneUri(MTK_GENERAL_KEY, ringtoneType);
                    Log.i(TAG, "getRingtoneSummary: ringtoneUri="+ringtoneUri);
                    Ringtone r = null;
                    // With a null stored URI the summary stays null, which SelectSlotActivity
                    // shows as the silence label.
                    if (ringtoneUri != null) {
                        if (audioProfileService.isRingtoneExist(ringtoneUri)) {
                            r = RingtoneManager.getRingtone(context, ringtoneUri);
                        } else {
                            r = RingtoneManager.getRingtone(context,
                                    audioProfileService.getDefaultRingtone(ringtoneType));
                        }
                        summary = r != null ? r.getTitle(context) : null;
                    }
                }
            } catch (NoClassDefFoundError e) {
                summary = getSummary(context, ringtoneType);
            } catch (RemoteException e) {
            }
        } else {
            summary = getSummary(context, ringtoneType);
        }
        // A RemoteException from the service also leaves the summary null.
        return summary;
    }
    
    /**
     * Unlike the profile paths, a null system setting gives the silence label here rather than
     * null; a URI that no longer opens falls back to getDefaultRingtone for the same type.
     */
    private static String getSummary(Context context, int ringtoneType) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
        String summary = "";
        if (uri == null) {
            summary = context.getString(R.string.bell_silence);
        } else {
            Ringtone r = null;
            if (isRingtoneExist(context, uri)) {
                r = RingtoneManager.getRingtone(context, uri);
            } else {
                r = RingtoneManager.getRingtone(context, getDefaultRingtone(context, ringtoneType));
            }
            summary = r != null ? r.getTitle(context) : null;
        }
        return summary;
    }
    
    /**
     * Existence is tested by opening the URI for reading and closing the descriptor at once; a
     * FileNotFoundException gives false, while a failed close still counts as existing.
     */
    public static boolean isRingtoneExist(Context context, Uri ringtoneUri) {
        boolean ret = false;
        try {
            ContentResolver res = context.getContentResolver();
            AssetFileDescriptor fd = res.openAssetFileDescriptor(ringtoneUri, "r");
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ret = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Writes to the profile service when present, otherwise through setRingToneOnMtk; when the ROM
     * check or isCancelAudioProfile skips profiles, the system setting is written directly.
     */
    public static void setRingToneOnQc(Context context, int ringType, Uri contentUri) {
        if (!PlatformUtils.getRomVersion().contains("rom4.2.12") &&
                !PlatformUtils.isCancelAudioProfile(context)) {
            try {
                IAudioProfileService audioProfileService =
                        IAudioProfileService.Stub.asInterface(ServiceManager.getService("audioprofile_service"));
                Log.i("zhangqi", "audioProfileService="+(audioProfileService==null));
                if (audioProfileService != null) {
                    audioProfileService.setRingtoneUri(MTK_GENERAL_KEY, ringType, contentUri);
                } else {
                    setRingToneOnMtk(context, ringType, contentUri);
                }
            } catch (NoClassDefFoundError e){
                // Only a missing class falls back to the system setting; any other exception,
                // including RemoteException, is printed with no fallback write.
                RingtoneManager.setActualDefaultRingtoneUri(context, ringType, contentUri);
                Log.e(TAG, "Dead object in setRingtoneUri", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            RingtoneManager.setActualDefaultRingtoneUri(context, ringType, contentUri);
        }
    }

    /**
     * Returns null when neither the service nor the manager is available or a call throws; only
     * the skipped-profile branch reads the system setting.
     */
    public static Uri getRingtoneUri(Context context, int ringtoneType) {
        if (!PlatformUtils.getRomVersion().contains("rom4.2.12") &&
                !PlatformUtils.isCancelAudioProfile(context)) {
            try {
                IAudioProfileService audioProfileService =
                        IAudioProfileService.Stub.asInterface(ServiceManager.getService("audioprofile_service"));
                if (audioProfileService != null) {
                    return audioProfileService.getRingtoneUri(MTK_GENERAL_KEY, ringtoneType);
                } else {
                    AudioProfileManager profileMgr = (AudioProfileManager) context
                            .getSystemService("audioprofile");
                    if (profileMgr != null) {
                        return profileMgr.getRingtoneUri(MTK_GENERAL_KEY, ringtoneType);
                    }
                }
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }else{
            return RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
        }
    }

    /**
     * Maps platform type codes to the Settings.System keys holding each default URI; unknown types
     * leave the string null.
     */
    public static Uri getDefaultRingtone(Context context, int type) {
        String uriString = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                uriString = Settings.System.getString(context.getContentResolver(),
                        "mtk_audioprofile_default_ringtone");
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                uriString = Settings.System.getString(context.getContentResolver(),
                        "mtk_audioprofile_default_notification");
                break;
            case RingtoneManager.TYPE_ALARM:
                uriString = Settings.System.getString(context.getContentResolver(),
                        "alarmring_default");
                break;
            case 16:
                // ringtone of slot 2
                uriString = Settings.System.getString(context.getContentResolver(),
                        "mtk_audioprofile_default_ringtone2");
                break;
            case 32:
                // mms ringtone of slot 1
                uriString = Settings.System.getString(context.getContentResolver(),
                        "mtk_audioprofile_default_mms");
                break;
            case 64:
                // mms ringtone of slot 2
                uriString = Settings.System.getString(context.getContentResolver(),
                        "mtk_audioprofile_default_mms2");
                break;
            case 8:
                // video call ringtone
                try {
                    uriString = Settings.System.getString(context.getContentResolver(),
                            "mtk_audioprofile_default_video_call");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                Log.i(TAG, "Other ringtone type ");
                break;
        }
        Uri uri = null;
        // A missing or empty setting yields null rather than an empty Uri.
        if (uriString != null && !uriString.isEmpty()) {
            uri = Uri.parse(uriString);
        }else {
            Log.i(TAG, "There is no default ringtones !");
        }
        return uri;
    }
}
