/*
 * Reads and checks the parsed Apache Commons CLI options for the tool. The value getters turn
 * optional arguments into typed results and return null when an option is absent, so callers can
 * tell "not given" apart from a real value. The server URL is looked up on the command line first
 * and in PropertyTools second, and an explicit URL is written back there. The verify and validate
 * methods report problems through CommonTools.exitWithErrorMessage, which ends the process with
 * status 1, so code after such a call runs only when the check passed.
 */
package com.welvitro.virtservercli.tools;

import com.welvitro.virtservercli.VirtServerCliMessages;
import com.welvitro.virtservercli.client.api.ClientCredentials;
import com.welvitro.virtservercli.common.tools.PropertyTools;
import com.welvitro.virtservercli.proxy.constants.ProxyConstants;

import java.io.Console;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

public class CommandLineTools {

    private static boolean hasUsernameArgument(final CommandLine commandLine) {
        return commandLine.hasOption("u");
    }

    public static boolean hasCredential(final CommandLine commandLine) {
        return hasUsernameArgument(commandLine) && commandLine.hasOption("pw");
    }

    /**
     * Tri-state result: null when -a is absent or empty, otherwise Boolean.valueOf, which gives
     * TRUE only for "true" in any letter case, so "yes" or "1" become FALSE rather than an error.
     */
    public static Boolean isAutoStart(final CommandLine commandLine) {
        String autoStartString = commandLine.getOptionValue("a");
        if (StringUtils.isEmpty(autoStartString)) {
            return null;
        }
        return Boolean.valueOf(autoStartString);
    }

    /**
     * Null means no -p was given; text such as "80a" becomes an IllegalArgumentException carrying
     * the raw value.
     */
    public static Integer getPort(final CommandLine commandLine) {
        String portString = commandLine.getOptionValue("p");
        if (StringUtils.isEmpty(portString)) {
            return null;
        }
        try {
            return Integer.valueOf(portString);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid port: " + portString);
        }
    }

    /**
     * An explicit -s wins and is stored under key "s", so later lookups without -s find it.
     * Without -s the stored value is used, and if none exists the process exits, so the final
     * return yields only a non-empty URL.
     */
    public static String getServerArgument(final CommandLine commandLine) {
        String serverUrl = commandLine.getOptionValue("s");
        PropertyTools properties = PropertyTools.getInstance();
        if (StringUtils.isNotEmpty(serverUrl)) {
            properties.setProperty("s", serverUrl);
            return serverUrl;
        }
        String lastServerUrl = properties.getProperty("s");
        if (StringUtils.isEmpty(lastServerUrl)) {
            CommonTools.exitWithErrorMessage("No value was provided for argument -s, --server" +
                    " and could not find a cached value. Please specify a valid virtserver host for -s and try again.");
        }
        return lastServerUrl;
    }

    public static boolean hasServerArgument(final CommandLine commandLine) {
        if (commandLine.hasOption("s")) {
            return true;
        } else {
            PropertyTools properties = PropertyTools.getInstance();
            String virtServer = properties.getProperty("s");
            return StringUtils.isNotEmpty(virtServer);
        }
    }

    /**
     * Needs a server, typed or stored, plus at least one value to change: -s host -a true passes,
     * -s host alone does not.
     */
    public static boolean hasAllUpdateArguments(final CommandLine commandLine) {
        return hasServerArgument(commandLine)
                && (commandLine.hasOption("p") || commandLine.hasOption("a"));
    }

    /**
     * Takes -u when given, otherwise prompts. Without an interactive console System.console() is
     * null and the process exits, so the null check has to stay ahead of readLine; readPassword
     * follows the same flow but reads without echo.
     */
    public static String readUsername(final CommandLine commandLine) {
        if (commandLine.hasOption("u")) {
            return commandLine.getOptionValue("u");
        } else {
            CommonTools.printMessage("Enter the user name:");
            Console console = System.console();
            if (console == null) {
                CommonTools.exitWithErrorMessage(VirtServerCliMessages.NOT_ALL_LOGIN_PARAMETERS_MESSAGE);
            }
            return console.readLine();
        }
    }

    public static String readPassword(final CommandLine commandLine) {
        if (commandLine.hasOption("pw")) {
            return commandLine.getOptionValue("pw");
        } else {
            CommonTools.printMessage("Enter the password:");
            Console console = System.console();
            if (console == null) {
                CommonTools.exitWithErrorMessage(VirtServerCliMessages.NOT_ALL_LOGIN_PARAMETERS_MESSAGE);
            }
            return new String(console.readPassword());
        }
    }

    /**
     * Checks run in this order and the first failure ends the process; only the -u/-pw notice
     * outside -login is a warning that lets execution continue.
     */
    public static void verifyCommandLineOptions(final CommandLine commandLine) {
        if ((commandLine.hasOption("u") || commandLine.hasOption("pw")) && !commandLine.hasOption("login")) {
            CommonTools.printMessage("WARNING: The usage of the -u and -pw parameters with this operation has been deprecated." +
                    " Use these parameters only with the -login operation.");
        }

        if (commandLine.hasOption("t")) {
            try {
                // parseInt accepts a sign, so "-5" parses and reaches the negative check, while
                // "abc" or "1.5" land in the catch; both paths exit.
                int timeout = Integer.parseInt(commandLine.getOptionValue("t"));
                if (timeout < 0) {
                    CommonTools.exitWithErrorMessage("Timeout cannot be negative");
                }
            } catch (NumberFormatException e) {
                CommonTools.exitWithErrorMessage("Timeout must be an integer");
            }
        }

        if (commandLine.hasOption("r") && commandLine.hasOption("c")) {
            CommonTools.exitWithErrorMessage("Replace and clone cannot be combined");
        }

        validateProxyConfigurations(commandLine);
    }

    /**
     * Null means no client credentials were given, and both values build a ClientCredentials.
     * Exactly one, such as -clientid alone, is thrown to the caller rather than ending the
     * process.
     */
    public static ClientCredentials readClientCredentials(final CommandLine commandLine) throws ClientCredentials.MissingArgsException {
        String clientId = commandLine.getOptionValue("clientid");
        String clientSecret = commandLine.getOptionValue("clientsecret");
        if (clientId == null && clientSecret == null) {
            return null;
        } else if (clientId != null && clientSecret != null) {
            return new ClientCredentials(clientId, clientSecret);
        } else {
            throw new ClientCredentials.MissingArgsException("Please specify a client ID and a client secret");
        }
    }

    private static void validateProxyConfigurations(final CommandLine commandLine) {
        validateSetProxyConfigurations(commandLine);
        validateUpdateProxyConfigurations(commandLine);
    }

    /**
     * For -setproxy the mode is mandatory and must be a listed value; host details are checked
     * only when that mode is manual.
     */
    private static void validateSetProxyConfigurations(final CommandLine commandLine) {
        if (!commandLine.hasOption("setproxy")) {
            return;
        }
        if (!commandLine.hasOption("proxymode")) {
            CommonTools.exitWithErrorMessage("-proxymode is required.");
        }
        validateProxyModeValues(commandLine);
        validateProxyAddress(commandLine);
    }

    /**
     * For -updateproxy every field is optional, but a given type or mode must still be a listed
     * value, and manual mode still needs the full address.
     */
    private static void validateUpdateProxyConfigurations(final CommandLine commandLine) {
        if (!commandLine.hasOption("updateproxy")) {
            return;
        }
        if (commandLine.hasOption("proxytype")) {
            validateProxyTypeValues(commandLine);
        }
        if (commandLine.hasOption("proxymode")) {
            validateProxyModeValues(commandLine);
        }
        validateProxyAddress(commandLine);
    }

    private static void validateProxyModeValues(final CommandLine commandLine) {
        if (!ProxyConstants.PROXY_MODE_LIST.contains(commandLine.getOptionValue("proxymode"))) {
            CommonTools.exitWithErrorMessage(String.format("Please use proxy mode values from available options: %s", ProxyConstants.PROXY_MODE_LIST));
        }
    }

    private static void validateProxyAddress(final CommandLine commandLine) {
        if (!isManualProxyMode(commandLine)) {
            return;
        }
        if (!commandLine.hasOption("proxytype")
                || !commandLine.hasOption("proxyhost")
                || !commandLine.hasOption("proxyport")) {
            CommonTools.exitWithErrorMessage("-proxytype, -proxyhost and -proxyport is required for manual mode.");
        }
        validateProxyTypeValues(commandLine);
        String port = commandLine.getOptionValue("proxyport");
        // In this commons-lang StringUtils, isNumeric returns true for an empty string, so the
        // isEmpty test is what rejects it. A null port fails isNumeric first, so isEmpty never
        // sees null; "-1" and " 8080" fail too.
        if (!StringUtils.isNumeric(port) || port.isEmpty()) {
            CommonTools.exitWithErrorMessage("Proxy port must be a numeric value.");
        }
    }

    private static boolean isManualProxyMode(CommandLine commandLine) {
        // The literal comes first, so an absent -proxymode gives false instead of a
        // NullPointerException; the match is case-sensitive, so "Manual" is not manual.
        return "manual".equals(commandLine.getOptionValue("proxymode"));
    }

    private static void validateProxyTypeValues(final CommandLine commandLine) {
        if (!ProxyConstants.PROXY_TYPE_LIST.contains(commandLine.getOptionValue("proxytype"))) {
            CommonTools.exitWithErrorMessage(String.format("Please use proxy type values from available options: %s", ProxyConstants.PROXY_TYPE_LIST));
        }
    }
}
