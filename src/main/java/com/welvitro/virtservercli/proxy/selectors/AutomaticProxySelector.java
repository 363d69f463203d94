/*
 * Picks proxies from the system's settings: the constructor runs ProxySearch's default search
 * once, and each select and connectFailed call goes to the selector it found. When the search
 * finds none, NoProxySelector stands in, so every URI is reached directly.
 */
package com.welvitro.virtservercli.proxy.selectors;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class AutomaticProxySelector extends ProxySelector {
    private final ProxySelector systemProxySelector;

    public AutomaticProxySelector() {
        ProxySelector found = ProxySearch.getDefaultProxySearch().getProxySelector();
        this.systemProxySelector = found != null ? found : NoProxySelector.getInstance();
    }

    @Override
    public List<Proxy> select(URI uri) {
        return systemProxySelector.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        systemProxySelector.connectFailed(uri, sa, ioe);
    }
}
