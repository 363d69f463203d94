/*
 * Proxy selector for manual mode: it sends every request through the one configured proxy unless
 * the request's host and port match an exclude entry, in which case it answers with a direct
 * connection.
 */
package com.welvitro.virtservercli.proxy.selectors;

import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.proxy.utils.ProxyUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class ManualProxySelector extends ProxySelector {
    private List<Proxy> proxyList = null;
    private List<String> excludeHosts = null;

    public ManualProxySelector(Proxy proxy,List<String> excludeHosts) {
        this.proxyList = Collections.singletonList(proxy);
        this.excludeHosts = excludeHosts;
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (!ProxyUtils.byPassProxyForAddress(excludeHosts,uri.getHost(), uri.getPort())) {
            return proxyList;
        }
        return ProxyUtils.getNoProxyList();
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // A failed proxy connection prints the exception and ends the process with status 1, so no
        // request continues after it.
        CommonUtils.printError(String.format("Connection to proxy failed due to : %s",ioe));
        System.exit(1);
    }
}
