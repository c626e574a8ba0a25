/*
 * Builds a diagnostic snapshot as a map of named sections: platform facts about the JVM and OS,
 * the product report, and the properties of each StateInfo service registered in OSGi.
 * getAllStateInfo drives the collection and calls getPlatformInfo. getPlatformInfo also totals
 * garbage-collection time and passes it to checkGcStats. checkGcStats keeps static sample state
 * across calls and, when collection time is heavy over a window of at least five minutes, starts a
 * background thread dump at most once per hour. OS uptime comes from running an external command,
 * and the Windows result is cached after the first success.
 */
package com.fennerix.customer;

import com.fennerix.customer.impl.OperatingSystemMXInvoker;
import com.fennerix.osgi.ProductInfo;
import com.fennerix.setting.BackendMode;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateInfoUtil {

	private final static Logger log = LoggerFactory.getLogger(StateInfoUtil.class);

	/**
	 * May be null; every use is guarded, so the platform section then leaves out the OS memory,
	 * swap and CPU entries.
	 */
	private final static OperatingSystemMXInvoker osMXInvoker = OperatingSystemMXInvoker.instance();
	
	/**
	 * Epoch millis of the last heavy-GC thread dump. Starting at 0 means the first warning can
	 * always dump, since now minus 0 exceeds an hour.
	 */
	private static long lastgcThreadDump = 0;
	/**
	 * This field and the next hold the start time and cumulative GC time of the current sampling
	 * window. Both stay null until the first platform sample.
	 */
	private static Long lastgcSampleTime = null;
	private static Long lastgcCollectionTime = null;

	/**
	 * Stays null until a boot-time line is found, so a failed Windows lookup is retried on every
	 * call.
	 */
	private static String winStatsSince = null;
	
	public static Map<String, Map<String, Object>> getAllStateInfo(BundleContext context) {
		return getAllStateInfo(context, false);
	}

	/**
	 * Result keys are "platform", "product" and each service's source name. A later service
	 * reporting the same source name replaces the earlier entry.
	 */
	public static Map<String, Map<String, Object>> getAllStateInfo(BundleContext context, final boolean skipModelEngine) {
		long start = System.currentTimeMillis();
		Map<String, Map<String, Object>> info = new HashMap<String, Map<String,Object>>();
		Map<String, Long> times = new HashMap<String, Long>();
		
		long t1 = System.currentTimeMillis();
		info.put("platform", getPlatformInfo());
		long t2 = System.currentTimeMillis();
		times.put("platform", t2-t1);
		
		info.put("product", ProductInfo.getReport());
		times.put("product", System.currentTimeMillis()-t2);
		
		Collection<ServiceReference<StateInfo>> serviceRefs = new ArrayList<ServiceReference<StateInfo>>();
		try { serviceRefs.addAll(context.getServiceReferences(StateInfo.class, null)); } 
		catch (InvalidSyntaxException e) {/* never happens */}
		
		for (ServiceReference<StateInfo> sr: serviceRefs) {
			// An interrupt stops the loop early, and the entries gathered so far are still
			// returned.
			if (Thread.currentThread().isInterrupted()) {
				log.warn("Interrupted while iterating service asking for StateInfo");
				break;
			}
			try {
				long t3 = System.currentTimeMillis();
				// getService can return null for a service that has gone away. The continue still
				// passes through finally, so ungetService runs for every reference, including
				// skipped ones.
				StateInfo si = context.getService(sr);
				if(si==null) continue;
				if (skipModelEngine && "ModelEngine".equals(si.getSourceName())) {
					continue;
				}
				Map<String, Object> props = new HashMap<String, Object>();
				// Null property values are dropped, so callers see only keys that carry a value.
				for (Map.Entry<String, Object> pr : si.getProperties().entrySet()) {
					if (pr.getValue() != null) props.put(pr.getKey(), pr.getValue());
				}
				
				info.put(si.getSourceName(), props);
				long t4 = System.currentTimeMillis();
				// Each time covers getService plus getProperties. Skipped or failed services get
				// no entry.
				times.put(si.getSourceName(), t4-t3);
			} catch (Exception e) {
				log.error("Failed to get service: "+sr, e);
			} finally {
				context.ungetService(sr);
			}
		}
		long end = System.currentTimeMillis();
		// Times are joined in HashMap order, for example "platform: 12ms, product: 3ms, Foo:
		// 1100ms", and logged only when the whole call exceeded one second.
		if (end - start > 1000) {
			String serviceTimes = null;
			for (Map.Entry<String, Long> t : times.entrySet()) {
				if (serviceTimes == null) serviceTimes = t.getKey() + ": "+t.getValue()+"ms";
				else serviceTimes += ", " + t.getKey() + ": "+t.getValue()+"ms";
			}
			
			log.debug("Get all StateInfos took "+(end-start)+"ms > " + serviceTimes);
		}
		return info;
	}
	
	/**
	 * Returns null when the OS bean invoker is unavailable.
	 */
	public static Long getOSTotalPhysicalMemory() {
		if(osMXInvoker!=null) return osMXInvoker.getTotalPhysicalMemorySize();
		else return null;
	}
	
	/**
	 * The launchedByEclipse, runningInDocker and devMode flags are added only when true, so an
	 * absent key means false.
	 */
	private static Map<String, Object> getPlatformInfo() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("installId", ProgramSettings.instance().getInstallId());
		data.put("backendMode", BackendMode.getCurrent().toString().toLowerCase());
		if (SystemState.isLaunchedByEclipse()) {
			data.put("launchedByEclipse", true);
		}
		if (SystemState.isRunningInDocker()) {
			data.put("runningInDocker", true);
		}
		if (SystemState.isDevMode()) {
			data.put("devMode", true);
		}
		data.put("jvmUptime", ManagementFactory.getRuntimeMXBean().getUptime());
		data.put("jvmInstanceName", ManagementFactory.getRuntimeMXBean().getName());
		data.put("jvmName", ManagementFactory.getRuntimeMXBean().getVmName());
		data.put("jvmVendor", ManagementFactory.getRuntimeMXBean().getVmVendor());
		data.put("jvmVersion", ManagementFactory.getRuntimeMXBean().getVmVersion());
		data.put("jvmSpecVersion", ManagementFactory.getRuntimeMXBean().getSpecVersion());
		data.put("javaVendor", System.getProperty("java.vendor"));
		data.put("javaVersion", System.getProperty("java.version"));
		data.put("javaHome", System.getProperty("java.home"));
		data.put("localTime", new Date());
		data.put("osName", System.getProperty("os.name"));
		data.put("osVersion", System.getProperty("os.version"));
		data.put("osArch", System.getProperty("os.arch"));
		data.put("userName", System.getProperty("user.name"));
		// These three Runtime values are in bytes.
		data.put("runtime.maxMemory", Runtime.getRuntime().maxMemory());
		data.put("runtime.totalMemory", Runtime.getRuntime().totalMemory());
		data.put("runtime.freeMemory", Runtime.getRuntime().freeMemory());
		if(osMXInvoker!=null){
			data.put("osTotalMemory", osMXInvoker.getTotalPhysicalMemorySize());
			data.put("osFreeMemory", osMXInvoker.getFreePhysicalMemorySize());
			data.put("osCommittedVirtualMemory", osMXInvoker.getCommittedVirtualMemorySize());
			data.put("osTotalSwapSpace", osMXInvoker.getTotalSwapSpaceSize());
			data.put("osFreeSwapSpace", osMXInvoker.getFreeSwapSpaceSize());
			data.put("osProcessCpuLoad", osMXInvoker.getProcessCpuLoad());
			data.put("osSystemCpuLoad", osMXInvoker.getSystemCpuLoad());
		}
		data.put("runtime.availableProcessors", Runtime.getRuntime().availableProcessors());
		

		String osname = System.getProperty("os.name");
		if (osname != null) {
			osname = osname.toLowerCase();
			// The Windows test runs first, so any name containing "win" never reaches the
			// Unix-like branch. A failed command only logs a warning, and the map is still
			// returned.
			if (osname.contains("win")) {
				try {
					String stats = getWindowsStatsSince();
					if (stats != null) data.put("winStatsSince", stats);
				} catch (IOException e) {
					log.warn("Failed to get Windows stats", e);
				}
			}
			else if (osname.contains("mac") || osname.contains("nix") || osname.contains("nux") || osname.contains("aix")) {
				try {
					String nixUptime = getNixUptime();
					if (nixUptime != null) data.put("nixUptime", nixUptime);
				} catch (IOException e) {
					log.warn("Failed to get *nix uptime", e);
				}
			}
		}
		
		// Collectors report -1 when a value is undefined, so only positive values are summed. For
		// example, counts 10 and -1 give 10.
		long cc = 0;
		long ct = 0;
		for (GarbageCollectorMXBean bean: ManagementFactory.getGarbageCollectorMXBeans()) {
			long bcc = bean.getCollectionCount();
			if (bcc > 0) cc += bcc;
			
			long bct = bean.getCollectionTime();
			if (bct > 0) ct += bct;
		}
		data.put("gcCollectionCount", cc);
		data.put("gcCollectionTime", ct);
		checkGcStats(ct);
		
		return data;
	}
	
	/**
	 * A check happens only once at least five minutes have passed since the window start. For
	 * example, with a start of 1000 ms GC at t=0 and 70000 ms GC at t=300000, gcDur is 69000 and
	 * 69000/300000 = 0.23 ≥ 0.2, so a warning is logged.
	 */
	private static void checkGcStats(long gcCollectionTimeNow) {
		long now = System.currentTimeMillis();
		if (lastgcCollectionTime != null && lastgcSampleTime != null) {
			long dt = now - lastgcSampleTime;
			if (dt >= 5 * 60L * 1000L) {
				long gcDur = gcCollectionTimeNow - lastgcCollectionTime;
				
				// Should not use 20% or more of the last 5 minutes garbage collecting
				if (gcDur / (double)dt >= 0.2) {
					log.warn("GC collection time: " + gcDur + " ms " + "GC during the last " + dt + " ms");
					
					// The dump runs on its own thread so the caller collecting state is not held
					// up by logging every stack.
					if (now - lastgcThreadDump >= 3600000L) {
						lastgcThreadDump = now;
						new Thread("GcStatsThreadDump") { public void run() { threadDump(); }}.start();
					}
				}
			}
		}

		// The first call seeds the window. Later calls restart it only after five minutes, so each
		// window is compared once and then replaced.
		if (lastgcSampleTime == null || now - lastgcSampleTime >= 5 * 60L * 1000L) {
			lastgcCollectionTime = gcCollectionTimeNow;
			lastgcSampleTime = now;
		}
	}
	
	/**
	 * Logs one info entry per live thread with name, id, priority, state and frames. Any failure
	 * is logged at debug and not thrown.
	 */
	private static void threadDump() {
		try {
			Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
			for (final Map.Entry<Thread, StackTraceElement[]> st: traces.entrySet()) {
				Thread t = st.getKey();
				String stsum = '"'+t.getName()+"\" ID:"+t.getId()+" prio:"+t.getPriority()+" "+t.getState();
				for (StackTraceElement ste: st.getValue()) stsum += "\n    at "+ste;
				log.info(stsum);
			}
			log.debug("Thread dump logged for "+traces.size()+" live threads");
		} catch (Exception e) {
			log.debug("Thread dump failed", e);
		}
	}
	
	/**
	 * Runs wmic and keeps the first output line matching "20" followed by six digits. The finally
	 * block closes the process streams and destroys the process whether or not a line was found.
	 */
	private static String getWindowsStatsSince() throws IOException {
		if (winStatsSince != null) return winStatsSince;
		
		// Non-Windows systems get null without running a command.
		String osname = System.getProperty("os.name");
		if (osname != null && osname.toLowerCase().contains("win")) {
			Process p = Runtime.getRuntime().exec("wmic os get LastBootUpTime");
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line = null;
				while ((line = r.readLine()) != null) {
					if (line.matches("^20[0-9]{6}.*")) {
						winStatsSince = line;
						return winStatsSince;
					}
				}
			} finally {
				p.getOutputStream().close();
				p.getErrorStream().close();
				p.destroy();
			}
		}
		
		return null;
	}
	
	/*
	 *  15:18:55 up 2 days,  6:33,  0 users,  load average: 0.48, 0.66, 0.97
	 */
	private static String getNixUptime() throws IOException {
		// Returns only the first line of standard output, or null when there is none.
		Process p = Runtime.getRuntime().exec("uptime");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line = r.readLine();
			return line;
		} finally {
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.destroy();
		}
	}
	
}
