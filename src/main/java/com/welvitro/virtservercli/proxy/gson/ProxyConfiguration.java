/*
 * Carries a saved proxy setup as a bean of private fields with getters and setters: mode, type,
 * host, port, optional credentials and the hosts that bypass the proxy. Port is an Integer, so it
 * can be absent (null) rather than zero, like any other field that is never set. Nothing here
 * checks the fields or how they depend on each other.
 */
package com.welvitro.virtservercli.proxy.gson;

import java.util.List;

public class ProxyConfiguration {
    private String proxyMode;
    private String proxyType;
    private String host;
    private Integer port;
    private String username;
    private String password;
    /**
     * Each entry is a host, possibly host:port or with * wildcards, as the -proxyexcludehosts help
     * describes; null until set.
     */
    private List<String> excludeHosts;

    public String getProxyMode() {
        return proxyMode;
    }

    public void setProxyMode(String proxyMode) {
        this.proxyMode = proxyMode;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getExcludeHosts() {
        return excludeHosts;
    }

    public void setExcludeHosts(List<String> excludeHosts) {
        this.excludeHosts = excludeHosts;
    }
}
