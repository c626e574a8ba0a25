package com.fennerix.customer;

/**
 * License version
 */
public enum LicenseVersion
{
	/**
	 * CustomerUtil.isV3License accepts only V3 here, and then only without an active LEGACY
	 * module.
	 */
	NONE, LEGACY, V3
}
