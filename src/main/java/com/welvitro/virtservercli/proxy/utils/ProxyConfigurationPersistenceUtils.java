/*
 * Stores one proxy configuration as a single line of JSON in vs-proxy.json under the keys
 * directory, with save, merge-update, read, delete and print operations. Save and update both
 * serialise with Gson and go through writeToFile. Reading goes through readProxyConfiguration,
 * which takes only the first line; Gson's default output has no line breaks, so that line is the
 * whole object. Save refuses when the file exists and update requires it, so a configuration is
 * created once and then changed in place.
 */
package com.welvitro.virtservercli.proxy.utils;

import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.common.tools.PathTools;
import com.welvitro.virtservercli.proxy.gson.ProxyConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.lang.StringUtils;

public class ProxyConfigurationPersistenceUtils {

    /**
     * Resolved against PathTools.getKeysDirectoryPath by both getKeyFilePath and
     * readProxyConfiguration.
     */
    private static final String PROXY_CONFIGURATION_FILE_NAME = "vs-proxy.json";

    public static void saveProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        // Creating never overwrites: an existing file is left untouched and the call only prints
        // an error.
        if (proxyConfigurationExists()) {
            CommonUtils.printError("Proxy configuration already exist.");
            return;
        }

        if (writeToFile(new Gson().toJson(proxyConfiguration), getKeyFilePath(PROXY_CONFIGURATION_FILE_NAME))) {
            CommonUtils.printInfo("Proxy configuration saved successfully.");
        }
    }

    /**
     * Returns the merged configuration after writing it, or null when no file exists or the write
     * fails; only fields set in the input replace stored ones.
     */
    public static ProxyConfiguration updateProxyConfiguration(ProxyConfiguration inputConfiguration) {
        if (!proxyConfigurationExists()) {
            CommonUtils.printError("Proxy configuration does not exist.");
            return null;
        }

        ProxyConfiguration proxyConfiguration = getProxyConfiguration();
        updateProxyConfigurationFromCommandLine(proxyConfiguration, inputConfiguration);

        if(writeToFile(new Gson().toJson(proxyConfiguration), getKeyFilePath(PROXY_CONFIGURATION_FILE_NAME))) {
            CommonUtils.printInfo("Proxy configuration updated successfully.");
            return proxyConfiguration;
        }
        return null;
    }

    public static ProxyConfiguration getProxyConfiguration() {
        String configuration = readProxyConfiguration(PROXY_CONFIGURATION_FILE_NAME);

        // A missing file, a read failure and an empty first line all come back as null here.
        if (StringUtils.isBlank(configuration)) {
            return null;
        }
        return new Gson().fromJson(configuration, ProxyConfiguration.class);
    }

    public static boolean proxyConfigurationExists() {
        // Going through getKeyFilePath means even this check creates the keys directory if it is
        // absent.
        File file = new File(getKeyFilePath(PROXY_CONFIGURATION_FILE_NAME));
        return file.exists();
    }

    public static void removeProxyConfiguration() {
        File file = new File(getKeyFilePath(PROXY_CONFIGURATION_FILE_NAME));

        if (!file.exists()) {
            CommonUtils.printError("Proxy configuration does not exist.");
            return;
        }

        if (!file.delete()) {
            CommonUtils.printError("Failed to remove proxy configuration file " + file.getAbsolutePath());
            return;
        }

        CommonUtils.printInfo("Proxy configuration removed successfully.");
    }

    public static void printProxyConfiguration() {
        ProxyConfiguration proxyConfiguration = getProxyConfiguration();
        if (null == proxyConfiguration) {
            CommonUtils.printError("Proxy configuration does not exist.");
            return;
        }
        // Pretty printing spreads the JSON over several lines for display; Gson leaves out fields
        // that are null.
        CommonUtils.printMessage(new GsonBuilder().setPrettyPrinting().create().toJson(proxyConfiguration));
    }

    private static String readProxyConfiguration(String fileName){
        String fileDirectoryPath = PathTools.getKeysDirectoryPath();
        String keyFilePath = fileDirectoryPath + File.separator + fileName;
        File credentialFile = new File(keyFilePath);
        if (!credentialFile.exists()) {
            return null;
        }
        // Both streams are closed by try-with-resources whether the read succeeds or throws.
        try (  InputStream inputStream = Files.newInputStream(Paths.get(keyFilePath));
               BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));){

            return bufferedReader.readLine();
        } catch (Exception e) {
            CommonUtils.printError(String.format("Cannot read proxy details from path: %s",keyFilePath));
        }
        return null;
    }

    private static boolean writeToFile(String data, String filePath){
        // FileWriter truncates an existing file, which is how update replaces the stored object.
        try(FileWriter fileWriter = new FileWriter(filePath);
            PrintWriter printWriter = new PrintWriter(fileWriter)){
            printWriter.print(data);
            return true;
        } catch ( Exception e) {
            CommonUtils.printError(String.format("Cannot save proxy details to file: %s", filePath));
        }
        return false;
    }

    public static String getKeyFilePath(String fileName){
        String fileDirectoryPath = PathTools.getKeysDirectoryPath();
        File fileDirectoryFile = new File(fileDirectoryPath);
        // mkdirs creates any missing parent directories as well.
        if (!fileDirectoryFile.exists()){
            fileDirectoryFile.mkdirs();
        }
        return fileDirectoryPath + File.separator + fileName;
    }

    /**
     * Null means not given: each non-null input field overwrites the stored one, so a field cannot
     * be cleared to null this way, though an empty string or empty list is copied.
     */
    private static void updateProxyConfigurationFromCommandLine(ProxyConfiguration proxyConfiguration, ProxyConfiguration inputConfiguration) {
        if (null != inputConfiguration.getProxyType()) {
            proxyConfiguration.setProxyType(inputConfiguration.getProxyType());
        }
        if (null != inputConfiguration.getProxyMode()) {
            proxyConfiguration.setProxyMode(inputConfiguration.getProxyMode());
        }
        if (null != inputConfiguration.getHost()) {
            proxyConfiguration.setHost(inputConfiguration.getHost());
        }
        if (null != inputConfiguration.getPort()) {
            proxyConfiguration.setPort(inputConfiguration.getPort());
        }
        if (null != inputConfiguration.getUsername()) {
            proxyConfiguration.setUsername(inputConfiguration.getUsername());
        }
        if (null != inputConfiguration.getPassword()) {
            proxyConfiguration.setPassword(inputConfiguration.getPassword());
        }
        if (null != inputConfiguration.getExcludeHosts()) {
            proxyConfiguration.setExcludeHosts(inputConfiguration.getExcludeHosts());
        }
    }

}
