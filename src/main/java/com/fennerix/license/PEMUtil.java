/*
 * Parses PEM text into an RSA public key by collecting the Base64 lines between the BEGIN and END
 * PUBLIC KEY markers and decoding them as an X.509 key spec.
 */
package com.fennerix.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class PEMUtil {

    /**
     * Reads the first "PUBLIC KEY" block of a PEM text.
     */
    public static RSAPublicKey readRSAPublicKey(Reader reader) throws IOException, GeneralSecurityException {
        BufferedReader r = new BufferedReader(reader);
        String base64 = null;
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            if (line.startsWith("-----BEGIN PUBLIC KEY")) {
                // A later BEGIN marker restarts collection, so lines gathered before it are
                // discarded.
                base64 = "";
            } else if (line.startsWith("-----END PUBLIC KEY") && base64 != null) {
                byte[] der = Base64.getMimeDecoder().decode(base64);
                return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            } else if (base64 != null) {
                base64 += line.trim();
            }
        }
        // Reached when there is no BEGIN marker, or no END marker follows one.
        throw new IOException("No PUBLIC KEY block found");
    }
}
