package com.fennerix.customer.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class reads the resource default.properties located next to this class.
 * Returns null if it is missing or cannot be read.
 */
public class Defaults
{
	/**
	 * Reads the file on every call; a read failure prints a stack trace and returns null, the same
	 * as a missing resource.
	 */
	public static Properties get()
	{
		Properties defaults=null;
		InputStream is = Defaults.class.getResourceAsStream("default.properties");
		if(is!=null)
		{
			try
			{
				Properties p = new Properties();
				p.load(is);
				is.close();
				defaults=p;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return defaults;
	}
}
