// Host stand-in: the multi-SIM telephony manager of a Qualcomm dual-SIM phone (ro.hardware "qcom"),
// which the app finds by reflection. A run inserts the phone's SIMs with setSims.
package android.telephony;

public class MSimTelephonyManager {
    private static final MSimTelephonyManager sDefault = new MSimTelephonyManager();
    private static String[] sOperators = new String[0];
    private static String[] sSubscriberIds = new String[0];

    public static MSimTelephonyManager getDefault() {
        return sDefault;
    }

    /** The SIM operator (MCC+MNC) and subscriber id of each slot, slot 1 first. */
    public static void setSims(String[] operators, String[] subscriberIds) {
        sOperators = operators;
        sSubscriberIds = subscriberIds;
    }

    public int getPhoneCount() {
        return sOperators.length;
    }

    public String getSimOperator(int slot) {
        return slot < sOperators.length ? sOperators[slot] : null;
    }

    public String getSubscriberId(int slot) {
        return slot < sSubscriberIds.length ? sSubscriberIds[slot] : null;
    }
}
