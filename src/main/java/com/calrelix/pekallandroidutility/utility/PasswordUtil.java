/*
 * Flags weak PINs: null or empty input, or one of 11 fixed codes, which are "1234" plus "0000"
 * through "9999" with four identical digits.
 */
package com.calrelix.pekallandroidutility.utility;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PasswordUtil {

    static List<String> passwords = new ArrayList<String>();

    static {
        passwords.add("1234");
        for (int i = 0; i < 10; i++) {
            // This is string concatenation, not addition, so i = 7 gives "7777" rather than 28.
            passwords.add("" + i + i + i + i);
        }
    }

    public static boolean isPasswordSimply(String pPassword) {
        if (TextUtils.isEmpty(pPassword)) {
            return true;
        } else {
            return passwords.contains(pPassword);
        }

    }

}
