/*
 * Builds the Apache Commons CLI option set for the virtserver CLI. initOptions registers every
 * option through add, which gives each one a long name (its own, or the short name repeated), a
 * value name, a description and its argument count. The set only describes syntax: which options
 * belong together, such as -n with -d or -p with -update, is stated in the descriptions, and no
 * option group or required flag enforces it.
 */
package com.welvitro.virtservercli.options;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class VirtServerCLIOptions {

    private VirtServerCLIOptions() { }

    /**
     * Each call builds a fresh Options; an add with a short name already present would replace the
     * earlier option in it.
     */
    public static Options initOptions() {
        Options options = new Options();
        add(options, "h", "help", 0, null, "Print this help");
        add(options, "v", "version", 0, null, "Print the version of the CLI");
        add(options, "s", "server", 1, "host:port", "VirtServer to connect to, for example http://localhost:9090; the last one given is remembered");
        add(options, "login", null, 0, null, "Log in to VirtServer with -u and -pw, or through OIDC when VirtServer uses it");
        add(options, "logout", null, 0, null, "Log out of VirtServer");
        add(options, "u", "username", 1, "name", "User name to log in with");
        add(options, "pw", "password", 1, "pw", "Password to log in with");
        // clientid and clientsecret are shared by OIDC login and -activatelicense; the parser does
        // not tie them to either command.
        add(options, "clientid", null, 1, "id", "OIDC client ID for a login with client credentials, or the SLM client ID with -activatelicense");
        add(options, "clientsecret", null, 1, "secret", "OIDC client secret for a login with client credentials, or the SLM client secret with -activatelicense");
        add(options, "t", "timeout", 1, "seconds", "Timeout of the HTTP requests to VirtServer, in seconds");
        add(options, "legacy", null, 0, null, "Use the legacy VirtServer API");
        add(options, "d", "deploy", 1, "project", "Deploy the virt named with -n from a ReadyAPI project file, composite project folder or zip, or an API specification");
        add(options, "deployall", null, 1, "project", "Deploy all virts of a ReadyAPI project file, composite project folder or zip");
        add(options, "n", "name", 1, "virt name", "Name of the virt to deploy");
        add(options, "r", "replace", 0, null, "With -d: replace the virt when it is already deployed");
        add(options, "c", "clone", 0, null, "With -d: deploy the virt again even when it is already deployed");
        // Values are kept as text: -p and -a set no type or range, so whether 8080 or true|false
        // is valid is not checked at parse time.
        add(options, "p", "port", 1, "port", "Port of the virt, with -d or -update");
        add(options, "a", "autostart", 1, "true|false", "Whether the virt starts with VirtServer, with -d or -update");
        add(options, "ppw", "projectpassword", 1, "pw", "Password of an encrypted project");
        add(options, "start", null, 1, "deployment id", "Start a deployed virt");
        add(options, "stop", null, 1, "deployment id", "Stop a running virt");
        // An args value of -1 becomes numberOfArgs(1) with optionalArg(true): -stopall alone
        // parses with no value, and -stopall p gives the value p; the same holds for -deleteall.
        add(options, "stopall", null, -1, "project", "Stop all running virts, or those of the given project");
        add(options, "delete", null, 1, "deployment id", "Delete a deployed virt");
        add(options, "deleteall", null, -1, "project", "Delete all deployed virts, or those of the given project");
        add(options, "update", null, 1, "deployment id", "Update the port (-p) and/or auto start (-a) of a deployed virt");
        add(options, "list", null, 0, null, "List the deployed virts");
        add(options, "ct", "createtag", 1, "tag", "Create a tag");
        add(options, "dt", "deletetag", 1, "tag", "Delete a tag");
        // HelpFormatter wraps the value name in angle brackets, so 'old> <new' prints as <old>
        // <new>; -ut a b yields the values a and b, and a missing second value is a parse error.
        add(options, "ut", "updatetag", 2, "old> <new", "Rename a tag");
        add(options, "at", "assigntag", 2, "deployment id> <tag", "Assign a tag to a deployed virt");
        add(options, "uat", "unassigntag", 2, "deployment id> <tag", "Unassign a tag from a deployed virt");
        add(options, "startwt", "startwithtag", 1, "tag", "Start all virts with the tag");
        add(options, "stopwt", "stopwithtag", 1, "tag", "Stop all virts with the tag");
        add(options, "audit", null, 0, null, "Print the audit log");
        add(options, "setproxy", null, 0, null, "Save the proxy configuration given with the -proxy options");
        add(options, "updateproxy", null, 0, null, "Change the saved proxy configuration with the -proxy options given");
        add(options, "removeproxy", null, 0, null, "Remove the saved proxy configuration");
        add(options, "listproxy", null, 0, null, "Print the saved proxy configuration");
        add(options, "proxymode", null, 1, "manual|automatic", "Proxy mode: manual, or automatic to use the system's proxy settings");
        add(options, "proxytype", null, 1, "http|https|socks", "Proxy type, for manual mode");
        add(options, "proxyhost", null, 1, "host", "Proxy host, for manual mode");
        add(options, "proxyport", null, 1, "port", "Proxy port, for manual mode");
        add(options, "proxyusername", null, 1, "user", "Proxy user name");
        add(options, "proxypassword", null, 1, "pw", "Proxy password");
        // No value separator is set, so h1,h2 arrives as one value string, and any splitting on
        // commas happens after parsing.
        add(options, "proxyexcludehosts", null, 1, "h1,h2", "Hosts reached without the proxy, separated by commas; host:port and * wildcards are allowed");
        add(options, "nu", "adduser", 1, "user", "Add a user, with the password given by -npw");
        add(options, "npw", "newpassword", 1, "pw", "Password of the new user");
        add(options, "du", "deleteuser", 1, "user", "Delete a user");
        add(options, "eu", "edituser", 1, "user", "Edit a user: the password with -epw and/or the role with -er");
        add(options, "epw", "editpassword", 1, "pw", "New password of the edited user");
        add(options, "er", "editrole", 1, "role", "New role of the edited user: admin or user");
        add(options, "enumerateusers", null, 0, null, "List the users");
        add(options, "getservername", null, 0, null, "Print the server name");
        add(options, "setservername", null, 1, "name", "Set the server name");
        add(options, "activatelicense", null, 0, null, "Activate an SLM license with -licenseaccesskey, or -licenseserver with an access key or -clientid and -clientsecret");
        add(options, "deactivatelicense", null, 0, null, "Deactivate the license");
        add(options, "getlicense", null, 0, null, "Print the license information");
        add(options, "licenseaccesskey", null, 1, "key", "SLM access key");
        add(options, "licenseserver", null, 1, "url", "SLM license server");
        add(options, "licenseissuer", null, 1, "issuer", "License issuer; only SLM is accepted");
        return options;
    }

    // args: the number of arguments, -1 for one optional argument; an option without a long name answers to --name too
    private static void add(Options options, String name, String longName, int args, String argName, String description) {
        // argName is null only for flags, and help prints a value name only for options that take
        // arguments.
        Option.Builder builder = Option.builder(name).longOpt(longName != null ? longName : name).argName(argName).desc(description);
        // Flags (args 0) skip these calls and keep Commons CLI's default of taking no argument;
        // for args 2, numberOfArgs(2) with optionalArg(false) makes both values required.
        if (args != 0) {
            builder.numberOfArgs(Math.abs(args)).optionalArg(args < 0);
        }
        options.addOption(builder.build());
    }
}
