/*
 * Wires a ProxyConfiguration into the HTTP client: a selector decides per URI whether to go direct
 * or through a proxy, and a JVM-wide authenticator answers credential requests. getProxySelector
 * builds a manual, automatic or no-proxy selector from the mode and wraps it so non-http, https
 * and socks schemes go direct. ManualProxySelector calls the static exclude-host helpers for each
 * request, comparing the request host and its resolved address with each entry after matching the
 * entry's optional port.
 */
package com.welvitro.virtservercli.proxy.utils;

import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.selector.whitelist.ProxyBypassListSelector;
import com.github.markusbernhardt.proxy.util.UriFilter;
import com.welvitro.virtservercli.proxy.authenticator.ProxyPasswordAuthenticator;
import com.welvitro.virtservercli.proxy.constants.ProxyConstants;
import com.welvitro.virtservercli.proxy.gson.ProxyConfiguration;
import com.welvitro.virtservercli.proxy.selectors.AutomaticProxySelector;
import com.welvitro.virtservercli.proxy.selectors.ManualProxySelector;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.squareup.okhttp.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ProxyUtils {

    public void addProxySelector(ProxyConfiguration proxyConfiguration, OkHttpClient httpClient) {
        // Without a configuration the client keeps whatever selector it already has.
        if (null == proxyConfiguration) return;
        httpClient.setProxySelector(getProxySelector(proxyConfiguration));
    }

    public void addProxyAuthenticator(ProxyConfiguration proxyConfiguration) {
        // Authenticator.setDefault replaces the authenticator for the whole JVM, not just this
        // client.
        Authenticator.setDefault(new ProxyPasswordAuthenticator(proxyConfiguration));
    }

    private ProxySelector getProxySelector(ProxyConfiguration proxyConfiguration) {
        ProxySelector proxySelector = null;
        if (ProxyConstants.MANUAL.equals(proxyConfiguration.getProxyMode())) {
            proxySelector = getManualProxySelector(proxyConfiguration);
        } else if (ProxyConstants.AUTOMATIC.equals(proxyConfiguration.getProxyMode())) {
            proxySelector = new AutomaticProxySelector();
        }

        // A mode other than manual or automatic, including null, and a manual configuration that
        // yields no selector both end up with direct connections.
        if (null ==  proxySelector) {
            proxySelector = NoProxySelector.getInstance();
        }

        return filterHttpHttpsSocksProxy(proxySelector);
    }

    private ProxySelector getManualProxySelector(ProxyConfiguration proxyConfiguration) {
        String proxyHost = proxyConfiguration.getHost();
        int proxyPort = proxyConfiguration.getPort();
        Proxy.Type proxyType = getProxyType(proxyConfiguration);
        // A blank host or a type of "socks" yields null here, so a manual socks setup falls back
        // to direct connections in getProxySelector.
        if (!StringUtils.isNotBlank(proxyHost) || !StringUtils.isNotBlank(String.valueOf(proxyPort)) || ProxyConstants.SOCKS.equals(proxyConfiguration.getProxyType())) return null;
        return new ManualProxySelector(new Proxy(proxyType, InetSocketAddress.createUnresolved(proxyHost, proxyPort)),proxyConfiguration.getExcludeHosts());
    }

    // Requests whose scheme is not http, https or socks bypass the proxy
    public static ProxySelector filterHttpHttpsSocksProxy(ProxySelector proxySelector){
        // Returning true marks a URI for bypass; a null scheme matches no entry, because
        // equalsIgnoreCase(null) is false, so it bypasses too.
        return new ProxyBypassListSelector(Collections.singletonList((UriFilter) uri -> {
            for (String proxiedScheme : ProxyConstants.PROXY_TYPE_LIST) {
                if (proxiedScheme.equalsIgnoreCase(uri.getScheme())){
                    return false;
                }
            }
            return true;
        }),proxySelector);
    }

    private static Proxy.Type getProxyType(ProxyConfiguration proxyConfiguration) {
        // Only the exact lowercase "socks" gives SOCKS; http, https, null or anything else gives
        // HTTP, whose enum name matches after upper-casing.
        String proxyType = ProxyConstants.SOCKS.equals(proxyConfiguration.getProxyType()) ? ProxyConstants.SOCKS : ProxyConstants.HTTP;
        return Enum.valueOf(Proxy.Type.class, proxyType.toUpperCase());
    }

    public static boolean byPassProxyForAddress(List<String> excludeHostList, String requestHost, int requestPort) {
        // A null or empty list excludes nothing; blank entries are skipped and the first matching
        // entry ends the search.
        if (CollectionUtils.isEmpty(excludeHostList)) {
            return false;
        }

        for (String excludeHost : excludeHostList) {
            excludeHost = excludeHost.trim();
            if (StringUtils.isBlank(excludeHost)) {
                continue;
            }

            excludeHost = getHostAfterRemovingPort(excludeHost, requestPort);
            if (null == excludeHost) {
                continue;
            }

            if (doesAddressMatchAnyAddressInExcludeList(excludeHost, requestHost)) {
                return true;
            }
        }

        return false;
    }

    private static String getHostAfterRemovingPort(String excludeHost, int requestPort) {
        // Example: "db.local:5432" with request port 5432 returns "db.local"; with port 443, or -1
        // when the URI has no explicit port, it returns null and the entry is skipped. An entry
        // ending in ":" is returned whole.
        int portStartingIndex = excludeHost.indexOf(':');
        if (portStartingIndex >= 0 && excludeHost.length() > portStartingIndex + 1) {
            String excludePort = excludeHost.substring(portStartingIndex + 1);
            if (requestPort != -1 && excludePort.equals(String.valueOf(requestPort))) {
                return excludeHost.substring(0, portStartingIndex);
            }
            return null;
        } else {
            return excludeHost;
        }
    }

    private static boolean doesAddressMatchAnyAddressInExcludeList(String excludeHost, String requestHost) {
        // Without a wildcard both sides are resolved, so an entry and a request naming different
        // hosts still match when they resolve to the same address.
        String excludeIp = excludeHost.indexOf('*') >= 0 ? excludeHost:nslookup(excludeHost);
        String ip = nslookup(requestHost);
        // An exclude host containing "*" is used as a pattern instead of being resolved: "*" stands for any text
        Pattern pattern = Pattern.compile(Pattern.quote(excludeIp).replace("*", "\\E.*\\Q"));
        Matcher ipMatcher = pattern.matcher(ip);
        Matcher hostMatcher = pattern.matcher(requestHost);
        return ipMatcher.matches()||hostMatcher.matches() ;
    }

    private static String nslookup(String host) {
        try {
            // A host that cannot be resolved is returned as given, so matching falls back to plain
            // text comparison.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException ue) {
            return host;
        }
    }

    public static boolean isAutoProxy(ProxyConfiguration proxyConfiguration) {
        return ProxyConstants.AUTOMATIC.equals(proxyConfiguration.getProxyMode());
    }

    public static List<Proxy> getNoProxyList() {
        return Collections.singletonList(Proxy.NO_PROXY);
    }

}
