package com.obtatec.ringtone;

/**
 * ringtone feature option,define the function in ringtone
 */
public class RingFeatureOption {
	/**
	 * These switches are not final, so a change applies to the whole process at runtime.
	 */
	public static boolean CRBT_VIP_ENABLED = true; // Cmcc vip switch
    public static boolean MMS_RING_SETTING_ENABLED = true; // mms ringtone setting
}
