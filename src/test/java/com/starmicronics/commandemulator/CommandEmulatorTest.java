/*
 * Runs CommandEmulator as a separate Java process, as from the command line, and checks what it
 * writes to standard output and standard error.
 */
package com.starmicronics.commandemulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;

/**
 * The CommandEmulator program as its users run it.
 */
public class CommandEmulatorTest {

    /**
     * Starts the same JDK with the test class path and the CommandEmulator class, followed by
     * args.
     */
    private static Process run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = CommandEmulator.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).start();
    }

    @Test
    public void filtersStandardInputAcrossChunks() throws Exception {
        byte[] input = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run.
        new Random(1).nextBytes(input);
        // Runs once with no configuration and once with pom.xml as the configuration; both must
        // pass the input through unchanged.
        for (String[] args : new String[][] { {}, { "pom.xml" } }) {
            Process process = run(args);
            // Closing standard input ends the input, so readAllBytes can return.
            try (OutputStream in = process.getOutputStream()) {
                in.write(input);
            }
            assertArrayEquals(input, process.getInputStream().readAllBytes());
        }
    }

    @Test
    public void anUnreadableConfigurationFails() throws Exception {
        Process process = run("target/no-such-config.xml");
        // Closing the input at once lets the process end after reporting the failure.
        process.getOutputStream().close();
        String err = new String(process.getErrorStream().readAllBytes());
        assertTrue(err, err.startsWith("CommandEmulator: failure\njava.lang.Exception: The configuration file"));
    }
}
