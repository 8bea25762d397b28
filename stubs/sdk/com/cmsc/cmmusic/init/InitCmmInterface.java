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

    public static Hashtable<String, String> initCmmEnv(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (operator != null && CMCC_OPERATORS.contains(operator)) {
            result.put("code", "0");
            result.put("desc", "initialised");
        } else {
            result.put("code", "1");
            result.put("desc", "no China Mobile SIM");
        }
        return result;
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
