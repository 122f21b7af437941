/*
 * Holds a proxy username and password, shared through a lazily created instance that
 * DebugWebViewClient reads each time an auth request arrives.
 */
package com.webank.mbank.web.debug;

public class ProxyCredentials {
    private static ProxyCredentials instance;
    public ProxyCredentials() {

    }

    public ProxyCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Created on first call with both fields null until the setters run; objects made with the
     * public constructors are separate and never returned here.
     */
    public static ProxyCredentials getInstance() {
        if (null == instance) {
            instance = new ProxyCredentials();
        }
        return instance;
    }

    /**
     * Setters return this, so calls can be chained on getInstance().
     */
    public ProxyCredentials setUsername(String username) {
        this.username = username;
        return this;
    }

    public ProxyCredentials setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    private String username;
    private String password;
}
