package com.fennerix.customer;

import com.fennerix.http.HttpsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 ***************************************************************************
 * Defines an encrypted license that can be passed around
 ***************************************************************************
 */
public class EncryptedLicense
{
	private static String COOKIE_HEADER_NAME = "Cookie";

	/**
	 * Stored as given. The constructor and getEncryptedData share this array with callers rather
	 * than copying it.
	 */
	private byte[] encryptedData;

	/**
	 * Create a new encrypted license from data bytes.
	 * 
	 * @param encryptedData
	 *            - encrypted license data bytes
	 */
	public EncryptedLicense(byte[] encryptedData)
	{
		this.encryptedData = encryptedData;
	}

	/**
	 * Private so that object is only created via reading an input stream via
	 * "read" static method.
	 */
	private EncryptedLicense()
	{
	}

	/**
	 * Creates a new encrypted license by reading bytes from an input stream.
	 * The input stream is not closed -- it is up to the caller.
	 * 
	 * @param input
	 * @return EncryptedLicense
	 * @throws IOException
	 */
	public static EncryptedLicense read(InputStream input) throws IOException
	{
		EncryptedLicense el = new EncryptedLicense();
		el.encryptedData = readAll(input);
		return el;
	}

	/**
	 * Creates a new encrypted license by reading an encrypted license file by
	 * opening the input stream and reading the bytes contained within.
	 * 
	 * @param licenseFile
	 * @return
	 */
	public static EncryptedLicense read(File licenseFile) throws IOException
	{
		// This overload opens the file itself, so it closes the stream even if reading fails.
		// read(InputStream) leaves closing to the caller.
		FileInputStream stream = new FileInputStream(licenseFile);
		try
		{
			return read(stream);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Download an encrypted license from the specified URL
	 * 
	 * @param urlString
	 * @return
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static EncryptedLicense download(String urlString) throws GeneralSecurityException, IOException
	{
		// This overload sends no Cookie header.
		return download(urlString, null);
	}

	/**
	 * Download an encrypted license from the specified URL
	 * 
	 * @param urlString
	 * @param cookies
	 * @return
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static EncryptedLicense download(String urlString, String cookies) throws GeneralSecurityException, IOException
	{
		// Set up the connection
		HttpClient https = HttpsHelper.getHttpClient();
		// Connect to the URL and get the license data returned.
		HttpGet method = new HttpGet(urlString);
		if (cookies != null)
			method.addHeader(COOKIE_HEADER_NAME, cookies);
		HttpResponse res = https.execute(method);
		// Any status other than exactly 200, including other 2xx codes, fails before the body is
		// read.
		if (res.getStatusLine().getStatusCode() != 200)
		{
			throw new IOException("Server responded: " + res.getStatusLine());
		}
		// The whole response body is read into memory before the stream is closed.
		InputStream resp = res.getEntity().getContent();
		EncryptedLicense encLic = EncryptedLicense.read(resp);
		resp.close();
		return encLic;
	}

	/**
	 * Returns the encrypted data bytes for the license.
	 * 
	 * @return
	 */
	public byte[] getEncryptedData()
	{
		return encryptedData;
	}

	/**
	 * Writes this encrypted license to the specified output stream.
	 * 
	 * @param output
	 * @throws IOException
	 */
	public void write(OutputStream output) throws IOException
	{
		// Writes the raw bytes unchanged, then flushes but does not close the stream.
		output.write(encryptedData);
		output.flush();
	}

	/**
	 * Reads all from an input stream returning an array of bytes.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private static byte[] readAll(InputStream is) throws IOException
	{
		// Reads in chunks of up to 1024 bytes and grows the result by exactly each chunk's size.
		// For example, 1500 bytes arrive as 1024 then 476 and give a 1500-byte array. An empty
		// stream gives a zero-length array, never null. A read that returns 0 also ends the loop.
		int length = 1024;
		byte[] buffer = new byte[length];
		byte[] data = new byte[0];
		int read = 0;
		int offset = 0;
		while ((read = is.read(buffer)) > 0)
		{
			data = Arrays.copyOf(data, data.length + read);
			System.arraycopy(buffer, 0, data, offset, read);
			offset += read;
		}
		return data;
	}
}
