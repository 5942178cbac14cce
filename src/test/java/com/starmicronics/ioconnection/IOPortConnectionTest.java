package com.starmicronics.ioconnection;

import static com.starmicronics.PrinterStandInProcess.assertPrinted;
import static com.starmicronics.PrinterStandInProcess.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.starmicronics.PrinterStandInProcess;

import org.junit.Before;
import org.junit.Test;

public class IOPortConnectionTest {

    @Before
    public void setUp() throws Exception {
        PrinterStandInProcess.start();
        PrinterStandInProcess.clearOutput();
        PrinterStandInProcess.setState("");
    }

    @Test
    public void writtenBytesArriveBeforeTheCheckedBlockEnds() throws Exception {
        // The port name selects TCP and the host, the second argument is the port number, and the
        // last is the timeout.
        IOPortConnection port = IOPortConnection.getPort("TCP:127.0.0.1", String.valueOf(PrinterStandInProcess.PORT), 3000);
        try {
            assertFalse(port.beginCheckedBlock().offline);
            byte[] data = bytes('A', 0x1b, 0x1d, 0x03, 'B', 0x0a);
            assertEquals(data.length, port.writePort(data, 0, data.length));
            port.endCheckedBlock();
            assertArrayEquals(data, PrinterStandInProcess.output());
            assertEquals(0, port.readPort(new byte[4], 0, 4));
        } finally {
            IOPortConnection.releasePort(port);
        }
    }

    @Test
    public void statusFollowsThePrintersStateAndSkipsEarlierReplies() throws Exception {
        IOPortConnection port = IOPortConnection.getPort("TCP:127.0.0.1", String.valueOf(PrinterStandInProcess.PORT), 3000);
        try {
            byte[] request = bytes(0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00);
            port.writePort(request, 0, request.length);
            Thread.sleep(200);
            PrinterStandInProcess.setState("coverOpen paperEmpty nearEnd offline");
            StarPrinterStatus status = port.retreiveStatus();
            assertTrue(status.coverOpen);
            assertTrue(status.receiptPaperEmpty);
            assertTrue(status.receiptPaperNearEmptyInner);
            assertTrue(status.offline);
            PrinterStandInProcess.setState("nearEnd");
            status = port.retreiveStatus();
            assertFalse(status.coverOpen || status.receiptPaperEmpty || status.offline);
            assertTrue(status.receiptPaperNearEmptyInner);
            assertEquals(0, PrinterStandInProcess.output().length);
        } finally {
            IOPortConnection.releasePort(port);
        }
    }

    @Test
    public void unreachableOrUnknownPortsRaise() {
        // Nothing listens on port 9199, COM1 is not a TCP name, and the port number is empty.
        for (String[] port : new String[][] { { "TCP:127.0.0.1", "9199" }, { "COM1", "9100" }, { "TCP:127.0.0.1", "" } }) {
            try {
                IOPortConnection.getPort(port[0], port[1], 1000);
                fail("opened " + port[0] + " " + port[1]);
            } catch (IOPortConnectionException e) {
                // expected
            }
        }
    }
}
