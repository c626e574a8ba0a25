package com.fennerix.customer;

import com.fennerix.license.module.LicenseModuleSpec;

import java.util.List;
import java.util.Set;

/**
 * Interface that enhances that Customer class with resource tracking
 * based on the controls in the license.
 */
public interface ResourceTypeManager
{
  /**
   * Return true if the specified item is permitted.  
   * 
   * An item is permitted if some module has enabled a specific item.
   * If no module was specified with an SKU, then ANY module will work.
   * 
   * @param resourceType
   * @param id
   * @return
   */
  public boolean isActive(ResourceType resourceType, String id);

  /**
   * Returns the list of active items for any module.
   * @param resourceType
   * @return Set of Strings representing IDs for the specified resource type for any modules
   */
  public Set<String> getActive(ResourceType resourceType);

  /**
   * Returns the list of active items for the specified module.  If the module
   * has no specific capabilities, an empty set will be returned.
   *  
   * @param resourceType
   * @param module
   * @return
   */
  public Set<String> getActiveForModule(ResourceType resourceType, LicenseModuleSpec module);
  
  /**
   * Sets the ids for the module and resource type.
   * 
   * @param rt
   * @param spec
   * @param ids
   * @return boolean indicating whether any module was updated or saved.
   */
  public boolean setActiveForModule(ResourceType rt, LicenseModuleSpec spec, Set<String> ids);
  
  /**
   * Returns a list of module specs that contain a particular string ID.
   * 
   * @param resType
   * @param id
   * @return
   */
  public List<LicenseModuleSpec> getModulesContaining(ResourceType resType, String id);
  
  /**
   * Returns a set of the currently active module IDs.
   * @return
   */
  public Set<String> getActiveModuleIds();

  /**
   * Returns the modules required by the type given its id.
   * 
   * @param rt
   * @param id
   * @return
   */
  public List<LicenseModuleSpec> getModulesRequired(ResourceType rt, String id);
}
