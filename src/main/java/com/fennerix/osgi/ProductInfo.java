/*
 * Builds a small map that describes the running bundle, read from the bundle context that
 * CustomerImpl holds.
 */
package com.fennerix.osgi;

import com.fennerix.customer.impl.CustomerImpl;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class ProductInfo {

    /**
     * Name and version of the running product's bundle; empty outside a framework.
     */
    public static Map<String, Object> getReport() {
        Map<String, Object> report = new HashMap<>();
        BundleContext context = CustomerImpl.getContext();
        // With no context the empty map is returned, never null.
        if (context != null) {
            Bundle b = context.getBundle();
            // When the bundle has no name header, the map holds null under this key.
            report.put("name", b.getHeaders().get(Constants.BUNDLE_NAME));
            report.put("symbolicName", b.getSymbolicName());
            report.put("version", b.getVersion().toString());
        }
        return report;
    }
}
