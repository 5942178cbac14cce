/*
 * Checks CommandESCPOSDot, which turns JavaPOS print data, bitmaps and printer settings into
 * ESC/POS byte commands. Each test joins the byte arrays of a returned command list in order and
 * compares the result with expected bytes. command() builds each command and leaves its font in
 * m_font, so a test can change the character set, line chars or spacing afterwards. All commands
 * of one test share m_mapMode, and values a method must refuse go through assertIllegal, which
 * expects JPOS_E_ILLEGAL.
 */
package com.starmicronics.utility.POSPrinter;

import static com.starmicronics.PrinterStandInProcess.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

public class CommandESCPOSDotTest {
    /**
     * Replaced at every command() call, so it always belongs to the command built last; once sjis
     * is built it is the SJIS font.
     */
    private PrinterFont m_font;
    /**
     * Shared by reference, so changing the map mode after building a command changes that
     * command's feed conversion.
     */
    private MapModeConversion m_mapMode = new MapModeConversion();

    private CommandESCPOSDot command(boolean fullCut, boolean partialCut, String dbcs) {
        SimpleEntry entry = new SimpleEntry("test", null);
        entry.addProperty("fullCut", fullCut);
        entry.addProperty("partialCut", partialCut);
        entry.addProperty("DBCS", dbcs);
        m_font = new PrinterFont(entry);
        return new CommandESCPOSDot(m_font, m_mapMode, entry);
    }

    private static byte[] join(List commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object command : commands) {
            out.write((byte[]) command, 0, ((byte[]) command).length);
        }
        return out.toByteArray();
    }

    @Test
    public void escapeSequencesBecomeTheirCommands() throws Exception {
        byte[] printed = join(command(true, true, "NONE").printDataCommand(
            "\u001b|bCB\u001b|!bC\u001b|uCU\u001b|!uC\u001b|rvCR\u001b|!rvC\u001b|4CD\u001b|1C\u001b|2hC\u001b|2vC"
            + "\u001b|cAC\nL\u001b|rAR\u001b|2lFX\u001b|iC\u001b|N\u001b|3lF\u001b|50P\u001b|fP"));
        // Bold, underline and reverse each switch on and off. Underline sends ESC - and FS -
        // together with thickness 2. 2hC then 2vC add up to ESC ! 0x30. Alignment falls back to
        // ESC a 0 after the newline and after ESC d 2. iC yields no bytes. N resets bold, both
        // underlines, reverse and size. 50P gives GS V 1 and fP gives GS V 65 0.
        assertArrayEquals(bytes(0x1b, 0x45, 1, 'B', 0x1b, 0x45, 0,
                                0x1b, 0x2d, 2, 0x1c, 0x2d, 2, 'U', 0x1b, 0x2d, 0, 0x1c, 0x2d, 0,
                                0x1d, 0x42, 1, 'R', 0x1d, 0x42, 0,
                                0x1b, 0x21, 0x30, 'D', 0x1b, 0x21, 0,
                                0x1b, 0x21, 0x20, 0x1b, 0x21, 0x30,
                                0x1b, 0x61, 1, 'C', '\n', 0x1b, 0x61, 0, 'L',
                                0x1b, 0x61, 2, 'R', 0x1b, 0x64, 2, 0x1b, 0x61, 0, 'X',
                                0x1b, 0x45, 0, 0x1b, 0x2d, 0, 0x1c, 0x2d, 0, 0x1d, 0x42, 0, 0x1b, 0x21, 0,
                                0x1b, 0x64, 3, 0x1d, 0x56, 1, 0x1d, 0x56, 65, 0), printed);
    }

    @Test
    public void outOfRangeValuesAreClampedInDataAndRefusedByMethods() throws Exception {
        CommandESCPOSDot command = command(false, false, "NONE");
        // Print data cuts values down instead of refusing them: 300lF gives ESC d 255, 5uC gives
        // thickness 2, and 9hC and 9vC give the same bytes as 2hC and 2vC. 150P gives GS V 0 even
        // with both cut properties false.
        assertArrayEquals(bytes(0x1b, 0x64, (byte) 255, 0x1b, 0x2d, 2, 0x1c, 0x2d, 2, 0x1b, 0x21, 0x20, 0x1b, 0x21, 0x30, 0x1d, 0x56, 0),
                          join(command.printDataCommand("\u001b|300lF\u001b|5uC\u001b|9hC\u001b|9vC\u001b|150P")));
        // With both cut properties false, paperCutCommand refuses every listed percentage, 100 and
        // 50 included.
        int[][] refused = { { 101 }, { 100 }, { 50 }, { -1 } };
        for (int[] cut : refused) {
            assertIllegal(() -> command.paperCutCommand(cut[0], false, true));
        }
        // Direct calls refuse where print data clamps: 0 feed lines, underline 2, width 3, a
        // reverse feed of 1 and the barcode call below all throw.
        assertIllegal(() -> command.feedLinesCommand(0, true));
        assertIllegal(() -> command.underlineCommand(2, true));
        assertIllegal(() -> command.multipleWidthSetting(3, true));
        assertIllegal(() -> command.feedReverseCommand(1, true));
        assertIllegal(() -> command.barCodeCommand("1", POSPrinterConst.PTR_BCS_EAN13, 10, 2, -1, 0));
    }

    @Test
    public void feedUnitsFollowMapModeAndRestoreTheMotionUnit() throws Exception {
        CommandESCPOSDot command = command(true, true, "NONE");
        // In metric mode 2540 units are 25.4 mm, one inch, sent as ESC J 180 under a GS P 0 180
        // unit of 1/180 inch. The GS P 0 0 after it restores the motion unit.
        m_mapMode.setMapMode(POSPrinterConst.PTR_MM_METRIC);
        assertArrayEquals(bytes(0x1d, 0x50, 0, 180, 0x1b, 0x4a, 180, 0x1d, 0x50, 0, 0),
                          join(command.printDataCommand("\u001b|2540uF")));
        // In dot mode 300 becomes 150 steps at a 1/90-inch unit. For 2000 the unit is 1/45 inch
        // and the count stops at 255, the most one ESC J byte holds.
        m_mapMode.setMapMode(POSPrinterConst.PTR_MM_DOTS);
        assertArrayEquals(bytes(0x1d, 0x50, 0, 90, 0x1b, 0x4a, 150, 0x1d, 0x50, 0, 0),
                          join(command.printDataCommand("\u001b|300uF")));
        assertArrayEquals(bytes(0x1d, 0x50, 0, 45, 0x1b, 0x4a, 255, 0x1d, 0x50, 0, 0),
                          join(command.printDataCommand("\u001b|2000uF")));
    }

    @Test
    public void textIsEncodedInTheCharacterSet() throws Exception {
        CommandESCPOSDot command = command(true, true, "NONE");
        // Code page 858 puts the euro at 0xD5, and the fourth init command selects it with ESC t
        // 19. ANSI puts the euro at 0x80, and ASCII selects table 0. SJIS encodes U+3042 as 0x82
        // 0xA0, with FS C 1 as the second header command.
        m_font.setCharacterSet(858);
        assertArrayEquals(bytes(0xd5), join(command.printDataCommand("\u20ac")));
        assertArrayEquals(bytes(0x1b, 0x74, 19), (byte[]) command.initializeCommand().get(3));
        m_font.setCharacterSet(POSPrinterConst.PTR_CS_ANSI);
        assertArrayEquals(bytes(0x80), join(command.printDataCommand("\u20ac")));
        m_font.setCharacterSet(POSPrinterConst.PTR_CS_ASCII);
        assertArrayEquals(bytes(0x1b, 0x74, 0), (byte[]) command.initializeCommand().get(3));
        CommandESCPOSDot sjis = command(true, true, "SJIS");
        assertArrayEquals(bytes(0x82, 0xa0), join(sjis.printDataCommand("\u3042")));
        assertArrayEquals(bytes(0x1c, 0x43, 1), (byte[]) sjis.headerCommand().get(1));
    }

    @Test
    public void recLineCharsChooseTheFontAndSpacing() throws Exception {
        CommandESCPOSDot command = command(true, true, "NONE");
        // With 56 chars the first init command is ESC ! 1, and a dot line spacing of 20 goes out
        // sixth as ESC 3 40. Setting 32 chars makes the fifth command ESC SP 4, and 57, above both
        // listed values, returns false.
        assertEquals("42,56", m_font.getRecLineCharsList());
        m_font.setRecLineChars(56);
        m_font.setDotLineSpacing(20);
        List init = command.initializeCommand();
        assertArrayEquals(bytes(0x1b, 0x21, 1), (byte[]) init.get(0));
        assertArrayEquals(bytes(0x1b, 0x33, 40), (byte[]) init.get(5));
        m_font.setRecLineChars(32);
        assertArrayEquals(bytes(0x1b, 0x20, 4), (byte[]) command.initializeCommand().get(4));
        assertEquals(false, m_font.setRecLineChars(57));
    }

    @Test
    public void bitmapBandsAreReadTopDownOrBottomUpWhenRotated() throws Exception {
        CommandESCPOSDot command = command(true, true, "NONE");
        // The image has two 8-row bands, with black pixels at (0,0) and (1,15). Each band is
        // centred by ESC a 1, sent as ESC * 0 of width 2, then fed by ESC J 16. Normally column 0
        // of the top band is 0x80 and column 1 of the lower band is 0x01.
        BufferedImage image = new BufferedImage(2, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, 0xffffff);
            }
        }
        image.setRGB(0, 0, 0);
        image.setRGB(1, 15, 0);
        byte[] band1 = bytes(0x1b, 0x61, 1, 0x1b, 0x2a, 0, 2, 0, 0x80, 0, 0x1b, 0x4a, 0x10);
        byte[] band2 = bytes(0x1b, 0x61, 1, 0x1b, 0x2a, 0, 2, 0, 0, 0x01, 0x1b, 0x4a, 0x10);
        List normal = command.bitmapCommand(image, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER, POSPrinterConst.PTR_RP_NORMAL);
        assertArrayEquals(bytes(0x1b, 0x7b, 0), (byte[]) normal.get(0));
        assertArrayEquals(concat(band1, band2), Arrays.copyOf((byte[]) normal.get(normal.size() - 1), 26));
        List rotated = command.bitmapCommand(image, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER, POSPrinterConst.PTR_RP_ROTATE180);
        assertArrayEquals(bytes(0x1b, 0x7b, 1), (byte[]) rotated.get(0));
        // Rotated 180, the commands start with ESC { 1 and the bands come bottom-up. Row 15
        // becomes 0x01 in column 1 of the first band, and row 0 becomes 0x80 in column 0 of the
        // second. Column order and bit order inside a band stay unchanged.
        band1[9] = 0x01;
        band2[9] = 0;
        band1[8] = 0;
        band2[8] = (byte) 0x80;
        assertArrayEquals(concat(band1, band2), Arrays.copyOf((byte[]) rotated.get(rotated.size() - 1), 26));
        command.setRotatePrint(POSPrinterConst.PTR_RP_ROTATE180);
        assertArrayEquals(bytes(0x1b, 0x7b, 1), (byte[]) command.headerCommand().get(0));
        assertIllegal(() -> command.bitmapCommand(new BufferedImage(513, 8, BufferedImage.TYPE_INT_RGB), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT, POSPrinterConst.PTR_RP_NORMAL));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    interface Call {
        void run() throws JposException;
    }

    private static void assertIllegal(Call call) {
        try {
            call.run();
            // fail throws an AssertionError, not a JposException, so a call that returns normally
            // is not swallowed by the catch.
            fail("not refused");
        } catch (JposException e) {
            assertEquals(e.getMessage(), JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }
}
