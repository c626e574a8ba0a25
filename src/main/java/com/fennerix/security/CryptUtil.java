package com.fennerix.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

public class CryptUtil {

    /**
     * The public key of the certificate stored under the alias in a JKS key store, which is read
     * without a password.
     */
    public static PublicKey loadPublicKeyFromKeyStoreCert(InputStream keyStore, String alias)
            throws GeneralSecurityException, IOException {
        if (keyStore == null) {
            throw new IOException("Key store not found");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try {
            ks.load(keyStore, null);
        } finally {
            keyStore.close();
        }
        Certificate cert = ks.getCertificate(alias);
        if (cert == null) {
            throw new GeneralSecurityException("No certificate for alias: " + alias);
        }
        return cert.getPublicKey();
    }

    /**
     * RSA decryption (PKCS#1 padding) of one block.
     */
    public static byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
