/*
 * Parses the command line against one shared option set and runs everything from the constructor.
 * It first handles help, option checks, version, the HTTP timeout property and proxy settings.
 * Then it runs login or logout if asked, and then the first matching branch of a single if/else
 * chain of server actions. Each server action gets a VirtServerApi from setupApi. setupApi picks
 * the API version from the options, sets the endpoint and timeouts, refreshes OIDC, gets a token
 * (logging in first when credentials are given) and sets the Authorization header. Most branches
 * finish through the CommonTools exit helpers, and ApiExceptions go to ApiExceptionHandler. The
 * default API client from Configuration is shared state: the timeout and proxy steps change its
 * HTTP client, and performLogin puts its base path back after logging in.
 */
package com.welvitro.virtservercli;

import static com.welvitro.virtservercli.proxy.utils.ProxyConfigurationPersistenceUtils.getProxyConfiguration;
import static com.welvitro.virtservercli.proxy.utils.ProxyConfigurationPersistenceUtils.printProxyConfiguration;
import static com.welvitro.virtservercli.proxy.utils.ProxyConfigurationPersistenceUtils.removeProxyConfiguration;
import static com.welvitro.virtservercli.proxy.utils.ProxyConfigurationPersistenceUtils.saveProxyConfiguration;
import static com.welvitro.virtservercli.proxy.utils.ProxyConfigurationPersistenceUtils.updateProxyConfiguration;
import static com.welvitro.virtservercli.tools.CommandLineTools.getServerArgument;
import static com.welvitro.virtservercli.tools.CommandLineTools.hasServerArgument;
import static com.welvitro.virtservercli.tools.CommandLineTools.isAutoStart;
import static com.welvitro.virtservercli.tools.CommandLineTools.readClientCredentials;
import static com.welvitro.virtservercli.tools.CommandLineTools.verifyCommandLineOptions;
import static com.welvitro.virtservercli.tools.ProxyConfigurationTools.parseConfigFromCommandLine;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.Configuration;
import com.welvitro.virtservercli.client.api.ApiVersion;
import com.welvitro.virtservercli.client.api.ClientCredentials;
import com.welvitro.virtservercli.client.api.OidcAuthenticator;
import com.welvitro.virtservercli.client.api.OidcLoginInputs;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.api.responses.DeploymentResult;
import com.welvitro.virtservercli.client.api.tools.TokenTools;
import com.welvitro.virtservercli.client.model.Tag;
import com.welvitro.virtservercli.commands.ApiExceptionHandler;
import com.welvitro.virtservercli.commands.CommandManager;
import com.welvitro.virtservercli.common.tools.PropertyTools;
import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.gson.TagsSummary;
import com.welvitro.virtservercli.options.NewLineAfterDescHelpFormatter;
import com.welvitro.virtservercli.options.VirtServerCLIOptions;
import com.welvitro.virtservercli.proxy.gson.ProxyConfiguration;
import com.welvitro.virtservercli.proxy.utils.ProxyUtils;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;
import com.welvitro.virtservercli.xml.ProjectFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import com.squareup.okhttp.OkHttpClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

/**
 * Has no fields that change per run apart from the exception handler, and every action is chosen
 * and run inside the private constructor.
 */
public class VirtServerCLI  {

    /**
     * Built once for the class and used both by the parser in the constructor and by the help
     * printer, so the help text always matches what the parser accepts.
     */
    private static final Options options = VirtServerCLIOptions.initOptions();
    /**
     * Printed by buildVirtDeployments when -d is given without -n for a project file that is not
     * an API specification; in that case no deployment is added.
     */
    public final static String VIRTNAME_UNSPECIFIED_ERROR = "No virt name specified for flag -n. " +
            "When specifying --deploy, -n must also be specified.";
    /**
     * Read by updateHttpTimeout; only an all-digit value is used, and it is taken as seconds.
     */
    private final static String HTTP_TIMEOUT_SYSTEM_PROPERTY = "cli.http.timeout";
    private final ApiExceptionHandler apiExceptionHandler = new ApiExceptionHandler();
    /**
     * Long option names that the parser now rejects; validateUnparsedOptions strips the leading
     * dashes from the rejected option and checks it against this list to show a deprecation
     * message instead of the generic parse error.
     */
    private static final List<String> JPROD_OPTIONS = Arrays.asList("email", "firstname", "lastname", "licensefile");

    /**
     * All work happens in the constructor, so building the instance is the whole program run.
     */
    public static void main(String[] args) {
        new VirtServerCLI(args);
    }

    /**
     * terminateExecution is true for an explicit --login, which ends the process with code 0 after
     * success. It is false when performLogin calls this on the way to another command; then the
     * endpoint is forced to VERSION_3, because createServerApi chose the version from that other
     * command's options. The IAM response picks the login flow.
     */
    private void callLoginAPI(final CommandLine cmd, boolean terminateExecution) {
        // The return keeps the method from going on to build a client without a server if the exit
        // helper ever returns.
        if (!hasServerArgument(cmd)) {
            CommonTools.exitWithErrorMessage("Not all the flags needed for the login operation are present." +
                    " The needed flags are -u, -pw and -s");
            return;
        }
        try {
            final VirtServerApi api = createServerApi(cmd);

            // Login always needs the version 3 endpoint; for --login itself createServerApi
            // already picks VERSION_3, so only the embedded-login case needs the override.
            if (!terminateExecution) {
                api.setEndpoint(getServerArgument(cmd), ApiVersion.VERSION_3);
            }

            api.setClientEnvironment();

            // The IAM map supplies connectionType and, for OIDC, providerUrl and clientId; the
            // casts expect String values under these keys.
            Map<String, Object> iamResponse = api.getIam();
            String connectionType = (String) iamResponse.get("connectionType");
            // Only the exact string "oidc" takes the OIDC path; a missing or different
            // connectionType falls through to username/password login.
            if ("oidc".equals(connectionType)) {
                // Starts with the server-provided client id and no secret; both are replaced only
                // when client credentials were given on the command line.
                OidcLoginInputs loginInputs = new OidcLoginInputs((String) iamResponse.get("providerUrl"),
                        (String) iamResponse.get("clientId"),
                        null);
                // A null result keeps the IAM client id; incomplete credentials raise
                // MissingArgsException, which is caught below and shown as an error.
                ClientCredentials clientCredentials = readClientCredentials(cmd);
                if (clientCredentials != null) {
                    loginInputs.clientId = clientCredentials.clientId();
                    loginInputs.clientSecret = clientCredentials.clientSecret();
                }
                api.performOidcAuth(loginInputs);
            } else {
                // Legacy login reads username and password from the command line and sends them as
                // they are.
                String username = CommandLineTools.readUsername(cmd);
                String password = CommandLineTools.readPassword(cmd);
                api.loginLegacy(username, password);
            }

            // For an embedded login the method returns normally so the caller can go on to read
            // the stored token.
            if (terminateExecution) {
                CommonTools.exit(0);
            }
        } catch (ApiException exception) {
            this.apiExceptionHandler.handleApiException(exception);
        } catch (ClientCredentials.MissingArgsException exception) {
            CommonTools.exitWithErrorMessage(exception.getMessage());
        }
    }

    /**
     * Needs both -s and a stored session token; the token check comes before any request so a
     * logged-out user gets a clear message instead of a server error.
     */
    private void callLogoutAPI(final CommandLine cmd) {
        if (!hasServerArgument(cmd)) {
            CommonTools.exitWithErrorMessage("Not all the flags needed for the logout operation are present. The needed flag is -s");
            return;
        }

        // A null or zero-length token means no session has been stored, so there is nothing to log
        // out.
        String sessionToken = TokenTools.readToken();
        if (sessionToken == null || sessionToken.length() == 0) {
            CommonTools.exitWithErrorMessage("Please log in to perform the logout operation.");
            return;
        }
        try {
            // setupApi attaches the stored token as the Authorization header that the logout
            // request needs.
            final VirtServerApi api = setupApi(cmd);
            api.logout();
            CommonTools.exitWithMessage("The user is logged out");
        } catch (ApiException exception) {
            apiExceptionHandler.handleApiException(exception);
        }
    }


    /**
     * Prints usage for every option at a width of 120 characters and exits with code 0, so nothing
     * after it runs for -h or an empty command line.
     */
    private void callHelpAPI() {

        HelpFormatter formatter = new NewLineAfterDescHelpFormatter();
        formatter.setWidth( 120 );

        String header = "virtservercli --version|--login|--logout|--deploy|--start|--update|--list|--stop|--delete [options]";
        formatter.printHelp(header, options);
        CommonTools.exit(0);

    }

    /**
     * Reads the "version" key from the version.properties resource on the classpath and exits
     * after printing it.
     */
    private void printVersion() throws IOException {
        Properties properties = new Properties();
        properties.load(this.getClass().getClassLoader().getResourceAsStream("version.properties"));
        String versionMessage = String.format("CLI version: %s", properties.getProperty("version"));
        CommonTools.exitWithMessage(versionMessage);
    }

    /**
     * When credentials are on the command line, logs in first so a fresh token is stored, then
     * reads whatever token is stored; an empty token ends the run with a login prompt. The value
     * returned is used directly as the Authorization header in setupApi.
     */
    private String getTokenForAPI(final CommandLine commandLine) {
        if (CommandLineTools.hasCredential(commandLine)) {
            performLogin(commandLine);
        }
        String token = TokenTools.readToken();
        if (StringUtils.isEmpty(token)) {
            CommonTools.exitWithErrorMessage("CLI is not logged in. Cannot obtain the token from VirtServer. Please login to refresh token.");
        }
        return token;
    }

    /**
     * Saves the default API client's base path and puts it back in finally, so changes made during
     * login do not leak into the command's own requests, even when login throws.
     */
    private void performLogin(final CommandLine commandLine) {
        final String preLoginBaseUrl = Configuration.getDefaultApiClient().getBasePath();
        try {
            callLoginAPI(commandLine, false);
        } finally {
            Configuration.getDefaultApiClient().setBasePath(preLoginBaseUrl);
        }
    }

    /**
     * The order matters. Help and option checks come first, then version, then the timeout and
     * proxy settings that every later request depends on, then login or logout, and then the
     * action chain.
     */
    private VirtServerCLI(final String[] args) {
        final CommandLineParser commandLineParser = new DefaultParser();

        try {
            final CommandLine commandLine = commandLineParser.parse(options, args);

            // An empty command line is treated the same as -h.
            if (commandLine.hasOption("h") || commandLine.getOptions().length == 0) {
                callHelpAPI();
            }

            // Runs before any network or proxy work, so invalid option combinations fail without
            // side effects.
            verifyCommandLineOptions(commandLine);

            if (commandLine.hasOption("v")) {
                printVersion();
            }
            // A missing -s only prints a note about the stored value here; this block does not
            // itself put that value on the command line.
            String currentServerArgument = commandLine.getOptionValue("s");
            final PropertyTools properties = PropertyTools.getInstance();
            properties.addKeyStoreCredentialKeys();

            if(StringUtils.isEmpty(currentServerArgument)){
                final String lastServerArgument = properties.getProperty("s");
                if (!StringUtils.isEmpty(lastServerArgument)) {
                    CommonTools.printInfo(String.format("The command is missing the '-s' parameter. Instead the most recent value of the parameter '%s' will be used.", lastServerArgument));
                }
            }

            // Sets the global timeout from the system property on the shared HTTP client; a -t
            // option later sets the timeout again on each client that createServerApi builds.
            updateHttpTimeout();

            // Runs before login and all actions so their requests already go through the
            // configured proxy; set, update and remove calls also persist the change.
            processProxyCommands(commandLine);

            // Both login and logout end the process when they succeed, so the action chain below
            // is reached only when neither was requested.
            if (commandLine.hasOption("login")) {
                callLoginAPI(commandLine, true);
            } else if (commandLine.hasOption("logout")) {
                callLogoutAPI(commandLine);
            }

            // Used only by the fallback branch near the end of the chain, after all the built-in
            // options have been checked.
            final CommandManager commandManager = new CommandManager();

            // Builds one deployment per virt and deploys each in turn, with a fresh authenticated
            // client each time. Missing files, parse errors, auth and not-found errors stop the
            // run at once. Failed deployments and name clashes are collected, so the remaining
            // virts are still tried, and all collected errors are reported together at the end.
            if (commandLine.hasOption("d") || commandLine.hasOption("deployall")) {
                List<VirtDeployment> virtDeployments = buildVirtDeployments(commandLine);
                if (!virtDeployments.isEmpty()) {
                    List<String> errors = new LinkedList<>();
                    for (VirtDeployment virtDeployment : virtDeployments) {
                        try {
                            deploy(setupApi(commandLine), virtDeployment);
                        } catch (VirtServerAuthException | VirtNotFoundException e) {
                            CommonTools.exitWithErrorMessage(e.getMessage());
                        } catch (FileNotFoundException e) {
                            CommonTools.exitWithErrorMessage("Specified project file not found: " + e.getMessage());
                        } catch (XMLStreamException e) {
                            CommonTools.exitWithErrorMessage("Specified project file could not be parsed: " + e.getMessage());
                        } catch (DeploymentException e) {
                            // Prefers the server's response body over the exception message,
                            // because the body usually carries the server's reason.
                            errors.add(String.format("Could not deploy virt %s: %s", virtDeployment.getVirtName(),
                                    null != e.getApiException().getResponseBody()?e.getApiException().getResponseBody():e.getApiException().getMessage()));
                        } catch (VirtAlreadyExistsException e) {
                            errors.add(String.format("Virt %s already exists on the server, rerun with --replace to replace it", virtDeployment.getVirtName()));
                        }
                    }
                    if (errors.isEmpty()) {
                        CommonTools.exit(0);
                    } else {
                        CommonTools.exitWithErrorMessages(errors);
                    }
                } else {
                    // Reached when -s is missing or, for -d, when no virt name was given for a
                    // non-specification file.
                    CommonTools.exitWithErrorMessage("There was nothing to deploy");
                }
            } else if (commandLine.hasOption("start")) {
                if (hasServerArgument(commandLine)) {
                    String virtName = commandLine.getOptionValue("start");
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        api.startVirt(virtName);
                        CommonTools.exitWithMessage("Virt successfully started");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                }
            } else if (commandLine.hasOption("stop")) {
                if (hasServerArgument(commandLine)) {
                    String virtName = commandLine.getOptionValue("stop");
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        api.stopVirt(virtName);
                        CommonTools.exitWithMessage("Virt successfully stopped");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                }
            } else if (commandLine.hasOption("stopall")) {
                if (hasServerArgument(commandLine)) {
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        // The option value and the -ppw project password are passed through; the
                        // API returns one message per virt that could not be stopped, and an empty
                        // list counts as full success.
                        List<String> errors = api.stopVirts(commandLine.getOptionValue("stopall"),
                                commandLine.getOptionValue("ppw"));
                        if (errors.isEmpty()) {
                            CommonTools.exitWithMessage("Virts successfully stopped");
                        } else {
                            CommonTools.exitWithErrorMessages(errors);
                        }
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                }
            } else if (commandLine.hasOption("delete")) {
                if (hasServerArgument(commandLine)) {
                    String virtName = commandLine.getOptionValue("delete");
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        api.deleteDeployment(virtName);
                        CommonTools.exitWithMessage("Virt successfully deleted");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                }
            } else if (commandLine.hasOption("deleteall")) {
                if (hasServerArgument(commandLine)) {
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        // Same pattern as stopall: an empty error list means every matching
                        // deployment was deleted.
                        List<String> errors = api.deleteDeployments(commandLine.getOptionValue("deleteall"),
                                commandLine.getOptionValue("ppw"));
                        if (errors.isEmpty()) {
                            CommonTools.exitWithMessage("Virts successfully deleted");
                        } else {
                            CommonTools.exitWithErrorMessages(errors);
                        }
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                }
            } else if (commandLine.hasOption("update")) {
                // Checked before any client is built, so a missing -s, -a or -p gives a usage
                // message rather than a server error.
                if (CommandLineTools.hasAllUpdateArguments(commandLine)) {
                    String virtName = commandLine.getOptionValue("update");
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        // Port and auto-start come from the same helpers used for deployments, so
                        // update and deploy read these flags the same way.
                        api.updateMetadata(virtName, CommandLineTools.getPort(commandLine),
                                isAutoStart(commandLine));
                        CommonTools.exitWithMessage("Virt successfully updated");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed for the update are present. The needed flags are -a and/or -p and -s");
                }
            } else if (commandLine.hasOption("ct")) {
                if (hasServerArgument(commandLine)) {
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        String tag = commandLine.getOptionValue("ct");
                        api.createTag(new Tag().name(tag));
                        CommonTools.exitWithMessage("Tag [" + tag + "] created successfully");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed to create a Tag are present. The needed flags are -s and -ct");
                }

            } else if (commandLine.hasOption("dt")) {
                if (hasServerArgument(commandLine)) {
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        String tag = commandLine.getOptionValue("dt");
                        api.deleteTag(tag);
                        CommonTools.exitWithMessage("Tag [" + tag + "] deleted successfully");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed to delete a Tag are present. The needed flags are -s and -dt");
                }

            } else if (commandLine.hasOption("ut")) {
                if (hasServerArgument(commandLine)) {
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        // The option carries two values: index 0 is the current tag name and index
                        // 1 is the new name.
                        String[] arguments = commandLine.getOptionValues("ut");
                        api.updateTag(arguments[0], new Tag().name(arguments[1]));
                        CommonTools.exitWithMessage("Tag [" + arguments[0] + "] update to [" + arguments[1] + "] successfully");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed to update a Tag are present. The needed flags are -s and -ut");
                }

            } else if (commandLine.hasOption("at")) {
                if (hasServerArgument(commandLine)) {
                    // Index 0 identifies the virt and index 1 is the tag name to assign.
                    String[] arguments = commandLine.getOptionValues("at");
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        api.assignTag(arguments[0], new Tag().name(arguments[1]));
                        CommonTools.exitWithMessage("Virt successfully updated");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed to assign a Tag are present. The needed flags are -s and -at");
                }
            } else if (commandLine.hasOption("uat")) {
                if (hasServerArgument(commandLine)) {
                    String[] arguments = commandLine.getOptionValues("uat");
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        // Index 0 identifies the virt and index 1 is the tag to remove from it.
                        api.unassignTag(arguments[0], arguments[1]);
                        CommonTools.exitWithMessage("Virt successfully updated");
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed to unassign a Tag are present. The needed flags are -s and -uat");
                }
            } else if (commandLine.hasOption("startwt")) {
                if (hasServerArgument(commandLine)) {
                    String tag = commandLine.getOptionValue("startwt");
                    // Starts at zero so the final message still prints a count when the request
                    // fails and the handler returns.
                    long successCount = 0;
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        // Tag filtering happens on the client side, over the full list of
                        // deployments returned by the server.
                        List<DeploymentSummary> deployedVirts = getDeploymentsWithTag(tag, api);

                        if (deployedVirts.isEmpty()) {
                            CommonTools.exitWithErrorMessage("There is no virts with tag [" + tag + "]");
                        }
                        // Counts only the virts actually started. For example, with three tagged
                        // virts where one is already running and one fails to start, the message
                        // reads "1 virts successfully started".
                        successCount = deployedVirts.stream().filter(deployment -> startVirtualApi(api, deployment)).count();
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                    CommonTools.exitWithMessage(successCount + " virts successfully started");

                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed to start a Virtual API are present. The needed flags are -s and -startwt");

                }
            } else if (commandLine.hasOption("stopwt")) {
                if (hasServerArgument(commandLine)) {
                    String tag = commandLine.getOptionValue("stopwt");
                    long successCount = 0;
                    try {
                        final VirtServerApi api = setupApi(commandLine);
                        List<DeploymentSummary> deployedVirts = getDeploymentsWithTag(tag, api);

                        if (deployedVirts.isEmpty()) {
                            CommonTools.exitWithErrorMessage("There is no virts with tag [" + tag + "]");
                        }

                        // Mirrors the start case: virts already stopped and virts that fail to
                        // stop are not counted.
                        successCount = deployedVirts.stream().filter(deployment -> stopVirtualApi(api, deployment)).count();
                    } catch (ApiException exception) {
                        apiExceptionHandler.handleApiException(exception);
                    }
                    CommonTools.exitWithMessage(successCount + " virts successfully stopped");
                } else {
                    CommonTools.exitWithErrorMessage("Not all the flags needed to stop a Virtual API are present. The needed flags are -s and -stopwt");
                }
            } else if (commandLine.hasOption("audit")) {
                // The audit log is only offered outside legacy mode, so --legacy is rejected
                // before -s is checked.
                if (!commandLine.hasOption("legacy")) {
                    if (hasServerArgument(commandLine)) {
                        try {
                            final VirtServerApi api = setupApi(commandLine);
                            // Prints the audit log exactly as the API returns it.
                            System.out.println(api.getAuditLog());
                        } catch (ApiException exception) {
                            apiExceptionHandler.handleApiException(exception);
                        }
                    } else {
                        CommonTools.exitWithErrorMessage("Not all flags needed for audit are present. Flags needed are -u, -pw, -s");
                    }
                } else {
                    CommonTools.exitWithErrorMessage("Audit log extraction cannot be run in legacy mode");
                }
            } else if (commandLine.hasOption("listproxy")) {
                // processProxyCommands has already run, so the listing shows the configuration as
                // stored.
                printProxyConfiguration();
            } else if (commandManager.findCommand(commandLine)) {
                try {
                    final VirtServerApi api = setupApi(commandLine);
                    commandManager.execute(commandLine, api);
                } catch (ApiException exception) {
                    apiExceptionHandler.handleApiException(exception);
                }
                CommonTools.exit(0);
            } else if (!hasProxyOptions(commandLine)) {
                CommonTools.exitWithErrorMessage("No recognized option specified");
            }
        } catch (ParseException ex) {
            // Parse failures go through the deprecated-option check before the generic message.
            validateUnparsedOptions(ex);
        } catch (XMLStreamException | IOException | VirtNotFoundException| ApiException ex) {
            CommonTools.exitWithErrorMessage("Error executing command: " + ex.getMessage());
        }

    }

    /**
     * Commons CLI parse messages look like "Unrecognized option: --email". Splitting on ": " and
     * stripping the leading dashes gives "email", which is in the list, so the deprecation message
     * is shown with the option name filled in and an empty second argument. Any other message
     * falls through to the generic error.
     */
    private void validateUnparsedOptions(ParseException ex) {
        String[] exMessage = ex.getMessage().split(": ");
        if(exMessage.length > 1) {
            String currentQueryOption = exMessage[1].replaceFirst("^-+", "");
            if(JPROD_OPTIONS.contains(currentQueryOption)){
                CommonTools.exitWithErrorMessage(MessageFormat.format("File-based licensing is deprecated. The `{0} {1}` option is no longer accepted. " +
                        "SmartBear ReadyAPI has transitioned to the ID-based SmartBear License Management (SLM) system. " +
                        "Please update your activation command to use the SLM format without `{0}`. Please refer to documentation for assistance.",
                        currentQueryOption, ""));
            }
        }
        // Reached for every parse failure whose option is not in the list, and also after the
        // deprecation message if that exit helper returns.
        CommonTools.exitWithErrorMessage("Unable to parse command line arguments: " + ex.getMessage());
    }

    /**
     * StringUtils.isNumeric accepts only digits, so "30" sets the connect, read and write timeouts
     * to 30 seconds, while "-5", "1.5" or " 30" leave the client unchanged.
     */
    private void updateHttpTimeout() {
        String httpTimeout = System.getProperty(HTTP_TIMEOUT_SYSTEM_PROPERTY);
        if (StringUtils.isNotBlank(httpTimeout) && StringUtils.isNumeric(httpTimeout)) {
            OkHttpClient httpClient = Configuration.getDefaultApiClient().getHttpClient();
            long timeout = Long.parseLong(httpTimeout);
            httpClient.setConnectTimeout(timeout, TimeUnit.SECONDS);
            httpClient.setReadTimeout(timeout, TimeUnit.SECONDS);
            httpClient.setWriteTimeout(timeout, TimeUnit.SECONDS);
        }
    }

    /**
     * Lets the constructor tell a proxy-only invocation apart from one with no recognized option
     * at all.
     */
    private boolean hasProxyOptions(CommandLine commandLine) {
        return commandLine.hasOption("setproxy") ||
                commandLine.hasOption("updateproxy") ||
                commandLine.hasOption("removeproxy");
    }

    /**
     * Only one proxy action runs, in the order set, update, remove. Set saves the parsed
     * configuration, update merges it into the stored one and returns the result, and remove
     * deletes it and leaves the value null. With no proxy option, the stored configuration is
     * loaded.
     */
    private void processProxyCommands(CommandLine commandLine) {
        ProxyConfiguration proxyConfiguration = null;
        if (commandLine.hasOption("setproxy")) {
            proxyConfiguration = parseConfigFromCommandLine(commandLine);
            saveProxyConfiguration(proxyConfiguration);
        } else if (commandLine.hasOption("updateproxy")) {
            ProxyConfiguration inputConfiguration = parseConfigFromCommandLine(commandLine);
            proxyConfiguration = updateProxyConfiguration(inputConfiguration);
        } else if (commandLine.hasOption("removeproxy")) {
            removeProxyConfiguration();
        } else {
            proxyConfiguration =  getProxyConfiguration();
        }

        // Installs the proxy selector on the shared HTTP client and registers the proxy
        // authenticator only when there is a configuration, so after removeproxy, or when nothing
        // is stored, requests go out without a proxy.
        if (null != proxyConfiguration) {
            OkHttpClient httpClient = Configuration.getDefaultApiClient().getHttpClient();
            ProxyUtils proxyUtils = new ProxyUtils();
            proxyUtils.addProxySelector(proxyConfiguration, httpClient);
            proxyUtils.addProxyAuthenticator(proxyConfiguration);
        }
    }

    /**
     * Prints one line for each result the server returns. The verb comes from the deployment's
     * action, the virt name is left out when null (as for an API specification without -n), and
     * the port is added only when the server reports one, giving for example "Virt Orders
     * successfully deployed on server with deployment id 7 and port 8080".
     */
    private void deploy(VirtServerApi api, VirtDeployment virtDeployment) throws DeploymentException,
            VirtServerAuthException, VirtAlreadyExistsException, FileNotFoundException, XMLStreamException,
            VirtNotFoundException {

        List<DeploymentResult> results = api.deploy(virtDeployment);
        for (DeploymentResult result : results) {
            CommonTools.printInfo("Virt" + (virtDeployment.getVirtName()!= null?  " " + virtDeployment.getVirtName():"") + " successfully " +
                    virtDeployment.getAction().getActionNamePast() +  " on server with deployment id " + result.getDeploymentId() + (result.getPort() != null?" and port " + result.getPort():""));
        }
    }

    /**
     * Fetches every deployment and keeps those whose tag list contains a TagsSummary built from
     * the name, so matching depends on TagsSummary equality rather than on the server.
     */
    private List<DeploymentSummary> getDeploymentsWithTag(String tag, VirtServerApi api) throws ApiException {
        List<DeploymentSummary> deployedVirts = api.getDeployedVirts();
        deployedVirts = deployedVirts.stream()
                .filter(deployment -> deployment.virtItem.tags.contains(new TagsSummary(tag)))
                .collect(Collectors.toList());
        return deployedVirts;
    }

    /**
     * Builds the title-plus-deployment-id prefix shared by the start and stop messages.
     */
    private String getVirtDescription(DeploymentSummary deployment) {
        return "Virt " + deployment.virtItem.title + " with deployment id " + deployment.deploymentID;
    }

    /**
     * Returns true only when a start request was sent and succeeded, which is what the startwt
     * count adds up. Virts already running are skipped without a request, and a failed request
     * prints the response body and returns false instead of throwing.
     */
    private boolean startVirtualApi(VirtServerApi api, DeploymentSummary deployment) {
        String virtualAPIDetails = getVirtDescription(deployment);
        try {
            if (deployment.virtItem.running) {
                CommonTools.printInfo(virtualAPIDetails + " was already running");
                return false;
            } else {
                api.startVirt(deployment.deploymentID);
                CommonTools.printInfo(virtualAPIDetails + " successfully started");
                return true;
            }
        } catch (ApiException e) {
            CommonTools.printError(virtualAPIDetails + " could not be started: " + e.getResponseBody());
            return false;
        }
    }

    /**
     * Mirror of startVirtualApi: only running virts get a stop request, and only a successful
     * request counts toward the stopwt total.
     */
    private boolean stopVirtualApi(VirtServerApi api, DeploymentSummary deployment) {
        String virtualAPIDetails = getVirtDescription(deployment);
        try {
            if (deployment.virtItem.running) {
                api.stopVirt(deployment.deploymentID);
                CommonTools.printInfo(virtualAPIDetails + " successfully stopped");
                return true;
            } else {
                CommonTools.printInfo(virtualAPIDetails + " was already stopped");
                return false;
            }
        } catch (ApiException e) {
            CommonTools.printError(virtualAPIDetails + " could not be stopped: " + e.getResponseBody());
            return false;
        }
    }

    /**
     * The default is VERSION_2, and --legacy lowers it to VERSION_1. User, login and server-name
     * options then force VERSION_3 whatever --legacy says, and license options select PUBLISHED,
     * so --legacy --login uses VERSION_3. A -t value is read as whole seconds and set on this
     * client's HTTP client for connect, read and write.
     */
    private VirtServerApi createServerApi(final CommandLine commandLine) {
        final VirtServerApi api = new VirtServerApi();

        ApiVersion apiVersion = ApiVersion.VERSION_2;

        if (commandLine.hasOption("legacy")) {
            apiVersion = ApiVersion.VERSION_1;
        }
        // user and server name operations always use version 3, license operations the published API
        if (commandLine.hasOption("login")
            || commandLine.hasOption("logout")
            || commandLine.hasOption("adduser")
            || commandLine.hasOption("deleteuser")
            || commandLine.hasOption("edituser")
            || commandLine.hasOption("enumerateusers")
            || commandLine.hasOption("getservername")
            || commandLine.hasOption("setservername")) {
            apiVersion = ApiVersion.VERSION_3;
        }
        else if (commandLine.hasOption("activatelicense")
            || commandLine.hasOption("deactivatelicense")
            || commandLine.hasOption("getlicense")) {
            apiVersion = ApiVersion.PUBLISHED;
        }

        api.setEndpoint(getServerArgument(commandLine), apiVersion);
        if (commandLine.hasOption("t")) {
            int timeout = Integer.parseInt(commandLine.getOptionValue("t"));
            OkHttpClient client = api.getApiClient().getHttpClient();
            client.setConnectTimeout(timeout, TimeUnit.SECONDS);
            client.setReadTimeout(timeout, TimeUnit.SECONDS);
            client.setWriteTimeout(timeout, TimeUnit.SECONDS);
        }
        return api;
    }

    /**
     * The order matters: the client environment is set before the OIDC authenticator is built from
     * the same client. A due OIDC refresh runs before the token is read, so the stored token is
     * current. The token then becomes the Authorization header on every request from this client.
     */
    private VirtServerApi setupApi(final CommandLine commandLine) {
        final VirtServerApi api = createServerApi(commandLine);
        api.setClientEnvironment();

        OidcAuthenticator oidcAuthenticator = OidcAuthenticator.Factory.make(api.getApiClient());

        oidcAuthenticator.refreshOidcIfNeeded();
        String token = getTokenForAPI(commandLine);

        api.getApiClient().addDefaultHeader("Authorization", token);
        return api;
    }

    /**
     * Returns an empty list when -s is missing, which the caller reports as nothing to deploy.
     * --deployall expands a project into one deployment per virt it contains and refuses API
     * specifications. -d yields at most one deployment, and a password-protected project together
     * with --legacy is rejected.
     */
    private List<VirtDeployment> buildVirtDeployments(CommandLine cmd) throws ApiException, XMLStreamException, IOException, VirtNotFoundException {
        final ArrayList<VirtDeployment> deployments = new ArrayList<>();

        if (hasServerArgument(cmd)) {
            if (cmd.hasOption("ppw") && cmd.hasOption("legacy")) {
                CommonTools.exitWithErrorMessage("Encrypted projects are not supported in legacy mode");
            }
            if (cmd.hasOption("deployall")) {
                String projectFile = cmd.getOptionValue("deployall");
                if (ProjectFileUtils.isApiSpecification(projectFile)) {
                    CommonTools.exitWithErrorMessage("Deploy all is not supported for api specifications");
                }
                File projectFileOrDir = ProjectFileUtils.getProjectFileOrDir(projectFile);
                // The map's values are used as virt names, so each value found becomes its own
                // deployment sharing the same file, action, port and auto-start flags.
                Collection<String> virtNames = ProjectFileUtils.findVirtsInProject(projectFileOrDir, cmd.getOptionValue("ppw")).values();
                for (String virtName : virtNames) {
                    deployments.add(getDeployment(projectFileOrDir, cmd, virtName));
                }
            } else {
                String projectFile = cmd.getOptionValue("d");
                String virtName = cmd.getOptionValue("n");
                // An API specification may be deployed without -n, in which case the virt name
                // stays null.
                if (virtName == null && !ProjectFileUtils.isApiSpecification(projectFile)) { //Todo: Check if api specification has virtName
                    CommonTools.printError(VIRTNAME_UNSPECIFIED_ERROR);
                } else {
                    deployments.add(getDeployment(ProjectFileUtils.getProjectFileOrDir(projectFile), cmd, virtName));
                }
            }
        }
        return deployments;
    }

    /**
     * Every deployment built from one command line shares the action, auto-start, port and project
     * password read from it; only the file and virt name differ.
     */
    public VirtDeployment getDeployment(File projectFile, CommandLine cmd, String virtName) {
        VirtDeployment.Builder builder = new VirtDeployment.Builder();
        return builder.withProjectFile(projectFile)
                .withVirtName(virtName)
                .withAction(getAction(cmd))
                .autoStart(isAutoStart(cmd))
                .withPort(CommandLineTools.getPort(cmd))
                .withProjectPassword(cmd.getOptionValue("ppw")).build();
    }

    /**
     * -r is checked before -c, so a command line with both replaces rather than clones; with
     * neither the action is a plain deploy.
     */
    private VirtDeployment.Action getAction(CommandLine cmd) {
        if (cmd.hasOption("r")) {
            return VirtDeployment.Action.REPLACE;
        } else if (cmd.hasOption("c")) {
            return VirtDeployment.Action.CLONE;
        } else {
            return VirtDeployment.Action.DEPLOY;
        }
    }
}
