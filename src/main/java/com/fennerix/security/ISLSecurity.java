package com.fennerix.security;

import java.security.Security;

public class ISLSecurity {

    /**
     * Allows the unlimited key lengths that license decryption needs (long Blowfish keys). Safe to
     * call more than once.
     */
    public static void init() {
        Security.setProperty("crypto.policy", "unlimited");
    }
}
