package com.starmicronics;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/PrinterStandIn.java on 127.0.0.1:9100 (the port jpos.xml names) once for the test
 * run, and reads and changes what it keeps.
 */
public class PrinterStandInProcess {
    public static final int PORT = 9100;
    private static final Path OUTPUT = Paths.get("target", "standin-output.bin");
    private static final Path STATE = Paths.get("target", "standin-state.txt");
    /**
     * Null until the first start call; after that, every later call reuses this process.
     */
    private static Process s_process;

    /**
     * Synchronized so that tests calling start at the same time launch only one process.
     */
    public static synchronized void start() throws Exception {
        if (null != s_process) {
            return;
        }
        // Removes files from an earlier run so old output or state cannot leak into this one.
        Files.deleteIfExists(OUTPUT);
        Files.deleteIfExists(STATE);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the source file directly with the same JDK the tests run on, passing the port and
        // both file paths.
        s_process = new ProcessBuilder(java, "stubs/PrinterStandIn.java", String.valueOf(PORT), OUTPUT.toString(), STATE.toString())
            .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(s_process::destroy));
        String line = new BufferedReader(new InputStreamReader(s_process.getInputStream())).readLine();
        assertTrue("printer stand-in did not start: " + line, "listening".equals(line));
    }

    /** Forgets what the printer was sent. */
    public static void clearOutput() throws Exception {
        Files.write(OUTPUT, new byte[0]);
    }

    public static byte[] output() throws Exception {
        return Files.readAllBytes(OUTPUT);
    }

    /** Sets the printer's state: words among coverOpen, paperEmpty, nearEnd, offline. */
    public static void setState(String state) throws Exception {
        // Overwrites the whole file, so earlier words are gone.
        Files.write(STATE, state.getBytes());
    }

    /**
     * Plain scan from the left. For data {1,2,3,2,3} and part {2,3} it returns 1; an empty part
     * returns 0.
     */
    public static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    /** Asserts that the printer was sent the parts, each after the one before. */
    public static void assertPrinted(byte[]... parts) throws Exception {
        byte[] data = output();
        int from = 0;
        for (byte[] part : parts) {
            byte[] rest = java.util.Arrays.copyOfRange(data, from, data.length);
            int at = indexOf(rest, part);
            assertTrue("not printed in order: " + new String(part, "ISO-8859-1"), 0 <= at);
            // Each later part is searched only after the end of the previous match, so repeated
            // parts must appear repeatedly.
            from += at + part.length;
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Ten seconds from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (false == condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Each int keeps only its low byte, so 0xff becomes -1.
     */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
