package com.fennerix.customer;

import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpec;

import java.util.Collection;
import java.util.Set;

/**
 ***************************************************************************
 * Defines a customer and all the entitlements/features that the customer can
 * have
 ***************************************************************************
 */
public interface Customer
{

	/**
	 * the customer's Id of installation
	 *
	 * @return string format UUID
	 */
	public String getId();

	/**
	 * Returns the customer's name
	 *
	 * @return
	 */
	public String getName();

	/**
	 * Gets and returns the installation token.
	 *
	 * @return
	 */
	public String getToken();

	/**
	 * Registers a customer's token.  This is used for proxy installations.
	 * @param token
	 */
	public void registerToken(String token);

	/**
	 * Forces an installation token to a specific value.  This is used for development as a way 
	 * of injecting a token without forcing an install token exchange that requires a registration
	 * server.
	 * 
	 * @param token
	 */
	public void overrideToken(String token);
	
	/**
	 * Gets the credential prefix names.
	 *
	 * @return
	 */
	public Collection<String> listSecureStorageIds();

	/**
	 * Returns the customer's specialized location to perform the update check
	 *
	 * @return
	 */
	public String getUpdateUrl();

	/**
	 * Returns the customer's specialized location to perform the heartbeat check
	 *
	 * @return
	 */
	public String getHeartbeatUrl();

	/**
	 * Returns the VSync URL.
	 *
	 * @return
	 */
	public String getVSyncUrl();

	/**
	 * Returns the customer's specialized LIBI server location
	 *
	 * @return
	 */
	public String getLibiUrl();

	/**
	 * Returns the BU updates setting.
	 *
	 * @return
	 */
	public String getBuUpdates();

	/**
	 * Returns the customer's specialized graph/log store server location
	 *
	 * @return
	 */
	public String getGraphLogStoreUrl();

	/**
	 * returns the encrypted license that has XML encoded payload for use on
	 * offline systems
	 *
	 * @return
	 */
	public EncryptedLicense getEncryptedLicense();

	/**
	 * Register the specified license
	 *
	 * @param encLic
	 * @return decoded licensed status from the encrypted license
	 * @throws LicenseException
	 */
	public LicenseStatus registerLicense(EncryptedLicense encLic) throws LicenseException;

	/**
	 * Call this method to change the customer's license's start and end dates.
	 *
	 * @param startDate
	 * @param endDate
	 * @throws LicenseException
	 */
	public void setLicenseDates(Long startDate, Long endDate) throws LicenseException;

	/**
	 * Returns a readable version of the license being used by this customer -
	 * which is either the saved or default license
	 *
	 * @return
	 */
	public LicenseStatus getLicenseStatus();

	/**
	 * Re-checks the license even if previously checked.
	 *
	 * @return
	 */
	public LicenseStatus checkLicenseStatus();

	/**
	 * Gets a set of license module entries that can be used with the current 
	 * license.  This is used to work with a UI.
	 */
	public Set<LicenseModuleSpec> getAvailableLicenseModuleSpecs();
	
	/**
	 * Sets a complete set of license module configurations.
	 * 
	 * @param modules
	 * @throws LicenseException
	 */
	public void setLicenseModules(Set<ActiveLicenseModule> modules) throws LicenseException;
	
	/**
	 * Activates a license module of a particular type.  This method handles a single, non-count based module.  
	 * 
	 * @param moduleId
	 * @return boolean indicator whether all provisioning was processed.
	 */
	public boolean activateModule(String moduleId, boolean activate,String key) throws LicenseModuleException;
	
	/**
	 * Returns a string representing the reason why the module cannot be toggled.  Returning null or blank string implies that the user can toggle, otherwise a message similar to "this module cannot be toggled :)" will be present.
	 */
	public String canToggleModule(String moduleId);
	
	/**
	 * this method will show/hide a module associated with a sub module
	 */
	public boolean showHiddenModule(String moduleId, boolean show);
}
