/*
 * Shared console output and exit helpers for the CLI. The exit variants print first and then end
 * the process through CommandLineExitHandler, with status 0 after an info message and 1 after one
 * or more errors, so nothing after them runs. prettyJson parses its input with Gson and writes it
 * back indented; malformed JSON makes the parser throw JsonSyntaxException.
 */
package com.welvitro.virtservercli.tools;

import com.welvitro.virtservercli.common.tools.CommonUtils;

import java.util.List;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public class CommonTools {

    private CommonTools() { }

    public static void printMessage(String message) {
        System.out.println(message);
    }

    public static void exit(int exitCode) {
        CommandLineExitHandler.exit(exitCode);
    }

    public static void exitWithMessage(String message) {
        printInfo(message);
        exit(0);
    }

    public static void exitWithErrorMessage(String errorMessage) {
        printError(errorMessage);
        exit(1);
    }

    public static void exitWithErrorMessages(List<String> errorMessages) {
        errorMessages.forEach(CommonTools::printError);
        exit(1);
    }

    public static void printInfo(String message) {
        CommonUtils.printInfo(message);
    }

    public static void printError(String message) {
        CommonUtils.printError(message);
    }

    public static String prettyJson(String uglyJson) {
        return new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(JsonParser.parseString(uglyJson));
    }
}
