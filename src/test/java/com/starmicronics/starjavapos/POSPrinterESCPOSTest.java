package com.starmicronics.starjavapos;

import static com.starmicronics.PrinterStandInProcess.assertPrinted;
import static com.starmicronics.PrinterStandInProcess.bytes;
import static com.starmicronics.PrinterStandInProcess.setState;
import static com.starmicronics.PrinterStandInProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.starmicronics.PrinterStandInProcess;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the service through jpos.POSPrinter, the JavaPOS loader and jpos.xml, against the
 * printer stand-in.
 */
public class POSPrinterESCPOSTest {
    private static final int RECEIPT = POSPrinterConst.PTR_S_RECEIPT;
    private final List<Object> m_events = Collections.synchronizedList(new ArrayList<>());
    private final List<POSPrinter> m_printers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PrinterStandInProcess.start();
        setState("");
        PrinterStandInProcess.clearOutput();
    }

    @After
    public void tearDown() {
        for (POSPrinter printer : m_printers) {
            try {
                printer.close();
            } catch (JposException e) {
                // already closed
            }
        }
    }

    /** Adds a copy of the POSPrinter entry with one property changed. */
    private static String entry(String name, String property, Object value) {
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        JposEntry entry = ((SimpleEntry) registry.getJposEntry("POSPrinter")).copy();
        entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, name);
        entry.removeProperty(property);
        entry.addProperty(property, value);
        registry.removeJposEntry(name);
        registry.addJposEntry(name, entry);
        return name;
    }

    private POSPrinter open(String logicalName) throws Exception {
        POSPrinter printer = new POSPrinter();
        m_printers.add(printer);
        printer.addStatusUpdateListener(e -> m_events.add(e.getStatus()));
        printer.addOutputCompleteListener(e -> m_events.add(e));
        printer.addErrorListener(e -> m_events.add(e));
        printer.open(logicalName);
        return printer;
    }

    private POSPrinter enabled() throws Exception {
        POSPrinter printer = open("POSPrinter");
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        return printer;
    }

    interface Call {
        void run() throws Exception;
    }

    private static JposException refused(int errorCode, Call call) throws Exception {
        try {
            call.run();
        } catch (JposException e) {
            assertEquals(e.getMessage(), errorCode, e.getErrorCode());
            return e;
        }
        fail("not refused");
        return null;
    }

    private <T> T event(Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> m_events.stream().anyMatch(type::isInstance));
        synchronized (m_events) {
            T event = type.cast(m_events.stream().filter(type::isInstance).findFirst().get());
            m_events.remove(event);
            return event;
        }
    }

    private void statusEvent(int status) throws Exception {
        waitFor("StatusUpdateEvent " + status, () -> m_events.contains(status));
        m_events.remove(Integer.valueOf(status));
    }

    @Test
    public void openClaimEnableDisableReleaseClose() throws Exception {
        POSPrinter printer = open("POSPrinter");
        refused(JposConst.JPOS_E_NOTCLAIMED, () -> printer.setDeviceEnabled(true));
        printer.claim(1000);
        POSPrinter other = open("POSPrinter");
        refused(JposConst.JPOS_E_TIMEOUT, () -> other.claim(100));
        refused(JposConst.JPOS_E_NOTCLAIMED, () -> other.setDeviceEnabled(true));
        assertFalse(other.getClaimed());
        refused(JposConst.JPOS_E_DISABLED, () -> printer.printNormal(RECEIPT, "x"));
        printer.setDeviceEnabled(true);
        assertPrinted(bytes(0x1b, '@'));
        other.close();
        printer.printNormal(RECEIPT, "still claimed\n");
        assertPrinted("still claimed\n".getBytes());
        other.open("POSPrinter");
        long start = System.currentTimeMillis();
        Thread waiting = new Thread(() -> {
            try {
                other.claim(5000);
            } catch (JposException e) {
                // getClaimed below says false
            }
        });
        waiting.start();
        Thread.sleep(200);
        printer.setDeviceEnabled(false);
        printer.release();
        waiting.join();
        assertTrue(other.getClaimed());
        assertTrue(System.currentTimeMillis() - start < 3000);
        // JPOS_FOREVER waits until the holder releases.
        Thread forever = new Thread(() -> {
            try {
                printer.claim(JposConst.JPOS_FOREVER);
            } catch (JposException e) {
                // getClaimed below says false
            }
        });
        forever.start();
        Thread.sleep(200);
        other.release();
        forever.join(5000);
        assertTrue(printer.getClaimed());
        other.close();
        printer.close();
        assertEquals(JposConst.JPOS_S_CLOSED, printer.getState());
    }

    @Test
    public void printNormalSendsTheCommandsForTextAndEscapes() throws Exception {
        POSPrinter printer = enabled();
        printer.printNormal(RECEIPT, "\u001b|bCBold\u001b|!bC \u001b|cA\u001b|2CTitle\nleft\u001b|fP");
        assertPrinted(bytes(0x1b, 0x7b, 0), bytes(0x1b, 0x21, 0, 0x1b, 0x61, 0), bytes(0x1b, 0x74, 0),
                      "\u001b\u0045\u0001Bold\u001b\u0045\u0000 \u001b\u0061\u0001\u001b\u0021\u0020Title\n\u001b\u0061\u0000left".getBytes("ISO-8859-1"),
                      bytes(0x1d, 0x56, 65, 0));
        printer.printImmediate(RECEIPT, "now\n");
        assertPrinted("now\n".getBytes());
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.printNormal(POSPrinterConst.PTR_S_JOURNAL, "x"));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.printTwoNormal(POSPrinterConst.PTR_S_JOURNAL_RECEIPT, "x", "y"));
    }

    @Test
    public void cutPaperCutsWithinItsRange() throws Exception {
        POSPrinter printer = enabled();
        printer.cutPaper(90);
        printer.cutPaper(POSPrinterConst.PTR_CP_FULLCUT);
        assertPrinted(bytes(0x1d, 0x56, 1), bytes(0x1d, 0x56, 0));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.cutPaper(101));
    }

    @Test
    public void printBitmapSendsScaledAlignedBands() throws Exception {
        BufferedImage image = new BufferedImage(36, 8, BufferedImage.TYPE_INT_RGB);
        File file = new File("target/bitmap.png");
        ImageIO.write(image, "png", file);
        POSPrinter printer = enabled();
        printer.setMapMode(POSPrinterConst.PTR_MM_METRIC);
        printer.printBitmap(RECEIPT, file.getPath(), 254, 127);
        printer.printBitmap(RECEIPT, file.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_RIGHT);
        assertPrinted(bytes(0x1b, 0x24, 9, 0, 0x1b, 0x2a, 0, 18, 0, 0xf0, 0xf0), bytes(0x1b, 0x61, 2, 0x1b, 0x2a, 0, 36, 0, 0xff));
        refused(JposConst.JPOS_E_NOEXIST, () -> printer.printBitmap(RECEIPT, "target/missing.png", POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT));
        ImageIO.write(new BufferedImage(600, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.printBitmap(RECEIPT, file.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT));
    }

    @Test
    public void rotatePrintTurnsTextAndBitmapsUntilNormal() throws Exception {
        File file = new File("target/rotated.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        POSPrinter printer = enabled();
        printer.rotatePrint(RECEIPT, POSPrinterConst.PTR_RP_ROTATE180);
        printer.printNormal(RECEIPT, "upside down\n");
        printer.printBitmap(RECEIPT, file.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
        printer.rotatePrint(RECEIPT, POSPrinterConst.PTR_RP_NORMAL);
        printer.printNormal(RECEIPT, "upright\n");
        assertPrinted(bytes(0x1b, 0x7b, 1), "upside down\n".getBytes(), bytes(0x1b, 0x7b, 1, 0x1b, 0x7b, 1),
                      bytes(0x1b, 0x7b, 0), "upright\n".getBytes());
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.rotatePrint(RECEIPT, POSPrinterConst.PTR_RP_RIGHT90));
    }

    @Test
    public void asyncOutputCompletesWithItsOutputID() throws Exception {
        POSPrinter printer = enabled();
        printer.setAsyncMode(true);
        printer.setFlagWhenIdle(true);
        printer.printNormal(RECEIPT, "first\n");
        int first = printer.getOutputID();
        printer.printNormal(RECEIPT, "second\n");
        assertEquals(first, event(OutputCompleteEvent.class).getOutputID());
        assertEquals(first + 1, event(OutputCompleteEvent.class).getOutputID());
        statusEvent(POSPrinterConst.PTR_SUE_IDLE);
        assertFalse(printer.getFlagWhenIdle());
        // Already idle: the request is answered at once, and once only.
        printer.setFlagWhenIdle(true);
        statusEvent(POSPrinterConst.PTR_SUE_IDLE);
        assertFalse(printer.getFlagWhenIdle());
        printer.printNormal(RECEIPT, "third\n");
        event(OutputCompleteEvent.class);
        assertFalse(m_events.contains(POSPrinterConst.PTR_SUE_IDLE));
        assertPrinted("first\n".getBytes(), "second\n".getBytes(), "third\n".getBytes());
    }

    @Test(timeout = 60000)
    public void failedAsyncOutputIsRetriedOrCleared() throws Exception {
        POSPrinter printer = enabled();
        printer.setAsyncMode(true);
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        ErrorListener answering = e -> {
            try {
                e.setErrorResponse(answers.take());
            } catch (InterruptedException x) {
                // the test has ended
            }
        };
        printer.addErrorListener(answering);
        setState("coverOpen");
        printer.printNormal(RECEIPT, "retried\n");
        ErrorEvent error = event(ErrorEvent.class);
        assertEquals(JposConst.JPOS_E_EXTENDED, error.getErrorCode());
        assertEquals(POSPrinterConst.JPOS_EPTR_COVER_OPEN, error.getErrorCodeExtended());
        assertEquals(JposConst.JPOS_S_ERROR, printer.getState());
        assertEquals(POSPrinterConst.PTR_EL_RECOVERABLE, printer.getErrorLevel());
        setState("");
        answers.put(JposConst.JPOS_ER_RETRY);
        assertEquals(printer.getOutputID(), event(OutputCompleteEvent.class).getOutputID());
        assertPrinted("retried\n".getBytes());

        setState("paperEmpty");
        printer.printNormal(RECEIPT, "cleared\n");
        event(ErrorEvent.class);
        answers.put(JposConst.JPOS_ER_CLEAR);
        waitFor("idle", () -> JposConst.JPOS_S_IDLE == printer.getState());
        assertEquals(POSPrinterConst.PTR_EL_NONE, printer.getErrorLevel());
        assertEquals(-1, PrinterStandInProcess.indexOf(PrinterStandInProcess.output(), "cleared".getBytes()));

        // An ErrorEvent that no listener answers drops its entry.
        printer.removeErrorListener(answering);
        setState("coverOpen");
        printer.printNormal(RECEIPT, "held\n");
        event(ErrorEvent.class);
        setState("");
        printer.printNormal(RECEIPT, "next\n");
        assertEquals(printer.getOutputID(), event(OutputCompleteEvent.class).getOutputID());
        assertPrinted("next\n".getBytes());
        assertEquals(-1, PrinterStandInProcess.indexOf(PrinterStandInProcess.output(), "held".getBytes()));

        // A listener that clears the output and prints anew: the new entry is printed.
        ErrorListener reprinting = e -> {
            try {
                setState("");
                printer.clearOutput();
                printer.printNormal(RECEIPT, "reprinted\n");
            } catch (Exception x) {
                // shown by the missing output below
            }
        };
        printer.addErrorListener(reprinting);
        setState("coverOpen");
        printer.printNormal(RECEIPT, "replaced\n");
        event(ErrorEvent.class);
        OutputCompleteEvent reprinted = event(OutputCompleteEvent.class);
        assertEquals(printer.getOutputID(), reprinted.getOutputID());
        assertPrinted("reprinted\n".getBytes());
        printer.removeErrorListener(reprinting);

        setState("paperEmpty");
        printer.setFreezeEvents(true);
        printer.printNormal(RECEIPT, "dropped\n");
        waitFor("error", () -> JposConst.JPOS_S_ERROR == printer.getState());
        printer.clearOutput();
        waitFor("idle", () -> JposConst.JPOS_S_IDLE == printer.getState());
        printer.setFreezeEvents(false);
        Thread.sleep(300);
        assertFalse(m_events.stream().anyMatch(e -> e instanceof ErrorEvent));

        // Closing answers an ErrorEvent that frozen events left undelivered.
        printer.setFreezeEvents(true);
        setState("coverOpen");
        printer.printNormal(RECEIPT, "unsent\n");
        waitFor("error", () -> JposConst.JPOS_S_ERROR == printer.getState());
        setState("");
        waitFor("idle", () -> JposConst.JPOS_S_IDLE == printer.getState());
        printer.close();
        assertEquals(JposConst.JPOS_S_CLOSED, printer.getState());
    }

    @Test
    public void statusChangesRaiseStatusUpdateEvents() throws Exception {
        POSPrinter printer = open("POSPrinter");
        printer.claim(1000);
        printer.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        printer.setDeviceEnabled(true);
        assertEquals(JposConst.JPOS_PR_ADVANCED, printer.getCapPowerReporting());
        statusEvent(JposConst.JPOS_SUE_POWER_ONLINE);
        setState("coverOpen");
        statusEvent(POSPrinterConst.PTR_SUE_COVER_OPEN);
        assertTrue(printer.getCoverOpen());
        setState("nearEnd");
        statusEvent(POSPrinterConst.PTR_SUE_COVER_OK);
        statusEvent(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
        assertTrue(printer.getRecNearEnd());
        setState("paperEmpty");
        statusEvent(POSPrinterConst.PTR_SUE_REC_EMPTY);
        assertTrue(printer.getRecEmpty());
        printer.setFreezeEvents(true);
        setState("");
        Thread.sleep(1500);
        assertFalse(m_events.contains(POSPrinterConst.PTR_SUE_REC_PAPEROK));
        printer.setFreezeEvents(false);
        statusEvent(POSPrinterConst.PTR_SUE_REC_PAPEROK);
        setState("offline");
        statusEvent(JposConst.JPOS_SUE_POWER_OFFLINE);
        assertEquals(JposConst.JPOS_PS_OFFLINE, printer.getPowerState());
    }

    @Test
    public void checkHealthAtEachLevel() throws Exception {
        POSPrinter printer = enabled();
        printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", printer.getCheckHealthText());
        assertEquals(0, PrinterStandInProcess.indexOf(PrinterStandInProcess.output(), "Check Health".getBytes()) + 1);
        printer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals("External HCheck: Successful", printer.getCheckHealthText());
        assertPrinted("Check Health\n".getBytes());
        answerDialog(JOptionPane.YES_OPTION);
        printer.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
        assertEquals("Interactive HCheck: Successful", printer.getCheckHealthText());
        answerDialog(JOptionPane.NO_OPTION);
        refused(JposConst.JPOS_E_FAILURE, () -> printer.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
        setState("coverOpen");
        refused(JposConst.JPOS_E_EXTENDED, () -> printer.checkHealth(JposConst.JPOS_CH_INTERNAL));
        assertTrue(printer.getCheckHealthText().startsWith("Internal HCheck: "));
    }

    /** Answers the next confirm dialog as the merchant would. */
    private static void answerDialog(int answer) {
        Thread merchant = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    JOptionPane pane = window instanceof JDialog && window.isShowing() ? optionPane((JDialog) window) : null;
                    if (null != pane) {
                        SwingUtilities.invokeLater(() -> pane.setValue(answer));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        merchant.setDaemon(true);
        merchant.start();
    }

    private static JOptionPane optionPane(Container container) {
        for (Component component : container.getComponents()) {
            JOptionPane pane = component instanceof JOptionPane ? (JOptionPane) component
                : component instanceof Container ? optionPane((Container) component) : null;
            if (null != pane) {
                return pane;
            }
        }
        return null;
    }

    @Test
    public void outputPassesThroughTheCommandEmulator() throws Exception {
        POSPrinter printer = open(entry("Emulated", "commandEmulatorConfig", ""));
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        printer.printNormal(RECEIPT, "emulated\n");
        assertPrinted("emulated\n".getBytes());
        POSPrinter unreadable = new POSPrinter();
        refused(JposConst.JPOS_E_NOSERVICE, () -> unreadable.open(entry("BadEmulator", "commandEmulatorConfig", "target/no-such-config.xml")));
    }

    @Test
    public void errorsOfThePrinterAreRaised() throws Exception {
        POSPrinter printer = enabled();
        setState("coverOpen");
        assertEquals(POSPrinterConst.JPOS_EPTR_COVER_OPEN,
                     refused(JposConst.JPOS_E_EXTENDED, () -> printer.printNormal(RECEIPT, "x")).getErrorCodeExtended());
        setState("paperEmpty");
        assertEquals(POSPrinterConst.JPOS_EPTR_REC_EMPTY,
                     refused(JposConst.JPOS_E_EXTENDED, () -> printer.cutPaper(90)).getErrorCodeExtended());
        setState("offline");
        refused(JposConst.JPOS_E_OFFLINE, () -> printer.printNormal(RECEIPT, "x"));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.directIO(0, new int[1], null));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(RECEIPT, "123", POSPrinterConst.PTR_BCS_Code39, 10, 100, -1, 0));
        printer.close();
        POSPrinter missing = open(entry("Missing", "portSettings", "9199"));
        missing.claim(1000);
        refused(JposConst.JPOS_E_NOHARDWARE, () -> missing.setDeviceEnabled(true));
    }
}
