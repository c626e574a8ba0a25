package com.fennerix.security;

import java.net.Proxy;
import java.net.SocketAddress;

/**
 * A proxy as configured by the user: it may be switched off, and may ask for authentication.
 */
public class AuthProxy extends Proxy {

    private final boolean enabled;

    private final boolean authEnabled;

    public AuthProxy(Type type, SocketAddress sa, boolean enabled, boolean authEnabled) {
        super(type, sa);
        this.enabled = enabled;
        this.authEnabled = authEnabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getAuthEnabled() {
        return authEnabled;
    }
}
