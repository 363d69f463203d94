/*
 * Keeps the CLI's settings in a properties file inside the folder PathTools gives, loaded once and
 * rewritten in full on each change. getInstance lazily builds the one shared instance, whose
 * constructor loads the file; getProperty reads memory and setProperty updates memory, then saves.
 * Read and write errors are only printed, so a missing or unreadable file means an empty set, and
 * a failed save keeps the change in memory only.
 */
package com.welvitro.virtservercli.common.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PropertyTools {

    private static final String PROPERTIES_FILE_NAME = "virtservercli.properties";
    private static final List<String> KEY_STORE_CREDENTIAL_KEYS = Arrays.asList(
            "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType");
    private static PropertyTools instance;

    private final File propertiesFile = new File(PathTools.getKeysDirectoryPath(), PROPERTIES_FILE_NAME);
    private final Properties properties = new Properties();

    private PropertyTools() {
        if (propertiesFile.exists()) {
            try (InputStream inputStream = new FileInputStream(propertiesFile)) {
                properties.load(inputStream);
            } catch (IOException e) {
                CommonUtils.printError("Cannot read properties from path: " + propertiesFile.getAbsolutePath());
            }
        }
    }

    /**
     * Synchronized so that racing first calls still create and load a single instance.
     */
    public static synchronized PropertyTools getInstance() {
        if (instance == null) {
            instance = new PropertyTools();
        }
        return instance;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
        // Creates the folder on the first save; its result is unchecked, so a failure surfaces as
        // the write error below.
        propertiesFile.getParentFile().mkdirs();
        try (OutputStream outputStream = new FileOutputStream(propertiesFile)) {
            properties.store(outputStream, "virtservercli");
        } catch (IOException e) {
            CommonUtils.printError("Cannot save properties to file: " + propertiesFile.getAbsolutePath());
        }
    }

    // key and trust store settings kept in the properties file apply unless already set on the command line
    public void addKeyStoreCredentialKeys() {
        for (String key : KEY_STORE_CREDENTIAL_KEYS) {
            String value = properties.getProperty(key);
            // Command-line values win: with a saved trustStore and -Djavax.net.ssl.trustStore also
            // given, the command-line path stays.
            if (value != null && System.getProperty(key) == null) {
                System.setProperty(key, value);
            }
        }
    }
}
