/*
 * Provides the JavaPOS POSPrinter service for the receipt station of an ESC/POS printer, relying
 * on inherited state checks, output calls, events and a cached status. Print requests check that
 * the device is enabled and that the station is the receipt. They then build a command list
 * through CommandESCPOSDot (header first, then initialization and data, a bitmap, a cut or a bar
 * code) and pass it to output, which queues it when AsyncMode is true and prints it otherwise.
 * PrinterFont and MapModeConversion hold the font, line and unit settings: getters convert dot
 * values to the current MapMode, and setters convert back to dots before their range checks.
 * Status properties read the cached printer status, and error properties report what
 * setErrorStatus last stored.
 */
package com.starmicronics.starjavapos;

import com.starmicronics.utility.POSPrinter.CommandESCPOSDot;
import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.PrinterFont;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.POSPrinterService113;

/**
 * JavaPOS POSPrinter service for a single station (receipt) printer in ESC/POS mode. Journal,
 * slip, bar codes, page mode, statistics and firmware are absent: their capabilities say so and
 * their methods throw JPOS_E_ILLEGAL.
 */
public class POSPrinterESCPOS extends POSPrinterESCPOSBase implements POSPrinterService113 {

    /**
     * The character sets that getCharacterCodeBytes encodes.
     */
    private static final String CHARACTER_SET_LIST = "437,850,852,858,860,863,865,866,932,998,999,1252";

    /**
     * Font, character set, line and spacing settings that the receipt property getters and setters
     * read and write; it is also handed to the command builder.
     */
    private PrinterFont m_printerFont;
    /**
     * The current MapMode, used to convert between the application's units and printer dots in
     * both directions.
     */
    private MapModeConversion m_mapMode;
    /**
     * Builds every command list this service sends; it also keeps the rotation set by rotatePrint,
     * which printBitmap reads back.
     */
    private CommandESCPOSDot m_command;
    /**
     * When true, printNormal, cutPaper, printBitmap and printBarCode queue their commands;
     * printImmediate and checkHealth print at once whatever this holds.
     */
    private boolean m_asyncMode;
    /**
     * Stored and returned by the RecLetterQuality property only.
     */
    private boolean m_recLetterQuality;
    /**
     * Starts as PTR_RP_NORMAL; setRotateSpecial stores any value without checking it.
     */
    private int m_rotateSpecial;
    /**
     * The error properties start as no error on the receipt station with an empty string, and they
     * change only through setErrorStatus.
     */
    private int m_errorLevel;
    private int m_errorStation;
    private String m_errorString;

    /**
     * Constructor.
     *
     * @param entry The JPOS property set.
     * @param claimed The claim flag shared by every service of the same printer.
     * @exception jpos.JposException Declared for the factory.
     */
    public POSPrinterESCPOS(JposEntry entry, boolean[] claimed) throws JposException {
        super(entry, claimed);
        m_printerFont = new PrinterFont(entry);
        m_mapMode = new MapModeConversion();
        // The command builder gets the same font and map mode instances that the property setters
        // below change.
        m_command = new CommandESCPOSDot(m_printerFont, m_mapMode, entry);
        m_asyncMode = false;
        m_recLetterQuality = false;
        m_rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
        m_errorLevel = POSPrinterConst.PTR_EL_NONE;
        m_errorStation = POSPrinterConst.PTR_S_RECEIPT;
        m_errorString = "";
    }

    /**
     * Checks the device's health.
     *
     * @param level JPOS_CH_INTERNAL reads the status; JPOS_CH_EXTERNAL prints a test receipt;
     * JPOS_CH_INTERACTIVE prints it and asks the merchant whether it printed well.
     * @exception jpos.JposException The health check failed, or the level is unknown.
     */
    public void checkHealth(int level) throws JposException {
        // A health check needs an enabled device; an unknown level is refused before the try
        // block, so CheckHealthText keeps its previous value in that case.
        verifyDeviceEnabledState();
        String name;
        if (JposConst.JPOS_CH_INTERNAL == level) {
            name = "Internal";
        } else if (JposConst.JPOS_CH_EXTERNAL == level) {
            name = "External";
        } else if (JposConst.JPOS_CH_INTERACTIVE == level) {
            name = "Interactive";
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the level parameter is unsupported.");
        }
        try {
            if (JposConst.JPOS_CH_INTERNAL == level) {
                updateStatus();
            } else {
                // The test receipt uses JavaPOS escape sequences: a centered bold title, the
                // device name, the centered service description, then feed and cut.
                List commands = receiptCommand("\u001b|cA\u001b|bCCheck Health\n" + getPhysicalDeviceName() + "\n"
                                               + "\u001b|cA" + getDeviceServiceDescription() + "\n\u001b|fP");
                // This calls outputData rather than output, so the test receipt prints before the
                // method goes on even when AsyncMode is true, and the interactive question comes
                // after printing.
                outputData(commands);
            }
            // Only the Yes button passes; answering No or closing the dialog both count as a
            // failed check.
            if (JposConst.JPOS_CH_INTERACTIVE == level &&
                JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(null, "Did the test receipt print correctly?",
                                                                        "JavaPOS Check Health", JOptionPane.YES_NO_OPTION)) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "The test receipt did not print correctly.");
            }
        } catch (JposException e) {
            // A failure at any level records the level name and the exception message, e.g.
            // "External HCheck: " followed by the message, and rethrows the same exception.
            m_checkHealthText = name + " HCheck: " + e.getMessage();
            throw e;
        }
        // This is reached only when no exception was thrown; e.g. level JPOS_CH_INTERNAL gives
        // "Internal HCheck: Successful".
        m_checkHealthText = name + " HCheck: Successful";
    }

    /**
     * setErrorStatus
     *
     * @param errorLevel ErrorLevel.
     * @param errorStation ErrorStation.
     * @param errorString ErrorString.
     */
    protected void setErrorStatus(int errorLevel, int errorStation, String errorString) {
        // Stores the three values that the ErrorLevel, ErrorStation and ErrorString getters
        // return, without checking any of them.
        m_errorLevel = errorLevel;
        m_errorStation = errorStation;
        m_errorString = errorString;
    }

    /**
     * The header, the initialization and the commands for data.
     */
    private List receiptCommand(String data) throws JposException {
        // A new list starts with the header; the initialization commands and then the commands for
        // the data are appended after it, in that order.
        List commands = m_command.headerCommand();
        m_command.addArrayListElementsLast(m_command.initializeCommand(), commands);
        m_command.addArrayListElementsLast(m_command.printDataCommand(data), commands);
        return commands;
    }

    /**
     * Queues the commands when AsyncMode is true, otherwise prints them before returning.
     */
    private void output(List commands) throws JposException {
        // AsyncMode alone decides: addAsyncOutput takes the list when it is true, otherwise the
        // method returns only after outputData.
        if (true == m_asyncMode) {
            addAsyncOutput(commands);
        } else {
            outputData(commands);
        }
    }

    /**
     * Refuses any station other than the receipt.
     */
    private void verifyReceiptStation(int station) throws JposException {
        // Any station value other than PTR_S_RECEIPT, including combined station values, gets
        // JPOS_E_ILLEGAL.
        if (POSPrinterConst.PTR_S_RECEIPT != station) {
            throw unsupported();
        }
    }

    private JposException unsupported() {
        // A new exception on each call, thrown by the caller; every absent feature below reports
        // through it.
        return new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the printer does not support it.");
    }

    public void printNormal(int station, String data) throws JposException {
        // The enabled-state check comes before the station check, so a disabled device reports its
        // state error even when the station is wrong.
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        output(receiptCommand(data));
    }

    public void printImmediate(int station, String data) throws JposException {
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        // Builds the same commands as printNormal but always sends them through outputData, so
        // AsyncMode never queues them.
        outputData(receiptCommand(data));
    }

    public void cutPaper(int percentage) throws JposException {
        verifyDeviceEnabledState();
        // No station check here; the list holds the header and a single cut command.
        List commands = m_command.headerCommand();
        commands.add(m_command.paperCutCommand(percentage, false, true));
        output(commands);
    }

    /**
     * Prints a bitmap file; width and a non-negative alignment are in MapMode units.
     */
    public void printBitmap(int station, String fileName, int width, int alignment) throws JposException {
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        BufferedImage image;
        try {
            // ImageIO.read returns null when no reader handles the file's format; both that and an
            // IOException end in JPOS_E_NOEXIST below.
            image = ImageIO.read(new File(fileName));
        } catch (IOException e) {
            image = null;
        }
        if (null == image) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "This request failed because the bitmap file could not be read.");
        }
        List commands = m_command.headerCommand();
        // A width of PTR_BM_ASIS and negative alignments (the JavaPOS left, center and right
        // constants) pass through unchanged; other values are MapMode units converted to dots by
        // the width conversion. The rotation is read from the command builder at this moment.
        m_command.addArrayListElementsLast(m_command.bitmapCommand(image,
                                           (POSPrinterConst.PTR_BM_ASIS == width) ? width : m_mapMode.mapModeToDotWidth(width),
                                           (0 > alignment) ? alignment : m_mapMode.mapModeToDotWidth(alignment),
                                           m_command.getRotatePrint()), commands);
        output(commands);
    }

    public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosition) throws JposException {
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        // The builder receives the bar code arguments as given; no MapMode conversion happens
        // here.
        output(m_command.barCodeCommand(data, symbology, height, width, alignment, textPosition));
    }

    /**
     * Starts (PTR_RP_ROTATE180) or ends (PTR_RP_NORMAL) rotated printing.
     */
    public void rotatePrint(int station, int rotation) throws JposException {
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        // Matches the "0,180" rotation list; left and right rotations are refused.
        if (POSPrinterConst.PTR_RP_NORMAL != rotation && POSPrinterConst.PTR_RP_ROTATE180 != rotation) {
            throw unsupported();
        }
        // Only the command builder keeps the rotation; nothing is sent now, and later printBitmap
        // calls read it back.
        m_command.setRotatePrint(rotation);
    }

    /**
     * Drops the queued output and the error events not yet delivered.
     */
    public void clearOutput() throws JposException {
        // Requires only the claim, not enablement; queued output and undelivered error events are
        // both removed.
        verifyClaimedState();
        removeAsyncOutputAll();
        removeErrorEventAll();
    }

    public void validateData(int station, String data) throws JposException {
        // The data string is never examined, so once the device is enabled any data passes for the
        // receipt station.
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
    }

    public boolean getAsyncMode() throws JposException {
        return m_asyncMode;
    }

    public void setAsyncMode(boolean asyncMode) throws JposException {
        // There is no state check; the value applies to print calls made afterwards, and this
        // method removes nothing that was already queued.
        m_asyncMode = asyncMode;
    }

    public int getCharacterSet() throws JposException {
        return m_printerFont.getCharacterSet();
    }

    public void setCharacterSet(int characterSet) throws JposException {
        // Commas around both the list and the value make this a whole-entry match: 85 becomes
        // ",85,", which is not in the list, although "850" contains "85".
        if (false == ("," + CHARACTER_SET_LIST + ",").contains("," + characterSet + ",")) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the character set is unsupported.");
        }
        m_printerFont.setCharacterSet(characterSet);
    }

    public String getCharacterSetList() throws JposException {
        return CHARACTER_SET_LIST;
    }

    public boolean getCoverOpen() throws JposException {
        // Read from the cached status as last stored; no request goes to the printer here.
        return m_printerStatus.coverOpen;
    }

    public boolean getRecEmpty() throws JposException {
        return m_printerStatus.receiptPaperEmpty;
    }

    public boolean getRecNearEnd() throws JposException {
        // RecNearEnd reports the receiptPaperNearEmptyInner flag of the cached status.
        return m_printerStatus.receiptPaperNearEmptyInner;
    }

    public int getErrorLevel() throws JposException {
        return m_errorLevel;
    }

    public int getErrorStation() throws JposException {
        return m_errorStation;
    }

    public String getErrorString() throws JposException {
        return m_errorString;
    }

    public boolean getFlagWhenIdle() throws JposException {
        return m_flagWhenIdle;
    }

    public void setFlagWhenIdle(boolean flagWhenIdle) throws JposException {
        // Under the state lock, so that one request gives one PTR_SUE_IDLE, here or from the output.
        synchronized (m_serviceState) {
            m_flagWhenIdle = flagWhenIdle;
            // Example: when the state is already idle, setting true adds one PTR_SUE_IDLE event at
            // once and clears the flag, so getFlagWhenIdle then returns false; while the device is
            // busy the flag stays true.
            if (true == m_flagWhenIdle && JposConst.JPOS_S_IDLE == m_serviceState[0]) {
                m_flagWhenIdle = false;
                addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_IDLE));
            }
        }
    }

    public int getMapMode() throws JposException {
        return m_mapMode.getMapMode();
    }

    public void setMapMode(int mapMode) throws JposException {
        // Accepts the span of map mode constants from PTR_MM_DOTS to PTR_MM_METRIC; any value
        // outside it throws before the mode is touched.
        if (POSPrinterConst.PTR_MM_DOTS > mapMode || POSPrinterConst.PTR_MM_METRIC < mapMode) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the map mode is unsupported.");
        }
        m_mapMode.setMapMode(mapMode);
    }

    public int getOutputID() throws JposException {
        return m_outputID;
    }

    public boolean getRecLetterQuality() throws JposException {
        return m_recLetterQuality;
    }

    public void setRecLetterQuality(boolean recLetterQuality) throws JposException {
        m_recLetterQuality = recLetterQuality;
    }

    public int getRecLineChars() throws JposException {
        return m_printerFont.getRecLineChars();
    }

    public void setRecLineChars(int recLineChars) throws JposException {
        // The font object decides whether a font fits; its false result becomes JPOS_E_ILLEGAL.
        if (false == m_printerFont.setRecLineChars(recLineChars)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because no font fits the line characters.");
        }
    }

    public String getRecLineCharsList() throws JposException {
        return m_printerFont.getRecLineCharsList();
    }

    public int getRecLineHeight() throws JposException {
        // The font keeps the height in dots, and it is converted to the current MapMode on each
        // read, so the reported value changes whenever MapMode does.
        return m_mapMode.dotToMapMode(m_printerFont.getRecLineHeight());
    }

    /**
     * The height follows the font that RecLineChars selects; another height is refused.
     */
    public void setRecLineHeight(int recLineHeight) throws JposException {
        // The comparison is in current MapMode units, so only the value getRecLineHeight returns
        // right now is accepted, and accepting it changes nothing.
        if (recLineHeight != getRecLineHeight()) {
            throw unsupported();
        }
    }

    public int getRecLineSpacing() throws JposException {
        return m_mapMode.dotToMapMode(m_printerFont.getDotLineSpacing());
    }

    /**
     * Line spacing from 0 to 127 dots (ESC 3 takes twice the dots).
     */
    public void setRecLineSpacing(int recLineSpacing) throws JposException {
        // The value is converted to dots first and the range is checked in dots; in dots mode 127
        // is accepted, while 128 or -1 is refused.
        int dots = m_mapMode.mapModeToDotHeight(recLineSpacing);
        if (0 > dots || 127 < dots) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the line spacing is out of range.");
        }
        m_printerFont.setDotLineSpacing(dots);
    }

    public int getRecLinesToPaperCut() throws JposException {
        return m_printerFont.getRecLinesToPaperCut();
    }

    public int getRecLineWidth() throws JposException {
        // The line width in dots from the font, converted to the current MapMode.
        return m_mapMode.dotToMapMode(m_printerFont.getLineWidthDot());
    }

    public int getRotateSpecial() throws JposException {
        return m_rotateSpecial;
    }

    public void setRotateSpecial(int rotateSpecial) throws JposException {
        m_rotateSpecial = rotateSpecial;
    }

    public String getRecBitmapRotationList() throws JposException {
        // Matches the two rotations that rotatePrint accepts.
        return "0,180";
    }

    public int getCapPowerReporting() throws JposException {
        return JposConst.JPOS_PR_ADVANCED;
    }

    public int getCapCharacterSet() throws JposException {
        return POSPrinterConst.PTR_CCS_ASCII;
    }

    public int getCapRecColor() throws JposException {
        return POSPrinterConst.PTR_COLOR_PRIMARY;
    }

    public int getRecCurrentCartridge() throws JposException {
        // Only the primary color exists, so the current cartridge is fixed to it.
        return POSPrinterConst.PTR_COLOR_PRIMARY;
    }

    public void setRecCurrentCartridge(int cartridge) throws JposException {
        // Setting the primary cartridge succeeds and changes nothing; any other cartridge is
        // refused.
        if (POSPrinterConst.PTR_COLOR_PRIMARY != cartridge) {
            throw unsupported();
        }
    }

    public int getRecCartridgeState() throws JposException {
        return POSPrinterConst.PTR_CART_UNKNOWN;
    }

    public boolean getCapRecPapercut() throws JposException {
        // True when either configured cut property is true; e.g. fullCut false and partialCut true
        // gives true.
        return true == (Boolean) m_config.getPropertyValue("fullCut") || true == (Boolean) m_config.getPropertyValue("partialCut");
    }

    // What the receipt station has.
    public boolean getCapCoverSensor() throws JposException { return true; }
    /**
     * Each of these capabilities is a fixed true, whatever the configuration holds.
     */
    public boolean getCapRecBitmap() throws JposException { return true; }
    public boolean getCapRecBold() throws JposException { return true; }
    public boolean getCapRecDhigh() throws JposException { return true; }
    public boolean getCapRecDwide() throws JposException { return true; }
    public boolean getCapRecDwideDhigh() throws JposException { return true; }
    public boolean getCapRecEmptySensor() throws JposException { return true; }
    public boolean getCapRecNearEndSensor() throws JposException { return true; }
    public boolean getCapRecPresent() throws JposException { return true; }
    public boolean getCapRecRotate180() throws JposException { return true; }
    public boolean getCapRecUnderline() throws JposException { return true; }

    // What the receipt station lacks.
    public boolean getCapConcurrentJrnRec() throws JposException { return false; }
    public boolean getCapConcurrentJrnSlp() throws JposException { return false; }
    public boolean getCapConcurrentRecSlp() throws JposException { return false; }
    public boolean getCapRec2Color() throws JposException { return false; }
    public boolean getCapRecBarCode() throws JposException { return false; }
    public boolean getCapRecItalic() throws JposException { return false; }
    public boolean getCapRecLeft90() throws JposException { return false; }
    public boolean getCapRecRight90() throws JposException { return false; }
    public boolean getCapRecStamp() throws JposException { return false; }
    /**
     * Transactions are absent, so transactionPrint below always throws.
     */
    public boolean getCapTransaction() throws JposException { return false; }
    /**
     * Zero reports no cartridge sensor and no mark feed types.
     */
    public int getCapRecCartridgeSensor() throws JposException { return 0; }
    public int getCapRecMarkFeed() throws JposException { return 0; }
    public boolean getCapMapCharacterSet() throws JposException { return false; }
    /**
     * MapCharacterSet always reads false and cannot be set.
     */
    public boolean getMapCharacterSet() throws JposException { return false; }
    public void setMapCharacterSet(boolean mapCharacterSet) throws JposException { throw unsupported(); }
    public String getFontTypefaceList() throws JposException { return ""; }
    public String getRecBarCodeRotationList() throws JposException { return ""; }
    public int getRecSidewaysMaxChars() throws JposException { return 0; }
    public int getRecSidewaysMaxLines() throws JposException { return 0; }
    /**
     * Cartridge notification reads as disabled and cannot be changed.
     */
    public int getCartridgeNotify() throws JposException { return POSPrinterConst.PTR_CN_DISABLED; }
    public void setCartridgeNotify(int notify) throws JposException { throw unsupported(); }
    /**
     * Refused whatever the stations argument holds.
     */
    public void printTwoNormal(int stations, String data1, String data2) throws JposException { throw unsupported(); }
    /**
     * Stored bitmaps and logos are absent; bitmaps print only from a file through printBitmap.
     */
    public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment) throws JposException { throw unsupported(); }
    public void setLogo(int location, String data) throws JposException { throw unsupported(); }
    public void transactionPrint(int station, int control) throws JposException { throw unsupported(); }
    public void markFeed(int type) throws JposException { throw unsupported(); }
    /**
     * In-memory bitmaps are refused; printBitmap with a file name is the only bitmap path.
     */
    public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException { throw unsupported(); }
    public int getCapRecRuledLine() throws JposException { return 0; }
    /**
     * Ruled lines are absent, matching the zero capability just above.
     */
    public void drawRuledLine(int station, String positionList, int lineDirection, int lineWidth, int lineStyle, int lineColor) throws JposException { throw unsupported(); }

    // The journal station is absent.
    public boolean getCapJrn2Color() throws JposException { return false; }
    public boolean getCapJrnBold() throws JposException { return false; }
    public boolean getCapJrnDhigh() throws JposException { return false; }
    public boolean getCapJrnDwide() throws JposException { return false; }
    public boolean getCapJrnDwideDhigh() throws JposException { return false; }
    public boolean getCapJrnEmptySensor() throws JposException { return false; }
    public boolean getCapJrnItalic() throws JposException { return false; }
    public boolean getCapJrnNearEndSensor() throws JposException { return false; }
    public boolean getCapJrnPresent() throws JposException { return false; }
    public boolean getCapJrnUnderline() throws JposException { return false; }
    public int getCapJrnCartridgeSensor() throws JposException { return 0; }
    public int getCapJrnColor() throws JposException { return 0; }
    /**
     * Journal status getters return fixed values instead of throwing; only the journal setters
     * throw.
     */
    public boolean getJrnEmpty() throws JposException { return false; }
    public boolean getJrnNearEnd() throws JposException { return false; }
    public boolean getJrnLetterQuality() throws JposException { return false; }
    public void setJrnLetterQuality(boolean jrnLetterQuality) throws JposException { throw unsupported(); }
    public int getJrnLineChars() throws JposException { return 0; }
    public void setJrnLineChars(int jrnLineChars) throws JposException { throw unsupported(); }
    public String getJrnLineCharsList() throws JposException { return ""; }
    public int getJrnLineHeight() throws JposException { return 0; }
    public void setJrnLineHeight(int jrnLineHeight) throws JposException { throw unsupported(); }
    public int getJrnLineSpacing() throws JposException { return 0; }
    public void setJrnLineSpacing(int jrnLineSpacing) throws JposException { throw unsupported(); }
    public int getJrnLineWidth() throws JposException { return 0; }
    /**
     * The cartridge state reads unknown for the absent journal, as it does for the receipt.
     */
    public int getJrnCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getJrnCurrentCartridge() throws JposException { return 0; }
    public void setJrnCurrentCartridge(int cartridge) throws JposException { throw unsupported(); }

    // The slip station is absent.
    public boolean getCapSlp2Color() throws JposException { return false; }
    public boolean getCapSlpBarCode() throws JposException { return false; }
    public boolean getCapSlpBitmap() throws JposException { return false; }
    public boolean getCapSlpBold() throws JposException { return false; }
    public boolean getCapSlpDhigh() throws JposException { return false; }
    public boolean getCapSlpDwide() throws JposException { return false; }
    public boolean getCapSlpDwideDhigh() throws JposException { return false; }
    public boolean getCapSlpEmptySensor() throws JposException { return false; }
    public boolean getCapSlpFullslip() throws JposException { return false; }
    public boolean getCapSlpItalic() throws JposException { return false; }
    public boolean getCapSlpLeft90() throws JposException { return false; }
    public boolean getCapSlpNearEndSensor() throws JposException { return false; }
    public boolean getCapSlpPresent() throws JposException { return false; }
    public boolean getCapSlpRight90() throws JposException { return false; }
    public boolean getCapSlpRotate180() throws JposException { return false; }
    public boolean getCapSlpUnderline() throws JposException { return false; }
    public boolean getCapSlpBothSidesPrint() throws JposException { return false; }
    public int getCapSlpCartridgeSensor() throws JposException { return 0; }
    public int getCapSlpColor() throws JposException { return 0; }
    public int getCapSlpRuledLine() throws JposException { return 0; }
    /**
     * Slip status getters also return fixed values; the slip setters and slip actions throw.
     */
    public boolean getSlpEmpty() throws JposException { return false; }
    public boolean getSlpNearEnd() throws JposException { return false; }
    public boolean getSlpLetterQuality() throws JposException { return false; }
    public void setSlpLetterQuality(boolean slpLetterQuality) throws JposException { throw unsupported(); }
    public int getSlpLineChars() throws JposException { return 0; }
    public void setSlpLineChars(int slpLineChars) throws JposException { throw unsupported(); }
    public String getSlpLineCharsList() throws JposException { return ""; }
    public int getSlpLineHeight() throws JposException { return 0; }
    public void setSlpLineHeight(int slpLineHeight) throws JposException { throw unsupported(); }
    public int getSlpLinesNearEndToEnd() throws JposException { return 0; }
    public int getSlpLineSpacing() throws JposException { return 0; }
    public void setSlpLineSpacing(int slpLineSpacing) throws JposException { throw unsupported(); }
    public int getSlpLineWidth() throws JposException { return 0; }
    public int getSlpMaxLines() throws JposException { return 0; }
    public int getSlpSidewaysMaxChars() throws JposException { return 0; }
    public int getSlpSidewaysMaxLines() throws JposException { return 0; }
    public String getSlpBarCodeRotationList() throws JposException { return ""; }
    public String getSlpBitmapRotationList() throws JposException { return ""; }
    public int getSlpCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getSlpCurrentCartridge() throws JposException { return 0; }
    public void setSlpCurrentCartridge(int cartridge) throws JposException { throw unsupported(); }
    /**
     * The print side reads unknown, and changePrintSide is refused.
     */
    public int getSlpPrintSide() throws JposException { return POSPrinterConst.PTR_PS_UNKNOWN; }
    public void changePrintSide(int side) throws JposException { throw unsupported(); }
    /**
     * Insertion and removal belong to the slip station, and all four are refused here.
     */
    public void beginInsertion(int timeout) throws JposException { throw unsupported(); }
    public void beginRemoval(int timeout) throws JposException { throw unsupported(); }
    public void endInsertion() throws JposException { throw unsupported(); }
    public void endRemoval() throws JposException { throw unsupported(); }

    // Statistics, firmware and page mode are absent.
    public boolean getCapStatisticsReporting() throws JposException { return false; }
    public boolean getCapUpdateStatistics() throws JposException { return false; }
    /**
     * The statistics and firmware operations all throw JPOS_E_ILLEGAL, matching their false
     * capabilities.
     */
    public void resetStatistics(String statisticsBuffer) throws JposException { throw unsupported(); }
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException { throw unsupported(); }
    public void updateStatistics(String statisticsBuffer) throws JposException { throw unsupported(); }
    public boolean getCapCompareFirmwareVersion() throws JposException { return false; }
    public boolean getCapUpdateFirmware() throws JposException { return false; }
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException { throw unsupported(); }
    public void updateFirmware(String firmwareFileName) throws JposException { throw unsupported(); }
    public boolean getCapConcurrentPageMode() throws JposException { return false; }
    public boolean getCapRecPageMode() throws JposException { return false; }
    public boolean getCapSlpPageMode() throws JposException { return false; }
    /**
     * Page mode getters return empty or zero values, while its setters and actions throw.
     */
    public String getPageModeArea() throws JposException { return ""; }
    public int getPageModeDescriptor() throws JposException { return 0; }
    public int getPageModeHorizontalPosition() throws JposException { return 0; }
    public void setPageModeHorizontalPosition(int position) throws JposException { throw unsupported(); }
    public String getPageModePrintArea() throws JposException { return ""; }
    public void setPageModePrintArea(String area) throws JposException { throw unsupported(); }
    public int getPageModePrintDirection() throws JposException { return 0; }
    public void setPageModePrintDirection(int direction) throws JposException { throw unsupported(); }
    public int getPageModeStation() throws JposException { return 0; }
    public void setPageModeStation(int station) throws JposException { throw unsupported(); }
    public int getPageModeVerticalPosition() throws JposException { return 0; }
    public void setPageModeVerticalPosition(int position) throws JposException { throw unsupported(); }
    public void clearPrintArea() throws JposException { throw unsupported(); }
    /**
     * Page mode printing is refused like every other page mode request.
     */
    public void pageModePrint(int control) throws JposException { throw unsupported(); }
}
