/*
 * Gives access to operating-system and process metrics from the JDK-specific
 * OperatingSystemMXBean, reached only through reflection so there is no compile-time dependency on
 * it. The first call to instance() tries once to build a shared invoker and caches it. If the
 * interface or any of its eight getters is missing, construction throws, a warning is logged, and
 * null is returned then and on every later call. Each getter calls its cached Method on the bean
 * and turns any exception into null.
 */
package com.fennerix.customer.impl;

import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because the com.sun.management.OperatingSystemMXBean is not provided by all platforms
 * we dynamically create that MXBean.
 * 
 * To access the OperatingSystemMXBean you may invoke this class like:
 * <pre>OperatingSystemMXInvoker invoker = OperatingSystemMXInvoker.instance();
 * if (invoker != null) {
 *   Long committedVirtualMemorySize = invoker.getCommittedVirtualMemorySize();
 *   Double systemCpuLoad = invoker.getSystemCpuLoad();
 * }</pre>
 * 
 * The MXBean is only accessed by reflection if it is available. Otherwise
 * {@link #instance()} returns null, so check the instance for a null value.
 *
 */
public class OperatingSystemMXInvoker {
  private static final Logger log = LoggerFactory.getLogger(OperatingSystemMXInvoker.class);

  /**
   * Typed as PlatformManagedObject because the concrete interface is only known at runtime as a
   * Class.
   */
  private PlatformManagedObject osMXBean = null;

  private Method methodCommittedVirtualMemorySize = null;
  private Method methodTotalSwapSpaceSize = null;
  private Method methodFreeSwapSpaceSize = null;
  private Method methodProcessCpuTime = null;
  private Method methodFreePhysicalMemorySize = null;
  private Method methodTotalPhysicalMemorySize = null;
  private Method methodSystemCpuLoad = null;
  private Method methodProcessCpuLoad = null;

  /**
   * Set after the first attempt whether or not it succeeded, so a failed lookup is never retried.
   */
  private static boolean initDone = false;
  private static OperatingSystemMXInvoker instance = null;
  
  public static OperatingSystemMXInvoker instance() {
    if (!initDone) {
      try {
        instance = new OperatingSystemMXInvoker();
      }
      catch (Exception e) {
        log.warn("OperatingSystemMXBean not available: "+e);
      }
      initDone = true;
    }
    return instance;
  }
  
  
  /**
   * This class initializes itself via reflection in case the runtime has the
   * com.sun.management.OperatingSystemMXBean.
   */
  private OperatingSystemMXInvoker() throws Exception {
    // Throws ClassNotFoundException where the interface is absent, and that exception leaves the
    // constructor, so instance() keeps instance null.
    Class osClass = Class.forName ("com.sun.management.OperatingSystemMXBean");
    this.osMXBean = ManagementFactory.getPlatformMXBean(osClass);
    
    // getMethod throws NoSuchMethodException for any missing name, so an invoker exists only when
    // all eight methods are found.
    this.methodCommittedVirtualMemorySize = osClass.getMethod("getCommittedVirtualMemorySize");
    this.methodTotalSwapSpaceSize = osClass.getMethod("getTotalSwapSpaceSize");
      this.methodFreeSwapSpaceSize = osClass.getMethod("getFreeSwapSpaceSize");
      this.methodProcessCpuTime = osClass.getMethod("getProcessCpuTime");
      this.methodFreePhysicalMemorySize = osClass.getMethod("getFreePhysicalMemorySize");
      this.methodTotalPhysicalMemorySize = osClass.getMethod("getTotalPhysicalMemorySize");
      this.methodProcessCpuLoad = osClass.getMethod("getProcessCpuLoad");
      this.methodSystemCpuLoad = osClass.getMethod("getSystemCpuLoad");
  }
  
  
  public Long getCommittedVirtualMemorySize() {
    try {
      Long l = (Long)this.methodCommittedVirtualMemorySize.invoke(this.osMXBean);
      // A result of -1 is treated as no value, so -1 yields null while 1048576 is returned
      // unchanged.
      return l == null || l.longValue() == -1 ? null : l;
    }
    catch (Exception e) {
      return null;
    }
  }

  public Long getTotalSwapSpaceSize() {
    try {
      // No -1 check is made here, so the raw value passes through, and only an invocation or cast
      // failure gives null.
      return (Long)this.methodTotalSwapSpaceSize.invoke(this.osMXBean);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Long getFreeSwapSpaceSize() {
    try {
      return (Long)this.methodFreeSwapSpaceSize.invoke(this.osMXBean);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Long getProcessCpuTime() {
    try {
      return (Long)this.methodProcessCpuTime.invoke(this.osMXBean);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Long getFreePhysicalMemorySize() {
    try {
      return (Long)this.methodFreePhysicalMemorySize.invoke(this.osMXBean);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Long getTotalPhysicalMemorySize() {
    try {
      return (Long)this.methodTotalPhysicalMemorySize.invoke(this.osMXBean);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Method.invoke boxes the primitive result, so the load getters cast to Double while the size
   * and time getters cast to Long.
   */
  public Double getSystemCpuLoad() {
    try {
      return (Double)this.methodSystemCpuLoad.invoke(this.osMXBean);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Double getProcessCpuLoad() {
    try {
      return (Double)this.methodProcessCpuLoad.invoke(this.osMXBean);
    }
    catch (Exception e) {
      return null;
    }
  }

}
