// Host stand-in: the "audioprofile_service" system service of the maker's phone, which its
// audio-profile app (gn.com.android.audioprofile) runs. It keeps each tone per profile key and type
// (1 ringtone, 16 ringtone of slot 2, 32 and 64 message tones of slot 1 and 2, 2 notification,
// 4 alarm, 8 video call) in Settings.System under keys of its own, a null tone (silence) as "".
// The platform's own types are also written through RingtoneManager, so the phone's setting changes
// too, and read from it while the service holds none of its own.
package com.obtatec.ringtone.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.obtatec.common.audioprofile.IAudioProfileService;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.IOException;

public class AudioProfileService extends IAudioProfileService.Stub {
    private final Context mContext;

    private AudioProfileService(Context context) {
        mContext = context;
    }

    /** Installs the audio-profile app on the phone and registers its service for this run. */
    public static void install(Context context) {
        PackageInfo app = new PackageInfo();
        app.packageName = "gn.com.android.audioprofile";
        shadowOf(context.getPackageManager()).installPackage(app);
        ShadowServiceManager.addBinderService("audioprofile_service", IAudioProfileService.class,
                new AudioProfileService(context));
    }

    private static String key(String profileKey, int type) {
        return "audioprofile_service:" + profileKey + ":" + type;
    }

    private static boolean isPlatformType(int type) {
        return type == RingtoneManager.TYPE_RINGTONE || type == RingtoneManager.TYPE_NOTIFICATION
                || type == RingtoneManager.TYPE_ALARM;
    }

    @Override
    public void setRingtoneUri(String profileKey, int type, Uri uri) {
        Settings.System.putString(mContext.getContentResolver(), key(profileKey, type),
                uri == null ? "" : uri.toString());
        if (isPlatformType(type)) {
            RingtoneManager.setActualDefaultRingtoneUri(mContext, type, uri);
        }
    }

    @Override
    public Uri getRingtoneUri(String profileKey, int type) {
        String uri = Settings.System.getString(mContext.getContentResolver(), key(profileKey, type));
        if (uri == null) {
            return isPlatformType(type) ? RingtoneManager.getActualDefaultRingtoneUri(mContext, type) : null;
        }
        return uri.isEmpty() ? null : Uri.parse(uri);
    }

    /** True when the tone can be opened for reading. */
    @Override
    public boolean isRingtoneExist(Uri uri) {
        try (AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return fd != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The platform's default of the type's kind: a ringtone for 1, 16 and 8, a notification for 32 and 64. */
    @Override
    public Uri getDefaultRingtone(int type) {
        if (type == 16 || type == 8) {
            type = RingtoneManager.TYPE_RINGTONE;
        } else if (type == 32 || type == 64) {
            type = RingtoneManager.TYPE_NOTIFICATION;
        }
        return RingtoneManager.getDefaultUri(type);
    }
}
