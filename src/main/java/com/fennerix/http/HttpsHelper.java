package com.fennerix.http;

import com.fennerix.security.AuthProxy;
import com.fennerix.security.ProxyUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class HttpsHelper {

    /**
     * An HTTP client that verifies servers with the JVM's trust store and goes through the proxy in
     * force.
     */
    public static AbstractHttpClient getHttpClient() throws GeneralSecurityException {
        AbstractHttpClient client = new DefaultHttpClient();
        configProxy(client);
        return client;
    }

    /**
     * Routes the client through ProxyUtil's proxy when it is an enabled HTTP proxy.
     */
    public static void configProxy(AbstractHttpClient httpClient) {
        Proxy p = ProxyUtil.getProxy();
        if (p == null || p.type() != Proxy.Type.HTTP || (p instanceof AuthProxy && !((AuthProxy) p).getEnabled())) {
            return;
        }
        InetSocketAddress a = (InetSocketAddress) p.address();
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(a.getHostString(), a.getPort()));
    }
}
