package com.fennerix.customer;

import java.net.Proxy;

/**
 * Installation interface that describes the way to get installation-specific
 * information without re-loading the installation from disk.
 */
public interface Installation
{
  
  /**
   * Returns the machine id for the installation
   * 
   * @return
   */
  public String getMachineID();
  
  /**
   * Returns the machine name for the installation.
   * 
   * @return
   */
  public String getMachineName();

  /**
   * Returns the currently configured system proxy.
   * 
   * @return
   */
  public Proxy getSystemProxy();

  /**
   * Returns only the tracker specific proxy
   * 
   * @return
   */
  public Proxy getProxy();

  /**
   * Sets the tracker proxy.
   * 
   * @param p
   */
  public void setProxy(Proxy p);

  
}
