package com.fennerix.customer;

/**
 * Customer interface that can work with proxy installations
 */
public interface ProxyCustomer
{
  /**
   * Registers an encrypted license with the proxy server.
   * 
   * @param eLic
   * @return
   * @throws LicenseException
   */
  public LicenseStatus registerProxyLicense(EncryptedLicense eLic) throws LicenseException;
}
