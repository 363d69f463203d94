/*
 * Gives the .virtserver-cli folder path under the user's home, joined with the platform's file
 * separator.
 */
package com.welvitro.virtservercli.common.tools;

import java.io.File;

public class PathTools {

    private PathTools() { }

    public static String getKeysDirectoryPath() {
        return System.getProperty("user.home") + File.separator + ".virtserver-cli";
    }
}
