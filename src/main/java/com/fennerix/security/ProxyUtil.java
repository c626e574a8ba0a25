package com.fennerix.security;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Holds the proxy in force and keeps the configured proxy in preferences.
 */
public class ProxyUtil {

    private static final String NODE = "proxy";

    private static volatile Proxy proxy = null;

    /**
     * Lets the JVM's ProxySelector also report the operating system's proxy settings.
     */
    public static void init() {
        if (System.getProperty("java.net.useSystemProxies") == null) {
            System.setProperty("java.net.useSystemProxies", "true");
        }
    }

    public static Proxy getProxy() {
        return proxy;
    }

    public static void setProxy(Proxy p) {
        proxy = p;
    }

    public static void storeProxy(Proxy p, Preferences preferences) throws BackingStoreException {
        Preferences node = preferences.node(NODE);
        InetSocketAddress a = (InetSocketAddress) p.address();
        node.put("type", p.type().name());
        node.put("host", a.getHostString());
        node.putInt("port", a.getPort());
        node.putBoolean("enabled", !(p instanceof AuthProxy) || ((AuthProxy) p).getEnabled());
        node.putBoolean("authEnabled", p instanceof AuthProxy && ((AuthProxy) p).getAuthEnabled());
        node.flush();
    }

    /**
     * Removes the proxy but leaves the node, so the proxy still counts as configured.
     */
    public static void removeProxy(Preferences preferences) throws BackingStoreException {
        Preferences node = preferences.node(NODE);
        node.clear();
        node.flush();
    }

    /**
     * The stored proxy, or null when there is none.
     */
    public static AuthProxy readProxy(Preferences preferences) throws BackingStoreException {
        if (!preferences.nodeExists(NODE)) {
            return null;
        }
        Preferences node = preferences.node(NODE);
        String host = node.get("host", null);
        if (host == null) {
            return null;
        }
        return new AuthProxy(Proxy.Type.valueOf(node.get("type", "HTTP")),
                InetSocketAddress.createUnresolved(host, node.getInt("port", 0)),
                node.getBoolean("enabled", true), node.getBoolean("authEnabled", false));
    }

    public static boolean proxyIsNeverConfigured(Preferences preferences) throws BackingStoreException {
        return !preferences.nodeExists(NODE);
    }

    /**
     * The JVM's proxy for an https address, or null when it goes direct.
     */
    public static Proxy getDefaultSystemProxy() {
        ProxySelector selector = ProxySelector.getDefault();
        if (selector != null) {
            for (Proxy p : selector.select(URI.create("https://example.com/"))) {
                if (p.type() != Proxy.Type.DIRECT) {
                    return p;
                }
            }
        }
        return null;
    }
}
