/*
 * Checks that Version.main prints exactly the expected version line. System.out is swapped for an
 * in-memory stream and restored in finally, and trim drops the line separator.
 */
package com.starmicronics.utility;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {
    @Test
    public void printsTheVersionLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("com.starmicronics.starjavapos - version 1013003 BSC10 - July 9th, 2013", printed.toString().trim());
    }
}
