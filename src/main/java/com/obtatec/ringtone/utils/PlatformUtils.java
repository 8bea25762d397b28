/*
 * Reads Android system properties to classify the device by maker, chipset family and ROM version
 * string, and checks whether one audio-profile package is installed. Each check compares a single
 * property and returns a boolean. The ROM version falls back to a fixed default string when its
 * property is unset.
 */
package com.obtatec.ringtone.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;
import android.text.TextUtils;

public class PlatformUtils {
    
    
public static boolean isGioneeDevice(){
        
        // SystemProperties.get returns an empty string when the property is unset, so the
        // comparison gives false instead of throwing.
        String phoneManufacturer = SystemProperties.get("ro.product.manufacturer");
        
        if (phoneManufacturer.equalsIgnoreCase("GiONEE")) {
            return true;
        } else {
            return false;
        }
    }
    

    
    public static boolean isBasedOnQC() {
        String hardware = SystemProperties.get("ro.hardware");
        if (hardware.equalsIgnoreCase("qcom")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBasedOnMTK() {
        // Any non-empty value counts, including "0". Only an unset or empty property gives false.
        String mtkVersion = SystemProperties.get("ro.mediatek.gemini_support");
        if (!TextUtils.isEmpty(mtkVersion)) {
            return true;
        } else {
            return false;
        }
    }
   
    public static String getRomVersion(){
        return SystemProperties.get("ro.gn.gnromvernumber", "GiONEE ROM4.0.1");
    }
    /**
     * 判断是否没有安装情景模式应用 (gn.com.android.audioprofile)
     * @param context
     * @return true: 未安装 false: 已安装
     */
    public static boolean isCancelAudioProfile(Context context){
        boolean flag = true;
        try{
            // A missing package makes getPackageInfo throw NameNotFoundException. The catch leaves
            // flag true, so any failure reads as not installed.
            PackageInfo info = context.getPackageManager().getPackageInfo("gn.com.android.audioprofile", 0);
            if(info != null){
                flag = false;
            }
        }catch(Exception e){
        }
        return flag;
    }

}
