/*
 * Console commands, described by Felix Descriptor annotations, that act on the Customer set
 * through bind. The commands print license details, register or remove a license, override the
 * auth token, validate a license without registering it, and report security providers.
 * license(String) and licenseValidate share readEncryptedLicense, which accepts an http address, a
 * file URI or base64 text. Each command uses the customer field directly, so bind must run before
 * any command is invoked.
 */
package com.fennerix.customer.impl;

import com.fennerix.customer.Customer;
import com.fennerix.customer.EncryptedLicense;
import com.fennerix.customer.LicenseStatus;
import com.fennerix.license.LicenseContainer;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.LicenseProperty;
import com.fennerix.license.PEMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.felix.service.command.Descriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commands for customer console
 */
public class CustomerConsoleCommands {

    private Logger log = LoggerFactory.getLogger(this.getClass());
    
    private Customer customer;

    /**
     * Prints each defined license property that has a non-null value for the current status.
     */
    @Descriptor("Print information about active license")
    public void license() {
        LicenseStatus s = customer.getLicenseStatus();

        if (s != null) {
            System.out.println("License version: "+s.getVersion());
            System.out.println("License active modules: "+s.getActiveModules());
            System.out.println("-------- License properties --------");
            for (LicenseProperty<?> p : LicenseProperties.listDefined()) {
                Object v = s.getProperty(p.copy(null));
                if (v != null) {
                    System.out.println(p.getId()+"="+v);
                }
            }
            System.out.println("------------------------------------");
        }
        // Printed in both branches. A null status appears as "null".
        System.out.println("License status: "+s);
    }
    
    @Descriptor("Register a new license from file or base64")
    public void license(@Descriptor("License (file:// or base64data)")String data) 
    throws Exception 
    {
        EncryptedLicense license = null;
        
        // Null, empty, "none" or "remove" in any case leave license null, and that null is passed
        // to registerLicense.
        if (data != null && !data.isEmpty() && !data.toLowerCase().equals("none") && !data.toLowerCase().equals("remove")) {
            try {
                license = readEncryptedLicense(data);
            }
            catch (IOException | URISyntaxException | GeneralSecurityException e) {
                log.warn("Failed read license", e);
                throw e;
            }
        }
        
        customer.registerLicense(license);
    }

    @Descriptor("Override authentication token")
    public void token(@Descriptor("Authentication token")String authToken) throws Exception {
        // Reads the token back through getToken to show the value now in effect.
        this.customer.overrideToken(authToken);
        System.out.println("Auth token now '"+customer.getToken()+"'");
    }
    
    @Descriptor("Validate a license from file or base64")
    public void licenseValidate(@Descriptor("License (file:// or base64data)")String data) 
    throws Exception 
    {
        LicenseContainer lc = null;
        try {
            EncryptedLicense license = readEncryptedLicense(data);
            // Only decrypts and prints each property as "key: value". Nothing is registered with
            // the customer.
            lc = LicenseHelper.decryptLicense(license);
            for(Map.Entry<String,String>e : lc.getProperties().entrySet()){
                System.out.println(e.getKey()+": "+e.getValue());
            }
        }
        catch (Exception e) {
            log.warn("Failed to validate license", e);
            throw e;
        }
    }
    
    
    
    /**
     * Chooses a source by case-insensitive prefix. "http" also covers "https" and leads to
     * download. "file" is opened as a URI, and try-with-resources closes the stream. Anything else
     * is decoded as base64. Null input returns null.
     */
    private EncryptedLicense readEncryptedLicense(String data) throws IOException, URISyntaxException, GeneralSecurityException
    {
        EncryptedLicense lic = null;
        
        if (data == null) {
            return null;
        }
        
        if (data.toLowerCase().startsWith("http")) {
            lic = EncryptedLicense.download(data);
        }
        else if (data.toLowerCase().startsWith("file")) {
            // A malformed URI throws URISyntaxException, which callers log and rethrow.
            URI uri = new URI(data);
            try (InputStream is = uri.toURL().openStream()) {
                lic = EncryptedLicense.read(is);
            }
        }
        else {
            // Interpret as base 64 data
            byte[] encryptedLicense = Base64.decodeBase64(data);
            lic = new EncryptedLicense(encryptedLicense);
        }
            
        return lic;
    }
    
    /**
     * Lists all providers and those offering Cipher.Blowfish, then prints the public key resource
     * and Blowfish cipher details. Failures in the last two print a stack trace and do not end the
     * command.
     */
    @Descriptor("Show information about security providers and related info")
    public void security(){
        for(Provider p : Security.getProviders()){
            System.out.println("Provider: "+p);
        }
        System.out.println();
        for(Provider p : Security.getProviders("Cipher.Blowfish")){
            System.out.println("Provider for Cipher.Blowfish: "+p);
            Provider.Service s = p.getService("Cipher", "Blowfish");
            System.out.println(" "+s.getAlgorithm()+" "+s);
        }
        
        try {
            RSAPublicKey pubKey = PEMUtil.readRSAPublicKey(
                    new InputStreamReader(
                            LicenseContainer.class.getResourceAsStream("/public_key.pem")));
            System.out.println(""+pubKey);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            System.out.println("\nLicense decryption algo:"+cipher.getAlgorithm()+" blockSize:"+cipher.getBlockSize()+
                        " provider:"+cipher.getProvider()+" params:"+cipher.getParameters());
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Sets the Customer that every command uses.
     */
    protected void bind(Customer s) {
        this.customer = s;
    }
}
