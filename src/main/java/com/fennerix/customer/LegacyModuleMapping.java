package com.fennerix.customer;

import com.fennerix.license.module.LicenseModuleSpecs;

/**
 * Helper class that defines mappings of string IDs to their new string IDs
 * so that we can handle the case where a customer has some entitlements from the 
 * customer injection file, but the code that invoked the "hasId" method is operating
 * with the newly defined IDs.
 */
public class LegacyModuleMapping
{
  /**
   * Returns the new ID that is being translated.  If the string passed in
   * is already in its new format, then that is returned.
   * 
   * @param id
   * @return
   */
  public static String translateModuleId(String id)
  {
    if ("ipinsight".equals(id))
    {
      return LicenseModuleSpecs.NETWORK.getId();
    }
    else if ("database".equals(id))
    {
      return LicenseModuleSpecs.DATABASE.getId();
    }
    else if ("subscription".equals(id))
    {
      // Both "subscription" and "license" map to the same CLOUD_SPEND ID.
      return LicenseModuleSpecs.CLOUD_SPEND.getId();
    }
    else if ("license".equals(id))
    {
      return LicenseModuleSpecs.CLOUD_SPEND.getId();
    }
    else
    {
      // Unknown IDs, and null, are returned unchanged.
      return id;
    }
  }
}
