/*
 * Runs CheckHealthExecuter's main in the test JVM and reads the text of the window it shows.
 */
package com.starmicronics.starjavapos;

import static org.junit.Assert.assertTrue;

import com.starmicronics.PrinterStandInProcess;

import java.awt.Frame;
import java.awt.TextArea;

import org.junit.After;
import org.junit.Test;

/**
 * The CheckHealthExecuter program's window, read as its user sees it.
 */
public class CheckHealthExecuterTest {

    /**
     * Disposes every window so the next test cannot read the previous test's text.
     */
    @After
    public void tearDown() {
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    /**
     * Reads the first component of the first showing frame as a TextArea.
     */
    private static String windowText(String... args) {
        CheckHealthExecuter.main(args);
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                return ((TextArea) frame.getComponent(0)).getText();
            }
        }
        // Returned when no window shows, so the assertion fails with this text.
        return "no window";
    }

    @Test
    public void showsTheHealthOfThePrinter() throws Exception {
        PrinterStandInProcess.start();
        PrinterStandInProcess.setState("");
        // Level 2 is JPOS_CH_EXTERNAL.
        String text = windowText("jpos.xml", "POSPrinter", "POSPrinter", "2");
        assertTrue(text, text.startsWith("Success!\n\ncheckHealthText = External HCheck: Successful"));
    }

    @Test
    public void showsTheUsageForBadArguments() {
        // Scanner names are not a POSPrinter and three arguments are too few, so the usage is
        // shown.
        String text = windowText("jpos.xml", "Scanner", "Scanner");
        assertTrue(text, text.contains("bad usage, try: java com.starmicronics.starjavapos.CheckHealthExecuter"));
    }
}
