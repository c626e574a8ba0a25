package com.fennerix.customer;

import java.util.Map;

/**
 * Supplies the licensable resources of one type, each under a String key.
 */
public interface ResourcePackage
{
	/**
	 * Returns licence resource objects for specified type
	 *
	 * @param type
	 * @return
	 */
	public Map<String, LicensableResource> getLicensableResources(ResourceType type);
}
