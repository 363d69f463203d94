package com.welvitro.virtservercli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs VirtServerCLI.main as its users do, in a child JVM (it ends with System.exit), with the test's class path
 * and user.home set to the given folder.
 */
public final class CliRunner {

    /**
     * The exit code, followed by everything the CLI wrote to stdout and stderr.
     */
    public record Result(int code, String out, String err) {
    }

    private CliRunner() { }

    public static Result run(Path home, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, "-Djava.awt.headless=true",
                VirtServerCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = home.resolve("stdout.txt").toFile();
        File err = home.resolve("stderr.txt").toFile();
        // Stdin is empty, so a prompt reads end of input instead of waiting. Output goes to two
        // files in home, and each run overwrites them.
        Process process = new ProcessBuilder(command)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectOutput(out).redirectError(err).start();
        // A CLI that hangs is killed after 60 seconds, so the test fails instead of blocking.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("The CLI did not end: " + command);
        }
        return new Result(process.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8),
                Files.readString(err.toPath(), StandardCharsets.UTF_8));
    }

    /** Writes a file of the CLI's keys folder, e.g. token.txt for a logged-in user. */
    public static void writeKeyFile(Path home, String name, String content) throws IOException {
        // The CLI reads its key files from this folder under user.home.
        Path keys = home.resolve(".virtserver-cli");
        Files.createDirectories(keys);
        Files.writeString(keys.resolve(name), content);
    }
}
