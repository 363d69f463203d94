/*
 * Supplies stored proxy credentials when the JVM asks the default authenticator for a password,
 * choosing per request between the configured username and password and the base class answer.
 */
package com.welvitro.virtservercli.proxy.authenticator;

import com.welvitro.virtservercli.proxy.gson.ProxyConfiguration;
import com.welvitro.virtservercli.proxy.utils.ProxyUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;

public class ProxyPasswordAuthenticator extends Authenticator {
    private final ProxyConfiguration proxyConfiguration;

    /**
     * Counts every callback, whichever branch follows, so five earlier calls of any type use up
     * the PROXY branch.
     */
    private int count = 0;

    public ProxyPasswordAuthenticator(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Proxy credentials are only offered for a limited number of requests
        count++;
        // && binds tighter than ||, so the limit guards only PROXY requests; SERVER requests over
        // a protocol such as SOCKS5 get credentials on any call outside automatic mode.
        if (count <= 5 && getRequestorType() == RequestorType.PROXY ||
                getRequestorType() == RequestorType.SERVER && !ProxyUtils.isAutoProxy(proxyConfiguration) && isSocksProtocol()) {
            return getProxyPasswordAuthentication();
        } else {
            return super.getPasswordAuthentication();
        }
    }

    private PasswordAuthentication getProxyPasswordAuthentication() {
        String proxyUsername = proxyConfiguration.getUsername();
        String proxyPassword = proxyConfiguration.getPassword();
        // Null if either value is blank.
        return (StringUtils.isNotBlank(proxyUsername) && StringUtils.isNotBlank(proxyPassword)) ?
                new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray()) : null;
    }

    private boolean isSocksProtocol() {
        return getRequestingProtocol().toUpperCase().contains("SOCKS");
    }
}
