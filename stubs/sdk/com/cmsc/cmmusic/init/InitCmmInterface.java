// Stand-in for the China Mobile music SDK's InitCmmInterface: SIM environment check and sign-in
// by SMS code. The codes it issues are kept here; issuedCode lets a test read the code a person
// would have received by SMS.
package com.cmsc.cmmusic.init;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InitCmmInterface {
    private static final String SUCCESS = "000000";
    private static final String NO_NUMBER = "000001";
    private static final String WRONG_CODE = "000002";

    // The MCC+MNC codes the app treats as China Mobile (cmcc/TelephonyUtils).
    private static final List<String> CMCC_OPERATORS = Arrays.asList("46000", "46002", "46007");

    private static final SecureRandom sRandom = new SecureRandom();
    private static final Map<String, String> sIssuedCodes = new HashMap<String, String>();

    // Each SIM slot is initialised: "code" is "0" when a China Mobile SIM was, and on a phone with
    // more than one slot "detail" gives each slot's code, slot 1 first, separated by a space.
    public static Hashtable<String, String> initCmmEnv(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String[] operators = slotOperators();
        if (operators == null) {
            operators = new String[] { tm == null ? null : tm.getSimOperator() };
        }
        StringBuilder detail = new StringBuilder();
        boolean initialised = false;
        for (String operator : operators) {
            boolean cmcc = operator != null && CMCC_OPERATORS.contains(operator);
            initialised |= cmcc;
            detail.append(detail.length() > 0 ? " " : "").append(cmcc ? "0" : "1");
        }
        Hashtable<String, String> result = new Hashtable<String, String>();
        result.put("code", initialised ? "0" : "1");
        result.put("desc", initialised ? "initialised" : "no China Mobile SIM");
        if (operators.length > 1) {
            result.put("detail", detail.toString());
        }
        return result;
    }

    // The operator of each slot of a multi-SIM phone (the platform's MSimTelephonyManager), or null
    // on a single-SIM phone.
    private static String[] slotOperators() {
        try {
            Class<?> msim = Class.forName("android.telephony.MSimTelephonyManager");
            Object manager = msim.getMethod("getDefault").invoke(null);
            int count = (Integer) msim.getMethod("getPhoneCount").invoke(manager);
            if (count < 2) {
                return null;
            }
            String[] operators = new String[count];
            for (int i = 0; i < count; i++) {
                operators[i] = (String) msim.getMethod("getSimOperator", int.class).invoke(manager, i);
            }
            return operators;
        } catch (Exception e) {
            return null;
        }
    }

    public static Result getValidateCode(Context context, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return new Result(NO_NUMBER);
        }
        String code = String.format(Locale.ROOT, "%06d", sRandom.nextInt(1000000));
        synchronized (sIssuedCodes) {
            sIssuedCodes.put(phoneNumber, code);
        }
        return new Result(SUCCESS);
    }

    public static Result smsLoginAuth(Context context, String phoneNumber, String smsCode) {
        String issued = issuedCode(phoneNumber);
        if (issued != null && issued.equals(smsCode)) {
            return new Result(SUCCESS);
        }
        return new Result(WRONG_CODE);
    }

    // For tests: the code last issued for this number, or null if none was issued.
    public static String issuedCode(String phoneNumber) {
        synchronized (sIssuedCodes) {
            return sIssuedCodes.get(phoneNumber);
        }
    }
}
