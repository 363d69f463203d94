/*
 * Turns the proxy options of a parsed command line into a ProxyConfiguration.
 */
package com.welvitro.virtservercli.tools;

import com.welvitro.virtservercli.proxy.gson.ProxyConfiguration;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

public class ProxyConfigurationTools {

    private ProxyConfigurationTools() { }

    /**
     * Absent options stay null in the result. The port is set only when -proxyport is given,
     * because parseInt cannot take null, and a non-numeric port throws NumberFormatException here.
     */
    public static ProxyConfiguration parseConfigFromCommandLine(final CommandLine commandLine) {
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
        proxyConfiguration.setProxyMode(commandLine.getOptionValue("proxymode"));
        proxyConfiguration.setProxyType(commandLine.getOptionValue("proxytype"));
        proxyConfiguration.setHost(commandLine.getOptionValue("proxyhost"));
        if (commandLine.hasOption("proxyport")) {
            proxyConfiguration.setPort(Integer.parseInt(commandLine.getOptionValue("proxyport")));
        }
        proxyConfiguration.setUsername(commandLine.getOptionValue("proxyusername"));
        proxyConfiguration.setPassword(commandLine.getOptionValue("proxypassword"));
        if (commandLine.hasOption("proxyexcludehosts")) {
            // Blank input such as " " yields an empty list. Otherwise the untrimmed value is split
            // on commas with no per-item trimming, so "a.com, b.com" gives "a.com" and " b.com",
            // in an unmodifiable list from Stream.toList.
            String excludeHosts = commandLine.getOptionValue("proxyexcludehosts").trim();
            proxyConfiguration.setExcludeHosts(
                    StringUtils.isNotBlank(excludeHosts)
                            ? Arrays.stream(commandLine.getOptionValue("proxyexcludehosts").split(",")).toList()
                            : Collections.emptyList()
            );
        }
        return proxyConfiguration;
    }

}
