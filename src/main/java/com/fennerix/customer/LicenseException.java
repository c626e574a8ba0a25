package com.fennerix.customer;

/**
 * Exception that is thrown when the some problem with the underlying license
 * has been detected.
 */
public class LicenseException extends Exception
{
  private static final long serialVersionUID = 7976599666868957390L;
  /**
   * Null unless the message-and-status constructor is used.
   */
  private LicenseStatus status;


  public LicenseException(String msg)
  {
    super(msg);
  }
  
  /**
   * Allows associating a license status with the exception.
   * 
   * @param msg
   * @param status
   */
  public LicenseException(String msg, LicenseStatus status)
  {
    // toString appends the status again, so the message and the toString output both include it.
    super(msg + ": "+status);
    this.status = status;
  }
  
  public LicenseException(String msg, Throwable t)
  {
    super(msg, t);
  }


  public LicenseStatus getStatus()
  {
    return status;
  }
  
  @Override
  public String toString()
  {
    String toStr = super.toString();
    if (status != null)
    {
      toStr += " : "+status;
    }
    return toStr;
  }
}
