/*
 * Single point where the CLI ends the JVM with a given status code.
 */
package com.welvitro.virtservercli.tools;

public class CommandLineExitHandler {

    private CommandLineExitHandler() { }

    public static void exit(int exitCode) {
        System.exit(exitCode);
    }
}
