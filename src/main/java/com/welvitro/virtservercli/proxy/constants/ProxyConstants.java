/*
 * Lowercase names that the mode and type settings are compared against with case-sensitive equals;
 * PROXY_TYPE_LIST also serves as the set of URI schemes that may use a proxy.
 */
package com.welvitro.virtservercli.proxy.constants;

import java.util.Arrays;
import java.util.List;

public class ProxyConstants {
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String SOCKS = "socks";
    public static final String MANUAL = "manual";
    public static final String AUTOMATIC = "automatic";

    public static final List<String> PROXY_TYPE_LIST = Arrays.asList(HTTP, HTTPS, SOCKS);
    public static final List<String> PROXY_MODE_LIST = Arrays.asList(MANUAL,AUTOMATIC);
}
