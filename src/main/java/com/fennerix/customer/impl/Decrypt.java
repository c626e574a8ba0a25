/*
 * Decrypts a stream that begins with an RSA-encrypted Blowfish key, followed by Blowfish
 * ciphertext. The constructor loads a public key from a keystore resource beside the class under a
 * fixed alias and records the modulus bit length. That length fixes how many leading bytes hold
 * the key. stream reads those bytes, decrypts them through CryptUtil with the public key, and
 * wraps the remainder in a CipherInputStream.
 */
package com.fennerix.customer.impl;

import com.fennerix.security.CryptUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class Decrypt
{
private static String keystoreFile = "isl.jks";
private static String certAlias = "infrasightlabs.dyndns.org";

private PublicKey pubKey = null;
private int pubKeySize = -1;

public Decrypt() throws GeneralSecurityException, IOException 
{
	pubKey = CryptUtil.loadPublicKeyFromKeyStoreCert(getClass().getResourceAsStream(keystoreFile), certAlias);
	// Only RSA keys are accepted, since the key block size comes from the modulus.
	if(pubKey instanceof RSAPublicKey) {
		pubKeySize = ((RSAPublicKey)pubKey).getModulus().bitLength();
	} else {
		throw new GeneralSecurityException("Unhandled asymetric algorithm: "+pubKey.getAlgorithm());
	}
}

/**
 * Decrypts a stream whose symetric Blowfish key is encrypted with 
 * an asymetric key in the form of an x509 cert
 */
public InputStream stream(InputStream encrypted) throws IOException, GeneralSecurityException{
	
	DataInputStream dis = new DataInputStream(encrypted);
	// A 2048-bit modulus gives 2048/8 = 256 bytes of encrypted key.
	byte[] key = new byte[pubKeySize/8];
	dis.readFully(key); //this first part of the stream is the encrypted symetric Blowfish key
	
	byte[] decryptedKey=null;
	try {
		decryptedKey = CryptUtil.decrypt(key, pubKey);
	} catch (GeneralSecurityException security) {
		throw new GeneralSecurityException("Failed to decrypt symetric key", security);
	}
	
    SecretKeySpec skey = new SecretKeySpec(decryptedKey, "Blowfish");
    Cipher symetricCipher = Cipher.getInstance("Blowfish");
    symetricCipher.init(Cipher.DECRYPT_MODE, skey);
    // DataInputStream does no buffering, so the original stream is positioned right after the key
    // bytes.
    return new CipherInputStream(encrypted, symetricCipher);
}

}
