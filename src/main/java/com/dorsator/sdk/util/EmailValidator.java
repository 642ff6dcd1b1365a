/*
 * Checks an address against the platform EMAIL_ADDRESS pattern, treating null as invalid.
 */
package com.dorsator.sdk.util;

import android.util.Patterns;

public class EmailValidator {

    public static boolean isValid(String email) {
        if (email == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
