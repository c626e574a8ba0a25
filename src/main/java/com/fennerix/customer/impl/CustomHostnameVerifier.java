package com.fennerix.customer.impl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Verifies that a host matches an alias in the trust store, 
 * presumably the common name of the host, and the names of the certificate it presents.
 */
public class  CustomHostnameVerifier extends AbstractVerifier
{
/**
 * Holds aliases of certificate entries only; key entries are not collected.
 */
private List<String> aliases = new ArrayList<String>();

/**
 * @param trustStore
 */
public CustomHostnameVerifier(KeyStore trustStore)
{
	try
	{
		populateAliases(trustStore);
	}
	catch (KeyStoreException e)
	{
		// aliases() throws KeyStoreException when the store has not been loaded; it is rethrown
		// unchecked.
		throw new RuntimeException("Failed listing aliases from trust store", e);
	}
}

private void populateAliases(KeyStore trustStore) throws KeyStoreException
{
	for(Enumeration<String>en = trustStore.aliases(); en.hasMoreElements();)
	{
		String alias = en.nextElement();
		if(trustStore.isCertificateEntry(alias))
			aliases.add(alias);
	}
}

/* 
 * (non-Javadoc)
 * @see org.apache.http.conn.ssl.X509HostnameVerifier#verify(java.lang.String, java.lang.String[], java.lang.String[])
 */
@Override
public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
{
	// The host string is compared by exact, case-sensitive equality with a collected alias, then
	// with the certificate's names as a browser does.
	if(!aliases.contains(host))
		throw new SSLException("hostname '" +host + "' did not match any of the trusted");
	verify(host, cns, subjectAlts, false);
}

@Override
public final String toString() { 
    return "BROWSER_COMPATIBLE";
}

}
