package com.fennerix.customer;

import com.fennerix.customer.impl.CustomerImpl;
import com.fennerix.http.HttpsHelper;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpecs;
import com.fennerix.security.ISLSecurity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHeader;

/**
 ***************************************************************************
 * Utility methods for working with the Customer interface
 ***************************************************************************
 */
public class CustomerUtil
{
	public static boolean isDevLicense = false;

	/**
	 * Initializes the security subsystem
	 */
	public static void initSecurity()
	{
		ISLSecurity.init();
	}

	/**
	 * Creates an ISL HttpClient
	 *
	 * @return
	 */
	public static AbstractHttpClient getHttpClient()
	{
		try
		{
			return HttpsHelper.getHttpClient();
		}
		catch (GeneralSecurityException e)
		{
			// Wraps the checked exception so callers need not declare it; a TLS setup failure
			// surfaces as an unchecked error at first use.
			throw new RuntimeException("Failed to instantiate HTTP client", e);
		}
	}

	/**
	 * Configure any proxy setting for the supplied client
	 * @param httpClient
	 */
	public static void configProxy(AbstractHttpClient httpClient)
	{
		HttpsHelper.configProxy(httpClient);
	}

	/**
	 * Returns custom headers to be included with every request back to tracker-registration or any other
	 * infra-sight server.  
	 * 
	 * @param customer Customer object to get IDs from
	 * @return
	 */
	public static Header[] getCustomerHeaders(Customer customer)
	{
		// Each header is added only when its value is present, so the returned array may be empty.
		List<Header> headers = new ArrayList<>();		
		//add organizationId, organizationName, licenseInstanceId to registration requests
		if (customer.getLicenseStatus() != null)
		{
			LicenseStatus licenseStatus = customer.getLicenseStatus();
			if (licenseStatus.getProperty(LicenseProperties.ORGANIZATION_ID) != null)
			{
				headers.add(new BasicHeader("organizationId", licenseStatus.getProperty(LicenseProperties.ORGANIZATION_ID)));
			}
			if (licenseStatus.getProperty(LicenseProperties.ORGANIZATION_NAME) != null)
			{
				headers.add(new BasicHeader("organizationName", licenseStatus.getProperty(LicenseProperties.ORGANIZATION_NAME)));
			}
			if (licenseStatus.getProperty(LicenseProperties.LICENSE_INSTANCE_ID) != null)
			{
				// The license instance ID property is cast to UUID and sent in its string form.
				headers.add(new BasicHeader("licenseInstanceId", ((UUID)licenseStatus.getProperty(LicenseProperties.LICENSE_INSTANCE_ID)).toString()));
			}
		}
		//the customer interface does not contain these methods, but the implementations do
		CustomerImpl impl = (CustomerImpl)customer;
		if (impl.getMachineID() != null)
		{
			headers.add(new BasicHeader("machineId", impl.getMachineID()));
		}
		if (impl.getMachineName() != null)
		{
			headers.add(new BasicHeader("machineName", impl.getMachineName()));
		}
		// A null or blank token adds no Authorization header rather than sending an empty bearer
		// value.
		if (customer.getToken() != null && !customer.getToken().isBlank())
		{
			headers.add(new BasicHeader("Authorization", "Bearer " + customer.getToken()));
		}
		return headers.toArray(new Header[headers.size()]);
	}
	
	/**
	 * Returns true if the license is determined to be a V3 data model license.
	 * 
	 * @param status
	 * @return
	 */
	public static boolean isV3License(LicenseStatus status)
	{
		// A null status counts as not V3.
		if (status != null)
		{
			if (status.getVersion() != LicenseVersion.V3)
			{
				return false;
			}
			else
			{
				// A V3 version alone is not enough: any active LEGACY module marks the license as
				// not V3. A null module set counts as having no modules.
				Set<ActiveLicenseModule> modules = status.getActiveModules();
				if (modules != null)
				{
					for (ActiveLicenseModule module : modules)
					{
						if (LicenseModuleSpecs.LEGACY.getId().equals(module.getId()))
						{
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}
}
