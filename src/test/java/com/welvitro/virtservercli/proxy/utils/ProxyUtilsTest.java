/*
 * Checks how ProxyUtils.byPassProxyForAddress matches a host and port against an exclusion list.
 * An empty list bypasses nothing, and blank entries are skipped. A "host:port" entry needs the
 * port to match too, and a "*" entry matches by pattern. Because "127.0.*" matches localhost, the
 * host's address is compared as well as its name.
 */
package com.welvitro.virtservercli.proxy.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProxyUtilsTest {

    @Test
    void excludedHostsBypassTheProxyByNamePortAndWildcard() {
        assertFalse(ProxyUtils.byPassProxyForAddress(List.of(), "localhost", 80));
        assertTrue(ProxyUtils.byPassProxyForAddress(List.of(" ", "localhost"), "localhost", 8089));
        assertTrue(ProxyUtils.byPassProxyForAddress(List.of("localhost:8089"), "localhost", 8089));
        assertFalse(ProxyUtils.byPassProxyForAddress(List.of("localhost:8089"), "localhost", 9090));
        assertTrue(ProxyUtils.byPassProxyForAddress(List.of("127.0.*"), "localhost", 443));
        assertFalse(ProxyUtils.byPassProxyForAddress(List.of("10.1.*"), "localhost", 443));
        assertTrue(ProxyUtils.byPassProxyForAddress(List.of("*host"), "localhost", 443));
        assertFalse(ProxyUtils.byPassProxyForAddress(List.of("27.0.0.1"), "localhost", 443));
    }
}
