package com.fennerix.customer;

import com.fennerix.license.LicenseProperty;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpec;

import java.util.Set;
import java.util.UUID;

/**
 ***************************************************************************
 * This interface is implemented by the underlying license object whether it
 * is encrypted or not.  It allows the API writer to decode properties from the license
 * in a legible manner and check for certain features. 
 ***************************************************************************
 */
public interface LicenseStatus
{
	/**
	 * Computes and returns an integer hash code representing the license status.  The license status is
	 * equatable based on the hash comparison.
	 * 
	 * @return int indicating the hash code.
	 */
	public int hash();
	
	/**
	 * The ID of the license.
	 * @return
	 */
	public UUID getLicenseInstanceId();

	/**
	 * organization id
	 *
	 * @return
	 */
	public String getOrganizationId();

	/**
	 * machine id
	 *
	 * @return
	 */
	public String getMachineId();

	/**
	 * Install ID for which the license was created.
	 * 
	 * @return
	 */
	public String getInstallId();

	/**
	 * Returns the version of the license being decoded
	 *
	 * @return
	 */
	public LicenseVersion getVersion();

	/**
	 * Returns a bit-field specifying the status of the license (invalid,
	 * expired, etc)
	 *
	 * @return
	 */
	public int getStatusFlags();

	/**
	 * Returns the grace period end date.
	 *
	 * @return date represented as milliseconds since 1970
	 */
	public Long getGracePeriodEnd();

	/**
	 * Returns a set of modules that are licensed.
	 * 
	 * @return
	 */
	public Set<ActiveLicenseModule> getLicensedModules();

	/**
	 * Returns a set of modules that are licensed but only if they are within the grace period timing.
	 * 
	 * @return
	 */
	public Set<ActiveLicenseModule> getActiveModules();

	/**
	 * Returns true if the specified module is valid and actively licensed.
	 * 
	 * @param moduleSpec
	 * @return
	 */
	public boolean isValid(LicenseModuleSpec moduleSpec);

	/**
	 * Given a specific property, will return the appropriately typed license
	 * property
	 *
	 * @param property
	 * @return
	 */
	public <T> T getProperty(LicenseProperty<T> property);
}
