/*
 * Checked exception with a message and an optional cause, declared by Customer.activateModule.
 */
package com.fennerix.customer;

public class LicenseModuleException extends Exception
{
	public LicenseModuleException(String msg, Throwable t)
	{
		super(msg, t);
	}

	public LicenseModuleException(String msg)
	{
		super(msg);
	}

	private static final long serialVersionUID = 7299005009705541861L;
}
