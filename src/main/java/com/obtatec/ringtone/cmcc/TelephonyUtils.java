/*
 * Finds the carrier behind each inserted SIM card and, for one chosen carrier, the slot index and
 * IMSI of its cards. checkMultiSim reads system properties by reflection and sets the shared
 * static flags sMultiSim, sBaseOnMtk and sBaseOnQc. getMySimInfoList and analyseSIMcard each run
 * checkMultiSim first and then take either a per-slot reflective path (slots 0 and 1) or the
 * single-card TelephonyManager path. Both paths compare the operator code with the tables below;
 * getSimInfo and judgeSimState do the per-slot work.
 */
package com.obtatec.ringtone.cmcc;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.mediatek.telephony.TelephonyManagerEx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TelephonyUtils {
    private static final String TAG = "TelephonyUtils";


    /**
     * Read first by checkMultiSim; any non-empty value selects the sBaseOnMtk path, and the value
     * "true", in any case, marks the device as multi-SIM.
     */
    private static final String GEMINI_PROP_KEY = "ro.mediatek.gemini_support";
    /**
     * Read only when the Gemini property is empty; the value "qcom", in any case, selects the
     * MSimTelephonyManager path.
     */
    private static final String PLATFORM_KEY = "ro.hardware";
    /**
     * Slot indexes are passed as the single int argument of the per-slot reflective methods and
     * stored in MySimInfo.mSlotId.
     */
    public static final int SLOT_1 = 0;
    public static final int SLOT_2 = 1;
    public static final String CMCC = "cmcc";
    public static final String UNICOM = "unicom";
    public static final String TELECOM = "telecom";
    /**
     * Shared state rewritten by checkMultiSim, which getMySimInfoList and analyseSIMcard run
     * before reading it; false until the first check succeeds.
     */
    private static boolean sMultiSim = false;
     

    /**
     * Tables are matched by exact string equality against the MCC+MNC string from the operator
     * getters; a code found in no table is ignored by every lookup here.
     */
    private static final String[] CM_MCCMNC = { "46000", "46002", "46007"};

    private static final String[] CU_MCCMNC = {"46001", "46006", "46020"};
    private static final String[] CT_MCCMNC = {"46003", "46005"};

    // mtk
    public static boolean sBaseOnMtk = true;

    // qualcomm
    public static boolean sBaseOnQc = false;

    /**
     * 判断platform，ro.mediatek.gemini_support来判断是不是多卡
     * @param context
     */
    public static void checkMultiSim(Context context) {
        try {
            // SystemProperties is a hidden platform class, so its static get(String) is reached by
            // reflection and the object passed to invoke is ignored.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            if (SystemProperties != null) {

                Class[] parameterTypes = new Class[] { String.class };
                Method get = SystemProperties.getDeclaredMethod("get", parameterTypes);

                if (get != null) {
                    Object[] parameterValues = new Object[] { GEMINI_PROP_KEY };
                    String platformSupport = (String) get.invoke(SystemProperties, parameterValues);
                    Log.d(TAG, "hasMultiSim, platformSupport = " + platformSupport);
                    // Any non-empty value means the sBaseOnMtk path even when multi-SIM is off;
                    // for example "false" gives sBaseOnMtk true and sMultiSim false.
                    if (!TextUtils.isEmpty(platformSupport)) {
                        if (platformSupport.equalsIgnoreCase("true")) {
                            sMultiSim = true;
                        } else {
                            sMultiSim = false;
                        }
                        sBaseOnMtk = true;
                    } else {
                        // An empty Gemini value means the sBaseOnMtk path is off, and ro.hardware
                        // decides sBaseOnQc.
                        sBaseOnMtk = false;
                        parameterValues[0] = PLATFORM_KEY;
                        platformSupport = (String) get.invoke(SystemProperties, parameterValues);
                        Log.d(TAG, "hasMultiSim, check if is qc, platformSupport = " + platformSupport);
                        if (platformSupport != null && platformSupport.equalsIgnoreCase("qcom")) {
                            sBaseOnQc = true;
                        } else {
                            sBaseOnQc = false;
                        }

                        // Multi-SIM is set from getPhoneCount, e.g. 2 gives true and 1 gives
                        // false. When neither property matches, sMultiSim keeps its value from the
                        // previous call.
                        if (sBaseOnQc) {
                            Class<?> msimClass = Class.forName("android.telephony.MSimTelephonyManager");
                            Method msimDefault = msimClass.getDeclaredMethod("getDefault", (Class[]) null);
                            Object msim = msimDefault.invoke(msimClass, (Object[]) null);
                            Method msimGetCount = msimClass.getDeclaredMethod("getPhoneCount", (Class[]) null);
                            Integer simCount = (Integer) msimGetCount.invoke(msim, (Object[]) null);
                            sMultiSim = simCount.intValue() > 1;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // Failures are only printed; flags keep whatever was set before the failing step, and
            // sBaseOnMtk stays true if SystemProperties cannot be reached.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached flag from the last checkMultiSim call and does no detection itself.
     */
    public static boolean hasMultiSim() {
        return sMultiSim;
    }

    public static List<MySimInfo> getMySimInfoList(Context context) {
        return getMySimInfoList(context, CMCC);
    }

    /**
     * 获取卡的槽位和IMSI
     * @param context
     * @param mnc ,移动或联通是以“cmcc”,“unicom”区分的
     * @return list内非空为成功
     */
    public static List<MySimInfo> getMySimInfoList(Context context, String mnc) {
        // Flags are refreshed on every call, so the branch below always matches the current
        // properties.
        checkMultiSim(context);
        List<MySimInfo> simList = new ArrayList<MySimInfo>();

        try {
            Class<?> TelephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
            if (TelephonyManagerClass == null) {
                return simList;
            }

            Object SubTelephonyManager = null;
            Method getSimState = null;
            Method getSubscriberId = null;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Shared by every per-slot method looked up below, each taking one int slot index.
            Class[] parameterTypes = new Class[] { int.class };
            Log.d(TAG, "getMySimInfoList, sMultiSim = " + sMultiSim + ", sBaseOnQc = " + sBaseOnQc);
            if (sMultiSim) {

                if (sBaseOnMtk) {
                    SubTelephonyManager = tm;
                    // If this method is missing, NoSuchMethodException reaches the outer catch and
                    // the list is returned empty.
                    getSimState = TelephonyManagerClass.getDeclaredMethod("getSimOperatorGemini", parameterTypes);

                    try {
                        // When getSubscriberIdGemini is missing, both slots are read at once with
                        // a null subscriber method, so getSimInfo falls back to
                        // TelephonyManagerEx. getSubscriberId then stays null, so the check below
                        // does not read the slots a second time.
                        getSubscriberId = TelephonyManagerClass.getDeclaredMethod("getSubscriberIdGemini", parameterTypes);
                    } catch (NoSuchMethodException e) {
                        if (SubTelephonyManager != null && getSimState != null) {
                            getSimInfo(SubTelephonyManager, getSimState, getSubscriberId, SLOT_1, simList, mnc);
                            getSimInfo(SubTelephonyManager, getSimState, getSubscriberId, SLOT_2, simList, mnc);
                        }
                    }
                } else {
                    // MSimTelephonyManager is a singleton from getDefault, and its per-slot
                    // getters take the slot index.
                    if (sBaseOnQc) {
                        Class<?> MSimTelephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
                        Method getDefault = MSimTelephonyManagerClass.getDeclaredMethod("getDefault", (Class[]) null);
                        getSimState = MSimTelephonyManagerClass.getDeclaredMethod("getSimOperator", parameterTypes);
                        getSubscriberId = MSimTelephonyManagerClass.getDeclaredMethod("getSubscriberId", parameterTypes);
                        SubTelephonyManager = getDefault.invoke(MSimTelephonyManagerClass, (Object[]) null);
                    }
                }

                // Needs all three values; on the sBaseOnMtk path this holds only when
                // getSubscriberIdGemini was found.
                if (SubTelephonyManager != null && getSimState != null && getSubscriberId != null) {
                    getSimInfo(SubTelephonyManager, getSimState, getSubscriberId, SLOT_1, simList, mnc);
                    getSimInfo(SubTelephonyManager, getSimState, getSubscriberId, SLOT_2, simList, mnc);
                }
            } else {
                // not multi-sim

                String simOperator = tm.getSimOperator();

                boolean hasCMSim = false;
                boolean hasCUSim = false;



                // An empty operator leaves both flags false, so a cmcc or unicom request returns
                // an empty list.
                if (!TextUtils.isEmpty(simOperator)) {
                    if (CMCC.equals(mnc)) {
                        for (String str : CM_MCCMNC) {
                            if (str.equals(simOperator)) {
                                hasCMSim = true;
                                break;
                            }
                        }
                    } else if (UNICOM.equals(mnc)) {
                        for (String str : CU_MCCMNC) {
                            if (str.equals(simOperator)) {
                                hasCUSim = true;
                                break;
                            }
                        }
                    }
                }

                //不是移动就直接退出不处理
                if (!hasCMSim && CMCC.equals(mnc)) {
                    Log.d(TAG, "has no cm sim, just return");
                    return simList;
                }
                
                // For any other mnc value, such as TELECOM, neither check returns early, and slot
                // 0's IMSI is listed whatever the operator.
                if (!hasCUSim && UNICOM.equals(mnc)) {
                    return simList;
                }
                MySimInfo mySimInfo = new MySimInfo();
                mySimInfo.mSlotId = SLOT_1;
                mySimInfo.mImsi = tm.getSubscriberId();
                Log.i(TAG, "TelephonyUtils,simInfo.mImsi=" + mySimInfo.mImsi);
                // A null or empty IMSI is not listed here, while the multi-SIM path lists entries
                // with whatever IMSI it gets.
                if (!TextUtils.isEmpty(mySimInfo.mImsi)) {
                    simList.add(mySimInfo);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is never null; it is empty on any failure or when no card matches.
        return simList;

    }

    /**
     * Adds one entry for the slot when its operator code is in the table chosen by mnc; the codes
     * in each table are distinct, so at most one entry is added per call. Exceptions are printed
     * and leave the list as it was.
     */
    private static void getSimInfo(
            Object SubTelephonyManager, Method getSimState,
            Method getSubscriberId, int slotId, List<MySimInfo> simList, String mnc) {
        try {
            // The boxed Integer is unboxed by reflection to match the int parameter of the slot
            // getters.
            Object[] parameterValues = new Object[] { slotId };
            String simOperator = (String) getSimState.invoke(SubTelephonyManager, parameterValues);
            Log.d(TAG, "getSimInfo, simOperator = " + simOperator);
            if (simOperator != null) {
                if (CMCC.equals(mnc)) {
                    for (String str : CM_MCCMNC) {
                        if (simOperator.equals(str)) {
                            MySimInfo mySimInfo = new MySimInfo();
                            String imsi = null;

                            if (getSubscriberId != null) {
                                imsi = (String) getSubscriberId.invoke(SubTelephonyManager, parameterValues);
                            } else {
                                // Used when no reflective subscriber method was found; reads the
                                // IMSI of the slot directly.
                                imsi = TelephonyManagerEx.getDefault().getSubscriberId(slotId);
                            }
                            Log.d(TAG, "getSimInfo, imsi = " + imsi);
                            mySimInfo.mSlotId = slotId;
                            mySimInfo.mImsi = imsi;
                            simList.add(mySimInfo);
                        }
                    }

                    
                } else if (UNICOM.equals(mnc)) {
                    // Same matching as above but against the unicom codes; an mnc naming neither
                    // carrier adds nothing.
                    for (String str : CU_MCCMNC) {
                        if (simOperator.equals(str)) {
                            MySimInfo mySimInfo = new MySimInfo();
                            String imsi = null;
                            if (getSubscriberId != null) {
                                imsi = (String) getSubscriberId.invoke(SubTelephonyManager, parameterValues);
                            } else {
                                imsi = TelephonyManagerEx.getDefault().getSubscriberId(slotId);
                            }
                            mySimInfo.mSlotId = slotId;
                            mySimInfo.mImsi = imsi;
                            simList.add(mySimInfo);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs a slot index with the IMSI read for it; the IMSI may be null on the multi-SIM path.
     */
    public static class MySimInfo {
        public int mSlotId;
        public String mImsi;
    }

    /**
     * 获取单卡移动的IMSI
     * @param context
     * @return
     */
    public static String getSingleCmccImsi(Context context) {
        // Slot 0 is always read before slot 1, so the first entry prefers slot 0; returns null
        // when no cmcc card is found.
        List<MySimInfo> simList = getMySimInfoList(context);
        if (simList != null && simList.size() >= 1) {
            return simList.get(0).mImsi;
        }

        return null;
        
    }
    /**
     * Holds the detected carrier names in the order the slots were read, plus a copy of the
     * multi-SIM flag.
     */
    public static class SimState{
		public ArrayList<String> simlist;
		public boolean isDouble;
		public static final String CMCC="cmcc";
		/**
		 * 联通
		 */
		public static final String UNICOM="unicom";
		
		/**
		 * 电信
		 */
		public static final String TELECOM="telecom";
		/**
		 * Starts with an empty list, so callers can read simlist even when detection fails.
		 */
		public SimState() {
			simlist=new ArrayList<String>();
		}
	}
    
    
	/**
	 * 判断插入SIM卡为哪个运营商
	 * @param context
	 * @return
	 */
	public static SimState analyseSIMcard(Context context) {

		checkMultiSim(context);
		SimState mSimState = new SimState();
		// Set before detection, so the flag is present even if the code below throws.
		mSimState.isDouble = sMultiSim;
		try {
			Class<?> TelephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
			if (TelephonyManagerClass == null) {
				return mSimState;
			}

			Object SubTelephonyManager = null;
			Method getSimState = null;
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class[] parameterTypes = new Class[] { int.class };
			Log.i(TAG,"sMultiSim="+sMultiSim);
			if (sMultiSim) {

				if (sBaseOnMtk) {
					SubTelephonyManager = tm;
					// Only the operator getter is needed here, since this analysis never reads an
					// IMSI.
					getSimState = TelephonyManagerClass.getDeclaredMethod("getSimOperatorGemini", parameterTypes);
				}else {
					if (sBaseOnQc) {
						Class<?> MSimTelephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
						Method getDefault = MSimTelephonyManagerClass.getDeclaredMethod("getDefault", (Class[]) null);
						getSimState = MSimTelephonyManagerClass.getDeclaredMethod("getSimOperator", parameterTypes);
						SubTelephonyManager = getDefault.invoke(MSimTelephonyManagerClass, (Object[]) null);
						

					}			
				}
				

				if (SubTelephonyManager != null && getSimState != null) {
					judgeSimState(SubTelephonyManager, getSimState, SLOT_1, mSimState.simlist);
					judgeSimState(SubTelephonyManager, getSimState, SLOT_2, mSimState.simlist);
					
				}
			} else {
				// The first table that matches wins, checked in the order cmcc, unicom, telecom;
				// an unknown or empty code leaves the list empty.
				String simOperator = tm.getSimOperator();
				
				if (!TextUtils.isEmpty(simOperator)) {
				
					for (String str : CM_MCCMNC) {
						if (str.equals(simOperator)) {
							mSimState.simlist.add(SimState.CMCC);
							return mSimState;
						}
					}
					
					for(String str:CU_MCCMNC){
						if(str.equals(simOperator)){
							mSimState.simlist.add(SimState.UNICOM);
							return mSimState;

						}
					}
					
					for(String str:CT_MCCMNC){
						if(str.equals(simOperator)){
							mSimState.simlist.add(SimState.TELECOM);
							return mSimState;

						}
					}

				}
			}
			return mSimState;
		} catch (Exception e) {  
			// Any failure returns the state as filled so far, without printing the exception.
			return mSimState;
		}

	}
	
	/**
	 * Adds at most one carrier name per slot and nothing for a null or unknown code. List
	 * positions therefore need not match slots: an unknown card in slot 0 and a unicom card in
	 * slot 1 give ["unicom"].
	 */
	private static void judgeSimState(
			Object SubTelephonyManager, Method getSimState,
			int slotId, ArrayList simList) {
		try {
			if (getSimState != null) {
				Object[] parameterValues = new Object[] { slotId };
				String simOperator = (String) getSimState.invoke(SubTelephonyManager, parameterValues);

				if (simOperator != null) {
					for (String str : CM_MCCMNC) {
						if (simOperator.equals(str)) {
							simList.add(SimState.CMCC);
							return;
						}
					}
					for (String str : CU_MCCMNC) {
						if (simOperator.equals(str)) {
							simList.add(SimState.UNICOM);
							return;
						}
					}
					for (String str : CT_MCCMNC) {
						if (simOperator.equals(str)) {
							simList.add(SimState.TELECOM);
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are only printed, so the caller goes on to the next slot.
			e.printStackTrace();
		}
	}
}
