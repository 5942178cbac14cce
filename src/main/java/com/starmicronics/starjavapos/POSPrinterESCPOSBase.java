package com.starmicronics.starjavapos;

import com.starmicronics.commandemulator.CommandEmulator;
import com.starmicronics.ioconnection.IOPortConnection;
import com.starmicronics.ioconnection.IOPortConnectionException;
import com.starmicronics.ioconnection.StarPrinterStatus;
import com.starmicronics.utility.AsyncOutputDataStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Abstract base for a JavaPOS printer service. It owns the port, three worker threads (output,
 * events, status polling) and the claim, power and service state. Each single-element array
 * doubles as a shared value and as the monitor that guards it, so code that waits or notifies must
 * use the same array.
 */
public abstract class POSPrinterESCPOSBase  implements BaseService, JposServiceInstance {

    /**
     * EventCallbacks instance.
     */
    private EventCallbacks m_eventCallbacks;

    /**
     *  Asynchronous event queue.
     */
    protected List m_asyncEventQueue;

    /**
     *  Asynchronous output data queue.
     */
	private List m_asyncOutputQueue;

    /**
     *  Jpos Config Object.
     */
    protected JposEntry m_config;

    /**
     * Printer port connection.
     */
    private IOPortConnection m_port;

    /**
     * Timeout (ms) for write progress during output.
     */
    private long m_ioProgressTimeout;

    /**
     * CommandEmulator Object.
     */
    private CommandEmulator m_commandEmulator;

    /**
     *  Last known printer status.
     */
    protected StarPrinterStatus m_printerStatus;

    /**
     * ThreadEventServer life.
     */
    protected boolean[] m_threadEventServerLife;

    /**
     * threadStatusUpdateEvent life.
     */
    private boolean[] m_threadStatusUpdateEventLife;

    /**
     *  ThreadOutputComplete Life Time.
     */
    protected boolean[] m_threadOutputCompleteEventLife;

    /**
     * threadEventServer Thread Object.
     */
    private Thread m_threadEventServer;

    /**
     * threadStatusUpdateEvent Thread Object.
     */
    private Thread m_threadStatusUpdateEvent;

    /**
     * threadOutputComplete Thread Object.
     */
    protected Thread m_threadOutputCompleteEvent;

    /**
     * CheckHealth result text.
     */
    protected String m_checkHealthText;

    /**
     * claimed state.
     */
    private boolean[] m_claimed;

    /**
     * This service holds the claim.
     */
    private boolean m_claimedByThis;

    /**
     * Device is enabled.
     */
    private boolean m_deviceEnabled;

    /**
     * Flag used for generating StatusUpdateEvents
     */
    protected boolean m_flagWhenIdle;

    /**
     * freezeEvents state.
     */
    private boolean m_freezeEvents;

    /**
     * Service state.
     */
    protected int[] m_serviceState;

    /**
     * OutputID.
     *  (auto incremented by one for each call to output with the Async property set to true)
     */
    protected int m_outputID;

    /**
     * power state.
     */
    private int[] m_powerState;

    /**
     * power Notify.
     * (Enable, Disable)
     */
    private int m_powerNotify;

    /**
     * Port is a USBVEN port.
     * */
    private boolean m_isUSBVEN;

    /**
     *  Port settings suffix derived from portName.
     *  (Windows Only)
     * */
    private String m_erasePortProtection;

    /**
     * Counter of outputs since the last protection command.
     * */
    private long m_sendNumber;

    /**
     * True until the first output has been sent.
     * */
    private boolean m_firstFlag;

    /**
     * doCheckedBlockPrinting
     */
    private boolean m_doCheckedBlockPrinting;

    /**
     * Cached status values
     */
    protected StarPrinterStatus cachedStatus;

    /**
    * Connection Port Name (private, temporary)
    * */
    private String m_portName;

    /**
     * Constructor.
     *
     * @param entry The JPOS property set.
     * @param claimed A boolean device claimed (inout parameter)
     * @exception jpos.JposException Declared for subclasses.
     */
    public POSPrinterESCPOSBase(final JposEntry entry, boolean[] claimed) throws JposException {
        m_config = null;
        m_port = null;
        m_powerState = new int[] {JposConst.JPOS_PS_UNKNOWN};
        m_powerNotify = JposConst.JPOS_PN_DISABLED;
        m_isUSBVEN = false;
        m_erasePortProtection = "";
        m_sendNumber = 0;
        m_firstFlag = true;
        // Only the event queue is a synchronized list; it and the output queue are read and
        // changed under m_threadEventServerLife and m_threadOutputCompleteEventLife.
        m_asyncEventQueue = Collections.synchronizedList(new ArrayList());
        m_asyncOutputQueue = new ArrayList();
        // Default 10 000 ms without write progress before outputData gives up; "ioProgressTimeout"
        // overrides it on enable.
        m_ioProgressTimeout = 10 * 1000;
        m_commandEmulator = null;
        m_printerStatus = new StarPrinterStatus();
        m_threadEventServerLife = new boolean[] {false};
        m_threadStatusUpdateEventLife = new boolean[] {false};
        m_threadOutputCompleteEventLife = new boolean[] {false};
        m_threadEventServer = null;
        m_threadStatusUpdateEvent = null;
        m_threadOutputCompleteEvent = null;
        m_checkHealthText = "";
        m_freezeEvents = false;
        m_outputID = 0;
        m_flagWhenIdle = false;
        m_doCheckedBlockPrinting = true;
        cachedStatus = new StarPrinterStatus();
        m_config = entry;
        // The caller's array is kept, not copied. Its element is the claim flag and its monitor is
        // the claim lock, so every holder of the same array shares one claim.
        m_claimed = claimed;
        m_deviceEnabled = false;
        m_serviceState =  new int[] { JposConst.JPOS_S_CLOSED };
    }

    /**
     * Closes the service instance, ignoring errors.
     *
     * @exception jpos.JposException Not thrown.
     */
    public synchronized void deleteInstance() throws JposException {
        // Errors are dropped so teardown always finishes; close() already returns quietly when the
        // service is closed.
        try {
            close();
        } catch(JposException e) {
        }
    }

    /**
     * Cleans up when Garbage Collection occurs.
     */
    protected void finalize() {
        try {
            close();
        }catch(Exception e) {
        }
    }

    /**
     * Gets the result of the device's CheckHealthText.
     *
     * @return A string containing the result of the most recent health check text.
     * @exception jpos.JposException Not thrown.
     */
    public String getCheckHealthText() throws JposException {
        return m_checkHealthText;
    }

    /**
     * Gets the result of the device's claim.
     *
     * @return A boolean value claiming the device. <ul>
     * <li> "true"  : claimed.
     * <li> "false" : not claimed.
     * </ul>
     * @exception jpos.JposException Not thrown.
     */
    public boolean getClaimed() throws JposException {
        synchronized (m_claimed) {
            return m_claimedByThis;
        }
    }

    /**
     * Gets the result of the device's enable.
     *
     * @return A boolean value enabling the device. <ul>
     * <li> "true"  : enabled.
     * <li> "false" : not enabled.
     * </ul>
     * @exception jpos.JposException Not thrown.
     */
    public boolean getDeviceEnabled() throws JposException {
        return m_deviceEnabled;
    }

    /**
     * Sets the result of the device's enable.
     *
     * @param value A boolean value enabling the device. <ul>
     * <li> "true"  : enabled.
     * <li> "false" : not enabled.
     * </ul>
     * @exception jpos.JposException The following are enable constants. <ul>
     * <li> JPOS_E_NOTCLAIMED  : The service is not claimed.
     * <li> JPOS_E_ILLEGAL     : The service is not idle.
     * <li> JPOS_E_NOSERVICE   : The portName or portSettings property is missing.
     * <li> JPOS_E_NOHARDWARE  : The port could not be opened.
     * </ul>
     *
     * <b>Example Program</b>
     *
     * <pre>
     *try {
     *    ...
     *
     *    m_posPrinterESCPOS.setDeviceEnabled(true);
     *
     *} catch(JposException e) {
     *    ...
     *}
     * </pre>
     *
     * @see #getDeviceEnabled
     */
    public void setDeviceEnabled(boolean value) throws JposException {
        // Sent once right after the port opens on enable; a failure there only updates the power
        // state and does not stop enabling.
        byte[] initCommand = new byte[] {0x1b, '@'};
        byte[] readBuffer  = new byte[63];
        int timeOutTime = 5000;
        List dataList = new ArrayList();
        dataList.add(0, initCommand);


        // Both enabling and disabling require a claim and an idle service; a repeated value
        // returns only after these checks pass.
        verifyClaimedState();

        if (JposConst.JPOS_S_IDLE != getState()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "This request failed because the device is busy.");
        }

        if (value == m_deviceEnabled) {
            return;
        }

        if(true == value) {

            // portName and portSettings are required and must be Strings, otherwise
            // JPOS_E_NOSERVICE. The optional properties below are silently ignored when their type
            // does not match.
            if(false == m_config.hasPropertyWithName("portName") || m_config.getPropertyType("portName") != String.class) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"portName\" of type String) is missing.");
            }
            m_portName = (String)m_config.getPropertyValue("portName");

            // Only the exact prefixes "usbven" and "USBVEN" count; mixed case such as "UsbVen"
            // does not.
            if((true == m_portName.startsWith("usbven"))||(true == m_portName.startsWith("USBVEN"))) {
                m_isUSBVEN = true;
            } else {
                m_isUSBVEN = false;
            }

            if(false == m_config.hasPropertyWithName("portSettings") || m_config.getPropertyType("portSettings") != String.class) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"portSettings\" of type String) is missing.");
            }
            // Appended to the configured portSettings. On Windows, for example, "COM1" adds ",np",
            // and an LPT, USB or TCP name adds ",,,,,np"; other systems add nothing.
            m_erasePortProtection = getErasePortProtection();

            String portSettings = ((String)m_config.getPropertyValue("portSettings")) + m_erasePortProtection;

            if(true == m_config.hasPropertyWithName("ioTimeoutMillis") && m_config.getPropertyType("ioTimeoutMillis") == Integer.class) {
                timeOutTime = ((Integer)m_config.getPropertyValue("ioTimeoutMillis")).intValue();
            }

            if(true == m_config.hasPropertyWithName("ioProgressTimeout") && m_config.getPropertyType("ioProgressTimeout") == Integer.class) {
                m_ioProgressTimeout = ((Integer)m_config.getPropertyValue("ioProgressTimeout")).intValue();
            }

            if(true == m_config.hasPropertyWithName("doCheckedBlockPrinting") && m_config.getPropertyType("doCheckedBlockPrinting") == Boolean.class) {
                m_doCheckedBlockPrinting = ((Boolean)m_config.getPropertyValue("doCheckedBlockPrinting")).booleanValue();
            }

            // A USBVEN port is first opened with a 100 ms timeout and up to 63 pending bytes are
            // read and discarded, before the port is fetched again with the configured timeout.
            if(true == m_isUSBVEN) {
                try {
                    m_port = IOPortConnection.getPort(m_portName, portSettings, 100);
                } catch (IOPortConnectionException e) {

                    throw new JposException(JposConst.JPOS_E_NOHARDWARE, "The device communications channel could not be opened, check the device and retry.");
                }
                readData(readBuffer, readBuffer.length);
            }

            try {
                m_port = IOPortConnection.getPort(m_portName, portSettings, timeOutTime);

                // The first status comes straight from the port and replaces m_printerStatus
                // before any output.
                m_printerStatus = m_port.retreiveStatus();

            } catch (IOPortConnectionException e) {

                throw new JposException(JposConst.JPOS_E_NOHARDWARE, "The device communications channel could not be opened, check the device and retry.");
            }

            try {
                outputData(dataList);

            } catch (Exception e) {
                if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                    if (JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
                    }
                }
            }

            // The threads start only after m_port is set, because all three use it. A thread that
            // already exists is reused, not replaced.
            if (null == m_threadOutputCompleteEvent) {
                m_threadOutputCompleteEventLife[0] = true;
                m_threadOutputCompleteEvent = new Thread(new threadOutputCompleteEvent());
                m_threadOutputCompleteEvent.start();
            }

            if (null == m_threadEventServer) {
                m_threadEventServerLife[0] = true;
                m_threadEventServer = new Thread(new threadEventServer());
                m_threadEventServer.start();
            }

            if (null == m_threadStatusUpdateEvent) {
                m_threadStatusUpdateEventLife[0] = true;
                m_threadStatusUpdateEvent = new Thread(new threadStatusUpdateEvent());
                m_threadStatusUpdateEvent.start();
            }

            m_deviceEnabled = true;
        } else {
            // Each life flag is cleared under its own monitor and notified, so a thread blocked in
            // wait() wakes up, sees false and returns.
            synchronized (m_threadOutputCompleteEventLife) {
                m_threadOutputCompleteEventLife[0] = false;
                m_threadOutputCompleteEventLife.notifyAll();
            }

            synchronized (m_threadEventServerLife) {
                m_threadEventServerLife[0] = false;
                m_threadEventServerLife.notifyAll();
            }

            synchronized (m_threadStatusUpdateEventLife) {
                m_threadStatusUpdateEventLife[0] = false;
                m_threadStatusUpdateEventLife.notifyAll();
            }

            // An ErrorEvent still queued is answered CLEAR, so the output thread is not left
            // waiting on it.
            removeErrorEventAll();

            // The threads are joined before the port is released, so none of them is still reading
            // or writing m_port when it goes away. An interrupt skips the remaining joins, but the
            // references are still cleared.
            try {
                m_threadEventServer.join();
                m_threadStatusUpdateEvent.join();
                if (null != m_threadOutputCompleteEvent) {
                    m_threadOutputCompleteEvent.join();
                }
            } catch (InterruptedException e) {
            } finally {
                m_threadEventServer = null;
                m_threadOutputCompleteEvent = null;
                m_threadStatusUpdateEvent = null;
            }

            IOPortConnection.releasePort(m_port);
            m_port = null;

            m_deviceEnabled = false;
        }
    }

    /**
     * Gets the description of the device service.
     *
     * @return A description of the service.
     * @exception jpos.JposException No Jpos Common Exception
     */
    public String getDeviceServiceDescription() throws JposException {
        return "Star Micronics JavaPOS POSPrinter Service Driver";
    }

    /**
     * Gets the version number of the device service.
     *
     * @return Service Version.
     * @exception jpos.JposException No Jpos Common Exception
     */
    public int getDeviceServiceVersion() throws JposException {
        return 1013003;
    }

    /**
     * Gets the result of the device's freeze event.
     *
     * @return A boolean freeze event. <ul>
     * <li> "true"  : freezeEvents
     * <li> "false" : unfreezeEvents
     * </ul>
     * @exception jpos.JposException Not thrown.
     */
    public synchronized boolean getFreezeEvents() throws JposException {
        // Read under the event server's monitor, the same lock setFreezeEvents writes under.
        synchronized (m_threadEventServerLife) {
            return m_freezeEvents;
        }
    }

    /**
     * Sets the result of the device's freeze event.
     *
     * @param flag the device's freeze event. <ul>
     * <li> "true"  : freezeEvent
     * <li> "false" : unfreezeEvent
     * </ul>
     * @exception jpos.JposException Not thrown.
     */
    public synchronized void setFreezeEvents(boolean flag) throws JposException {
        // The notify wakes the event thread so that unfreezing delivers events that queued up
        // meanwhile. Freezing only holds them back; nothing is dropped.
        synchronized (m_threadEventServerLife) {
            m_freezeEvents = flag;
            m_threadEventServerLife.notifyAll();
        }
    }

    /**
     * Gets physical device's description.
     *
     * @return A String containing the description.
     * @exception jpos.JposException No JPOS Common Exception
     */
    public String getPhysicalDeviceDescription() throws JposException {
        return "Star Micronics single station thermal printer";
    }

    /**
     * Gets physical device's name.
     *
     * @return A String containing the name.
     * @exception jpos.JposException No JPOS Common Exception
     */
    public String getPhysicalDeviceName() throws JposException {
        // Reads "model" without a presence check; the name is built from whatever the
        // configuration holds.
        return "Star Micronics " + m_config.getPropertyValue("model");
    }

    /**
     * Gets the state of the service.
     *
     * @return A integer containing the state.<ul>
     * <li> Closed
     * <li> Idle
     * <li> Busy : Asynchronous output is being processed.
     * <li> Error: An error occurred during asynchronous output.
     * </ul>
     * @exception jpos.JposException No JPOS Common Exception
     */
    public int getState() throws JposException {
        synchronized (m_serviceState) {
            return m_serviceState[0];
        }
    }

    /**
     * Claim a device
     *
     * @exception jpos.JposException The following are Claim constants. <ul>
     * <li> JPOS_E_ILLEGAL     : The timeout is invalid or the wait was interrupted.
     * <li> JPOS_E_TIMEOUT     : The device stayed claimed until the timeout expired.
     * </ul>
     * @see #release
     */
    public void claim(int timeout) throws JposException {
        long endTime, startTime;
        long wait;
        int localTimeout;

        /* timeout must be -1 or greater */
        if (JposConst.JPOS_FOREVER > timeout) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The claim operation was aborted because an invalid timeout" +
                    " parameter was specified.");
        }


        localTimeout = timeout;
        synchronized (m_claimed) {

            // A positive timeout waits that long and JPOS_FOREVER until release; 0 goes straight
            // to the check below and fails at once if the device is already claimed.
            while (true == m_claimed[0] && (0 < localTimeout || JposConst.JPOS_FOREVER == timeout)) {

                try {

                    startTime = System.currentTimeMillis();
                    m_claimed.wait(JposConst.JPOS_FOREVER == timeout ? 0 : localTimeout);
                    endTime = System.currentTimeMillis();

                    /* take into account the time we waited for bookkeeping */
                    wait = (endTime - startTime);

                    // Keeps the remaining time from going negative. Example: timeout 500, woken
                    // after 120 ms, so 380 ms remain; if 600 ms had passed, 0 remains and the loop
                    // ends.
                    if (wait > localTimeout) {

                        localTimeout = 0;

                    } else {

                        localTimeout = (int) (localTimeout - wait);
                    }
                } catch (InterruptedException e) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,
                            "The claim operation was aborted because of thread" +
                            " interruption.");
                }
            }
            if (false != m_claimed[0]) {
                throw new JposException(JposConst.JPOS_E_TIMEOUT,
                        "The claim operation timed out");
            }
            m_claimed[0] = true;
            m_claimedByThis = true;
        }
    }

    /**
     * Closes a device
     *
     * @exception jpos.JposException The following are close constants. <ul>
     * <li> JPOS_E_BUSY        : The service is processing asynchronous output.
     * </ul>
     * @see #release
     */
    public synchronized void close() throws JposException {

        // Closing an already closed service is a no-op. Any state other than idle, including
        // error, is refused as busy.
        if (JposConst.JPOS_S_CLOSED == m_serviceState[0]) {
            return;
        } else if (JposConst.JPOS_S_IDLE != m_serviceState[0]) {
            throw new JposException(JposConst.JPOS_E_BUSY,
                    "This request is illegal because the service is busy processing asynchronous output.");
        }

        // Disable and release errors are ignored so that close still reaches the closed state;
        // release throws when the service was never claimed.
        try {
            setDeviceEnabled(false);
        } catch(JposException e) {

        }

        try {
            release();
        } catch(JposException e) {

        }

        // Catches a port that is still held even though disabling failed.
        if (null != m_port) {
            IOPortConnection.releasePort(m_port);
            m_port = null;
        }

        m_serviceState[0] = JposConst.JPOS_S_CLOSED;
    }

    /**
     * Checks device's health.
     *
     * @param level A int value. <ul>
     * <li> "POS_CH_INTERNAL" : A test is performed on data structures in the
     * Control instance. The Control must be able to carry on normal operations,
     * given that the device performs as expected.
     * <li> "POS_CH_EXTERNAL" : A test is performed which requires the device to
     * be enabled.
     * <li> "POS_CH_INTERACTIVE"  : A dialog or a message must appear, thus
     * requiring the merchant to respond.
     * </ul>
     * @exception jpos.JposException If the health check fails.
     */
    public abstract void checkHealth(int level) throws JposException;

     /**
      * DirectIO()
      *
      * @param command The command.
      * @param data Data associated with the command.
      * @param object A places for special DirectIO
      * @exception jpos.JposException (JPOS_E_ILLEGAL)
      * <b>Example Usage</b>
      * <pre>
      *
      *    try {
      *      objImpl.directIO(1, data, object);
      *    } catch(JposException e) {
      *      ...
      *    }
      * </pre>
      */
    public void directIO(int command, int[] data, Object object) throws JposException {
            // No directIO command is supported; every call throws.
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "This request failed because the specified command parameter " +
                            "is unsupported.");
    }

     /**
      * JavaPOS::open()
      *
      * @param logicalName The logical device name.
      * @param callbacks a callback instance
      * @exception jpos.JposException This exception will be thrown under
      * the following conditions: <ul>
      * <li> The configured CommandEmulator could not be created.
      * </ul>
      * <b>Example Usage</b>
      * <pre>
      *
      *
      *    try {
      *        ...
      *        m_posPrinterESCPOS.open(logicalName, callback_ob);
      *        ...
      *
      *    } catch(JposException e) {
      *        ...
      *    }
      * </pre>
      * @see #close
      * @see #release
      */
    public synchronized void open(String logicalName, EventCallbacks callbacks) throws JposException {
        final String emulatorConfigName = "commandEmulatorConfig";
        String emulatorConfig;

        m_eventCallbacks = callbacks;

        // Without a String "commandEmulatorConfig" no emulator is created and outputData sends the
        // bytes unchanged. An empty string selects the built-in XML configuration below.
        if (true == m_config.hasPropertyWithName(emulatorConfigName) && m_config.getPropertyType(emulatorConfigName) == String.class) {
            emulatorConfig = (String) m_config.getPropertyValue(emulatorConfigName);

            try {
                if (!"".equals(emulatorConfig)) {
                    m_commandEmulator = new CommandEmulator(emulatorConfig);
                } else {
                    m_commandEmulator = new CommandEmulator(CommandEmulator.TYPE_XML_CONFIGURATION_SET, CommandEmulator.DEFAULT_CONFIG.getBytes());
                }

            } catch (Exception e) {
                // A failure here leaves the service state unchanged, so the service does not
                // become idle.
                throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                        "Failed to create the specified CommandEmulator", e);
            }
        }

        // Reached only when the emulator, if configured, was created.
        m_serviceState[0] = JposConst.JPOS_S_IDLE;
    }

    /**
     * release a device
     *
     * @exception jpos.JposException The following are release constants. <ul>
     * <li> JPOS_E_ILLEGAL     : The service is not claimed.
     * </ul>
     * @see #close
     */
    public void release() throws JposException {

        // Disabling runs while the claim lock is held and before the flag is cleared, so no other
        // claimant can get in between the two steps.
        synchronized (m_claimed) {

            if (false == m_claimedByThis) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "This request is illegal because the service is not already claimed.");
            }

            setDeviceEnabled(false);
            m_claimed[0] = false;
            m_claimedByThis = false;
            m_claimed.notifyAll();
        }
    }

    /**
     * Gets the power notification setting.
     *
     * @return JPOS_PN_DISABLED or JPOS_PN_ENABLED.
     * @exception jpos.JposException Not thrown.
     * @see #setPowerNotify
     */
    public int getPowerNotify() throws JposException {
        return m_powerNotify;
    }

    /**
     * Sets the power notification setting.
     *
     * @param powerNotify An  int  value.<ul>
     * <li> JPOS_PN_DISABLED :
     * <li> JPOS_PN_ENABLED  :
     * </ul>
     * @exception jpos.JposException The following are powerNotify constants. <ul>
     * <li> JPOS_E_DISABLED    : The service is enabled.
     * <li> JPOS_E_ILLEGAL     : The powerNotify parameter is invalid.
     * </ul>
     * @see #getPowerNotify
     */
    public synchronized void setPowerNotify(int powerNotify) throws JposException {

        if (true == m_deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED,
                                    "This request is illegal because the service is enabled. ");
        }

        // Only JPOS_PN_DISABLED and JPOS_PN_ENABLED are accepted.
        if ((JposConst.JPOS_PN_DISABLED != powerNotify) && (JposConst.JPOS_PN_ENABLED != powerNotify)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "This request is illegal because the powerNotify parameter is " +
                            "unsupported.");
        }

        m_powerNotify = powerNotify;
    }

    /**
     * Gets device's status of power.
     *
     * @return A int value.<ul>
     * <li> JPOS_PS_UNKNOWN     : The power state is unknown.
     * <li> JPOS_PS_ONLINE      : The device is online.
     * <li> JPOS_PS_OFF         : The device appears to the application to be
     * turned off.
     * <li> JPOS_PS_OFFLINE     : The device is powered on, but offline.
     * <li> JPOS_PS_OFF_OFFLINE : The device appears to the application to
     * be turned off or offline.
     * </ul>
     * @exception jpos.JposException Not thrown.
     */
    public int getPowerState() throws JposException {
        synchronized (m_powerState) {
            return m_powerState[0];
        }
    }

    /**
     * Refreshes the printer status.
     *
     * @exception jpos.JposException When the status could not be retrieved
     * or reports an error.
     */
    private boolean statusUpdate() throws JposException {
        // Holds the port lock for the whole refresh; updateStatus() locks it again, which Java
        // allows for the same thread.
        synchronized (m_port) {
            m_config.getPropertyValue("portName");

            updateStatus();
        }
        return true;
    }

    /**
     * Updates the offline state and power state from a status byte.
     *
     * @exception jpos.JposException Not thrown.
     */
    private void parsedStatus(byte[] statusByte) throws JposException {
        // Bit 0x08 of the first status byte is treated as offline. Any other value counts as
        // online, clears paper-empty, and reports COVER_OK if the cover had been marked open.
        if (0x08 == (statusByte[0] & 0x08)) {
            synchronized (m_printerStatus) {
                m_printerStatus.offline = true;
            }

            if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
                setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
                addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
            }
        } else {
            synchronized (m_printerStatus) {
                m_printerStatus.offline = false;
                m_printerStatus.receiptPaperEmpty = false;

                if (true == m_printerStatus.coverOpen) {
                    m_printerStatus.coverOpen = false;
                    addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OK));
                }
            }

            if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_ONLINE != getPowerState()) {
                setPowerState(JposConst.JPOS_PS_ONLINE);
                addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
            }
        }
    }

    /**
     * receiveStatus
     *
     * @exception jpos.JposException Not thrown; read errors mark the printer offline.
     */
    private boolean receiveStatus(byte[] onebyteBuf) throws JposException {
        // Returns true only when exactly one byte arrives, it does not start a status block, and
        // (byte & 0x13) == 0x12. For example, 0x12 and 0x16 both pass, while 0x10 does not.
        int bytesRead = 0;

        synchronized (m_port) {
            try {
                bytesRead = readData(onebyteBuf, 1);

                if (0 == bytesRead) {
                    return false;
                }

                if (true == verifyASBorNot(onebyteBuf[0])) {
                    return false;
                }

                if ((1 != bytesRead) || (0x12 != (onebyteBuf[0] & 0x13))) {
                    return false;
                }
            } catch (Exception e) {
                // A read failure marks the printer offline and, with power notification on,
                // reports OFF_OFFLINE once.
                synchronized (m_printerStatus) {
                    m_printerStatus.offline = true;
                }

                if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Reads and processes automatic status blocks starting with the given byte.
     *
     * @return true if the byte started a status block.
     * @exception jpos.JposException Not thrown.
     */

    private boolean verifyASBorNot(byte statusByte) throws JposException {
        byte[] statusBuf = new byte[4];
        int bytesRead = 0;

        // A byte whose masked value (0x93) is 0x10 starts a four-byte status block. Three more
        // bytes must follow, or the byte is not treated as a block.
        if (0x10 == (0x93 & statusByte)) {
            statusBuf[0] = statusByte;

            synchronized (m_port) {
                try {
                    bytesRead = m_port.readPort(statusBuf, 1, 3);
                } catch (IOPortConnectionException ioe) {
                }

                if (3 != bytesRead) {
                    return false;
                }

                // Blocks are processed one after another while the next four bytes still look like
                // a block. The loop stops at the first read that returns fewer than four bytes.
                while (0x10 == (0x93 & statusBuf[0]) || 0 == (0x90 & statusBuf[1]) || 0 == (0x90 & statusBuf[2]) || 0 == (0x90 & statusBuf[3])) {
                    synchronized (m_printerStatus) {
                        // PAPEROK is raised only when neither paper bit (0x01, 0x04) of the third
                        // byte is set and a near-empty or empty flag was set before.
                        if ((0 == (0x05 & statusBuf[2])) && ((true == m_printerStatus.receiptPaperNearEmptyInner) || (true == m_printerStatus.receiptPaperEmpty))) {
                            m_printerStatus.receiptPaperNearEmptyInner = false;
                            m_printerStatus.receiptPaperEmpty = false;
                            addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK));
                        }
                        // Each event fires only on a change of the stored flag, so repeated blocks
                        // with the same bits stay silent.
                        if (0x01 == (0x01 & statusBuf[2])) {
                            if (false == m_printerStatus.receiptPaperNearEmptyInner) {
                                m_printerStatus.receiptPaperNearEmptyInner = true;
                                addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
                            }
                        } else {
                            m_printerStatus.receiptPaperNearEmptyInner = false;
                        }

                        if (0x04 == (0x04 & statusBuf[2])) {
                            if (false == m_printerStatus.receiptPaperEmpty) {
                                m_printerStatus.receiptPaperEmpty = true;
                                addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));
                            }
                        } else {
                            m_printerStatus.receiptPaperEmpty = false;
                        }

                        if (0x20 == (0x20 & statusBuf[0])) {
                            if (false == m_printerStatus.coverOpen) {
                                m_printerStatus.coverOpen = true;
                                addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OPEN));
                            }
                        } else if (true == m_printerStatus.coverOpen) {
                            m_printerStatus.coverOpen = false;
                            addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OK));
                        }    

                        if (0x08 == (0x08 & statusBuf[0])) {
                            m_printerStatus.offline = true;
                            if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
                                setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
                                addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
                            }
                        } else {
                            m_printerStatus.offline = false;
                            m_printerStatus.receiptPaperEmpty = false;

                            if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_ONLINE != getPowerState()) {
                                setPowerState(JposConst.JPOS_PS_ONLINE);
                                addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
                            }
                        }
                    }
                    // The buffer is cleared so that a short read cannot leave bytes from the
                    // previous block in it.
                    bytesRead = 0;
                    statusBuf[0] = 0;
                    statusBuf[1] = 0;
                    statusBuf[2] = 0;
                    statusBuf[3] = 0;

                    try {
                        bytesRead = m_port.readPort(statusBuf, 0, 4);
                    } catch (IOPortConnectionException ioe) {
                    }

                    if (4 != bytesRead) {
                        break;
                    }
                }
                // Returns true once a block start has been consumed, even if later blocks were cut
                // short.
                return true;
            }
        }
        return false;
    }

    /**
     * setPowerState
     */
    protected void setPowerState(int value) {
        synchronized (m_powerState) {
            m_powerState[0] = value;
        }
    }

    /**
     * Reads up to dataLength bytes from the port, for at most 100 ms.
     *
     * @return The number of bytes read.
     * @exception jpos.JposException Not thrown.
     */
    private int readData(byte[] dataBuf, int dataLength) throws JposException {
        // Reads until dataLength bytes arrive or 100 ms pass, whichever comes first. Port errors
        // count as 0 bytes and are swallowed, so a short count is the only sign of failure; a
        // dataLength of 0 returns 0 without reading.
        int totalBytesRead = 0;
        int bytesRead = 0;
        long startTime;

        synchronized (m_port) {
            startTime = System.currentTimeMillis();

            while (100 > (System.currentTimeMillis() - startTime) && totalBytesRead < dataLength) {
                bytesRead = 0;

                try {
                    bytesRead = m_port.readPort(dataBuf, totalBytesRead, dataLength - totalBytesRead);
                } catch (IOPortConnectionException ioe) {
                }

                totalBytesRead += bytesRead;
            }
        }

        return totalBytesRead;
    }

    /**
     * outputData
     *
     * @exception jpos.JposException The following are outputData constants. <ul>
     * <li> JPOS_E_NOHARDWARE  : Device communication failed.
     * <li> JPOS_E_OFFLINE     : The device is offline.
     * <li> JPOS_E_EXTENDED    : The cover is open or the paper is out.
     * <li> JPOS_E_ILLEGAL     : The CommandEmulator failed.
     * <li> JPOS_E_TIMEOUT     : Writing to the port failed or timed out.
     * </ul>
     * 
     */
    protected void outputData(List byteCommand) throws JposException {
        // Order of steps: check the status (or begin a checked block), report power and cover or
        // paper changes, refuse when offline, maybe prepend the protection command, concatenate,
        // emulate, write, and end the checked block. A status problem throws before any data is
        // written.
        int dataLength = 0;
        int i = 0, concatIndex = 0;
        byte[] commandByte = null;
        int offset = 0;
        byte[] beginCommand = new byte[] { 0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00 };
        byte[] tcpStatusCommand = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };

        synchronized (m_port) {
            StarPrinterStatus status;

            try {
                if(true == m_doCheckedBlockPrinting) {
                    status = m_port.beginCheckedBlock();
                }
                else {
                    // Ports starting with "TCP" get the status request written first. If that
                    // write fails, the next line still reads the status.
                    if (true == m_portName.startsWith("TCP")) {
                        try {
                            m_port.writePort(tcpStatusCommand, offset, tcpStatusCommand.length);
                        }catch(IOPortConnectionException ioe) {
                            status = m_port.retreiveStatus();
                        }
                    }
                    status = m_port.retreiveStatus();
                }

                // cachedStatus keeps the last status that showed cover open or paper empty. It is
                // used to report the cause once the port can no longer be read.
                if(true == status.coverOpen || true == status.receiptPaperEmpty) {
                    cachedStatus = status;
                } else if(true == status.offline && (
                                                     (true != cachedStatus.coverOpen && true != cachedStatus.receiptPaperEmpty) ||
                                                     (true == cachedStatus.coverOpen && true != cachedStatus.receiptPaperEmpty))) {
                    // The two alternatives together amount to: offline while the cached status
                    // does not show paper empty. Only then is the status read once more.
                    try {
                        status = m_port.retreiveStatus();

                    } catch(IOPortConnectionException ioe) {
                        if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF != getPowerState()) {
                            setPowerState(JposConst.JPOS_PS_OFF);
                            addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
                        }
                        throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
                    }
                }
            } catch(IOPortConnectionException ioe) {
                if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_OFF);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
                }
                // Before giving up, cover or paper events are raised from the cached status, and
                // that call may itself throw the cover or paper exception instead.
                updateStatus(cachedStatus);
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
            }
            if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                if (true == status.offline) {
                    if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                } else {
                    // Coming back from OFF, the state steps to OFFLINE here and to ONLINE further
                    // down, so the listener sees POWER_OFFLINE followed by POWER_ONLINE.
                    if (JposConst.JPOS_PS_OFF == getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                }
            }

            // Throws JPOS_E_EXTENDED for cover open or paper empty, which stops the print before
            // anything is sent.
            updateStatus(status);

             if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                 if (false == status.offline && JposConst.JPOS_PS_ONLINE != getPowerState()) {
                     setPowerState(JposConst.JPOS_PS_ONLINE);
                     addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
                 }
             }

            // Both the fresh status and the stored status must say offline. A printer that answered
            // its status request is offline (E_OFFLINE); E_NOHARDWARE only while its power state
            // says it is off.
            if(true == status.offline && true == m_printerStatus.offline) {
                if(JposConst.JPOS_PS_OFF == getPowerState()) {
                    throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
                }
                else {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "This print operation failed because the device is offline.");
                }
            }

            // every 15th output after the first is preceded by a protection command
            if(true == m_firstFlag) {
                // Counting example: output 1 is skipped. Output 2 sees 0, so the command is added
                // and the counter becomes 1. Outputs 3 to 16 raise it to 15, so output 17 gets the
                // next one, then outputs 32, 47 and so on.
                m_firstFlag = false;
            }else {
                if(0 == m_sendNumber%15) {
                    // The command is inserted into the caller's list itself, ahead of its own
                    // commands.
                    byteCommand = setProtectionCommand(byteCommand);
                    m_sendNumber = 0;
                }
                m_sendNumber++;
            }

            // The pieces are joined in list order. Example: pieces of 2 and 5 bytes give one
            // 7-byte buffer, with the second piece starting at index 2.
            for (i = 0; i < byteCommand.size(); i++) {
                dataLength += ((byte[])byteCommand.get(i)).length;
            }

            byte[] sendCommand = new byte[dataLength];

            for (i = 0; i < byteCommand.size(); i++) {
                commandByte = ((byte[])byteCommand.get(i));

                System.arraycopy(commandByte, 0, sendCommand, concatIndex, commandByte.length);
                concatIndex += commandByte.length;
            }

            // The emulator converts the whole joined buffer, including any protection command, so
            // the bytes written may differ in length from dataLength.
            if(null != m_commandEmulator) {
                try {
                    sendCommand = m_commandEmulator.emulate(sendCommand, sendCommand.length);
                } catch (Exception e) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "CommandEmulator Error");
                }
            }

            synchronized (m_port) {
                try {
                    // The begin command goes out ahead of the data. The timer restarts after every
                    // write that moves offset, so m_ioProgressTimeout limits the time without
                    // progress, not the total time.
                    long startTime = System.currentTimeMillis();
                    m_port.writePort(beginCommand, offset, beginCommand.length);
                    while((System.currentTimeMillis() - startTime < m_ioProgressTimeout) && (offset < sendCommand.length)) {
                        int writeLen = m_port.writePort(sendCommand, offset, sendCommand.length - offset);
                        offset += writeLen;
                        if(0 != writeLen) {
                            startTime = System.currentTimeMillis();
                        }
                    }
                    // Without checked block printing, a short or failed write is not reported
                    // here, and the method goes on as if the data were sent.
                    if(offset < sendCommand.length) {
                        if(true == m_doCheckedBlockPrinting) {
                            updateStatus();
                            throw new JposException(JposConst.JPOS_E_TIMEOUT, "writePort Timeout");
                        }
                    }
                } catch(IOPortConnectionException ioe) {
                    if(true == m_doCheckedBlockPrinting) {
                        updateStatus();
                        throw new JposException(JposConst.JPOS_E_TIMEOUT, "writePort Error");
                    }
                }
            }

            if(true == m_doCheckedBlockPrinting) {
                try {
                    // Closing the checked block returns the status after printing, which is
                    // checked the same way as before the write.
                    status = m_port.endCheckedBlock();

                    if(true == status.coverOpen || true == status.receiptPaperEmpty) {
                        cachedStatus = status;
                    } else if(true == status.offline && (
                                                         (true != cachedStatus.coverOpen && true != cachedStatus.receiptPaperEmpty) ||
                                                         (true == cachedStatus.coverOpen && true != cachedStatus.receiptPaperEmpty))) {
                        try {
                            status = m_port.retreiveStatus();
                        } catch(IOPortConnectionException ioe) {
                            throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
                        }
                    }

                    updateStatus(status);

                } catch(IOPortConnectionException ioe) {

                    if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                        if (JposConst.JPOS_PS_OFF != getPowerState()) {
                            setPowerState(JposConst.JPOS_PS_OFF);
                            addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
                        }
                    }

                    throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
                }
            }
        }
    }

    /**
     * addAsyncOutput
     * 
     * 
     */
    protected void addAsyncOutput(List byteOutputList) throws JposException {

        synchronized (m_threadOutputCompleteEventLife) {
            // IDs run from 1 to 10000: at 10000 the counter is reset, so the next ID is 1.
            if (9999 < m_outputID) {
                m_outputID = 0;
            }
            m_outputID++;
            // Queued under the output thread's monitor and the thread is notified. The service
            // becomes busy even while the thread is still printing an earlier entry.
            m_asyncOutputQueue.add(new AsyncOutputDataStruct(byteOutputList, m_outputID));
            setServiceState(JposConst.JPOS_S_BUSY);
            m_threadOutputCompleteEventLife.notifyAll();
        }
    }

    /**
     * removeAsyncOutputAll
     * 
     * 
     */
    protected void removeAsyncOutputAll() throws JposException {
        // Queued entries are dropped without OutputCompleteEvents. The notify lets the output
        // thread recheck the queue.
        synchronized (m_threadOutputCompleteEventLife) {
            if (null != m_asyncOutputQueue) {
                m_asyncOutputQueue.clear();
            }
            m_threadOutputCompleteEventLife.notifyAll();
        }
    }

    /**
     * addEvent
     * 
     * 
     */
    protected void addEvent(final JposEvent event) {
        // Every queued event is delivered later on the event thread, never on the caller's thread.
        synchronized (m_threadEventServerLife) {
            m_asyncEventQueue.add(event);
            m_threadEventServerLife.notifyAll();
        }
    }

    /**
     * removeErrorEventAll
     * 
     * 
     */
    protected void removeErrorEventAll() {
        // Only ErrorEvents still waiting in the queue are removed; other event types and events
        // already delivered are not affected. A removed event that the output thread waits on is
        // answered CLEAR, so that thread drops its entry instead of waiting for ever.
        synchronized (m_threadEventServerLife) {
            JposEvent event = null;

            Iterator iter = m_asyncEventQueue.iterator();

            while (iter.hasNext()) {
                event = (JposEvent)iter.next();
                if( event instanceof ErrorEvent) {
                    if (event instanceof WaitableErrorEvent) {
                        ((WaitableErrorEvent)event).setErrorResponse(JposConst.JPOS_ER_CLEAR);
                    }
                    iter.remove();
                }
            }
            m_threadEventServerLife.notifyAll();
        }
    }

    /**
     * setServiceState
     * 
     * 
     */
    protected void setServiceState(int state) {

        synchronized (m_serviceState) {
            // A repeated state is ignored, so the idle event can only come from a real change of
            // state.
            if (m_serviceState[0] == state) {
                return;
            }

            m_serviceState[0] = state;

            // PTR_SUE_IDLE is queued once per m_flagWhenIdle request, when the state becomes idle;
            // the flag is then cleared.
            if (JposConst.JPOS_S_IDLE == m_serviceState[0] && true == m_flagWhenIdle) {
                m_flagWhenIdle = false;
                addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_IDLE));
            }
        }
    }

    /**
     * verifyClaimedState
     * 
     * 
     */
    protected void verifyClaimedState() throws JposException {
        // Reads this service's own flag without taking the claim lock.
        if (false == m_claimedByThis) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The service is not claimed.");
        }
    }

    /**
     * verifyDeviceEnabledState
     * 
     * 
     */
    protected void verifyDeviceEnabledState() throws JposException {
        verifyClaimedState();
        if (false == m_deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "The service is not enabled.");
        }
    }

    /**
     * setErrorStatus
     * 
     * 
     */
    abstract protected void setErrorStatus(int errorLevel, int errorStation, String errorString);


    /**
     * getErasePortProtection
     * 
     * 
     */
    private String getErasePortProtection() {
        String returnStr = "";

        // The result is appended to portSettings. It is "" on non-Windows systems and for port
        // names that contain none of the checked words.
        final String osName = System.getProperty("os.name").toLowerCase();
        final String portName = m_config.getPropertyValue("portName").toString().toLowerCase();

        // Windows only; other systems get ""
        if (osName.indexOf("windows") >= 0) {
            // usb, tcp and lpt are tested before com, so a name that contains both tcp and com
            // gets ",,,,,np".
            if ((portName.indexOf("usb") >= 0)||
                (portName.indexOf("tcp") >= 0)||
                (portName.indexOf("lpt") >= 0)) {

                returnStr = ",,,,,np";
            } else if (portName.indexOf("com") >= 0) {
                returnStr = ",np";
            }
        }
        return returnStr;
    }

    /**
     * Inserts a protection command with random content at the head of the list.
     *
     * @param byteCommand the command list
     * @return the same list
     */
    private List setProtectionCommand(List byteCommand) {
        Random rnd = new Random();

        byte[] commandByte = null;
        int index = 0;

        // Each value lies in 0x10 to 0x6F (16 to 111).
        int x0 = rnd.nextInt(96)+0x10;
        int x1 = rnd.nextInt(96)+0x10;
        int x2 = rnd.nextInt(96)+0x10;
        int x3 = rnd.nextInt(96)+0x10;
        int x4 = rnd.nextInt(96)+0x10;

        // The three middle values set the padding length. Example: 32 + 48 + 64 = 144 gives c =
        // 144 and a 152-byte command; the largest sum, 333, wraps to 77. c can be anything from 0
        // to 255, so the command is 8 to 263 bytes long.
        int c = (x1+x2+x3) % 256;
        commandByte = new byte[8 + c];

        commandByte[0] = 0x1B;
        commandByte[1] = 0x1D;
        commandByte[2] = 0x21;
        commandByte[3] = (byte)(x0 & 0xFF);
        commandByte[4] = (byte)(x1 & 0xFF);
        commandByte[5] = (byte)(x2 & 0xFF);
        commandByte[6] = (byte)(x3 & 0xFF);
        commandByte[7] = (byte)(x4 & 0xFF);

        for(index = 0; index < c; index++){
            // The padding uses the same 0x10 to 0x6F range.
            commandByte[8 + index] = (byte)(rnd.nextInt(96)+0x10 & 0xFF);

        }

        byteCommand.add(0, commandByte);
        return byteCommand;
    }

    /**
     * Reads the status, moves the power state, raises cover and paper events, and takes the
     * service out of error once every problem has cleared. Throws NOHARDWARE when the status
     * cannot be read.
     */
    protected void updateStatus() throws JposException {
        StarPrinterStatus status = null;

        synchronized (m_port) {
            try {
                status = m_port.retreiveStatus();

                if(true == status.coverOpen || true == status.receiptPaperEmpty) {
                    cachedStatus = status;
                }
            } catch (IOPortConnectionException ioe) {
                if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_OFF);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
                }
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
            }

            if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                if (true == status.offline) {
                    if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                } else {
                    // An online printer coming back from OFF first goes to OFFLINE. The ONLINE
                    // step in the finally block below completes the move.
                    if (JposConst.JPOS_PS_OFF == getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                }
            }

            // The finally block runs even when updateStatus(status) throws for cover or paper, so
            // the power and error-state updates still happen.
            try {
                updateStatus(status);
            } finally {
                if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && false == status.offline && JposConst.JPOS_PS_ONLINE != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_ONLINE);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
                }

                // Leaves the error state only when none of the five conditions holds and the
                // service is actually in error. The next service state depends on the output
                // thread and the queue.
                if (true != status.offline &&
                    true != status.coverOpen &&
                    true != status.receiptPaperNearEmptyInner &&
                    true != status.receiptPaperEmpty &&
                    true != status.receiveBufferOverflow &&
                    JposConst.JPOS_S_ERROR == getState()) {

                    setErrorStatus(POSPrinterConst.PTR_EL_NONE, POSPrinterConst.PTR_S_RECEIPT, "");
                    setServiceState(JposConst.JPOS_S_IDLE);
                }
            }
        }
    }

    /**
     * The argument only drives the power-state step. The status is then read from the port again,
     * and that fresh status is compared with m_printerStatus for events and replaces it.
     */
    protected void updateStatus(StarPrinterStatus status) throws JposException {
        boolean isConnectionError = false;

        // Holds the m_printerStatus monitor for the whole update, but the update replaces that
        // object, so later callers lock the new one.
        synchronized (m_printerStatus) {
            if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                if (true == status.offline) {
                    if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                } else if (JposConst.JPOS_PS_ONLINE != getPowerState() && JposConst.JPOS_PS_OFF != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_ONLINE);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
                }
            }

            // When this read fails, the argument stays in use and the cached cover or paper status
            // decides the events and the exception.
            try {
                status = m_port.retreiveStatus();
            } catch (IOPortConnectionException ioe) {
                isConnectionError = true;
            }

            if (false == isConnectionError) {
                if (true == (status.coverOpen)) {
                    if (true != m_printerStatus.coverOpen) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OPEN));
                    }
                } else {
                    if (true == m_printerStatus.coverOpen) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OK));
                    }
                }

                if (true == (status.receiptPaperEmpty)) {
                    if (true != m_printerStatus.receiptPaperEmpty) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));
                    }
                } else {
                    if (true == m_printerStatus.receiptPaperEmpty) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK));
                    }
                }

                if (true == (status.receiptPaperNearEmptyInner)) {
                    if (true != m_printerStatus.receiptPaperNearEmptyInner) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
                    }
                } else if (true == m_printerStatus.receiptPaperNearEmptyInner && true != status.receiptPaperEmpty && true != m_printerStatus.receiptPaperEmpty) {
                    addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK));
                }

                m_printerStatus = status;
            } else {
                if (true == (cachedStatus.coverOpen)) {
                    if (true == (status.coverOpen)) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OPEN));
                    }
                } else {
                    if (true == (status.coverOpen)) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OK));
                    }
                }

                if (true == (cachedStatus.receiptPaperEmpty)) {
                   if (true == (status.receiptPaperEmpty)) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));
                    }
                }

                // After a connection failure the stored status becomes the cached status, not the
                // argument.
                m_printerStatus = cachedStatus;
            }

            // Cover open is checked before paper empty, so only one extended error is thrown even
            // when both apply.
            if (false == isConnectionError) {
                if (true == (status.coverOpen)) {
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This print request failed because the device's cover is open.");
                } else if (true == (status.receiptPaperEmpty)) {
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This print request failed because the device is out of paper.");
                }
            } else {
                if (true == (cachedStatus.coverOpen)) {
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This print request failed because the device's cover is open.");
                } else if (true == (cachedStatus.receiptPaperEmpty)) {
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This print request failed because the device is out of paper.");
                }
            }
        }
    }

    /**
     * Prints queued async output one entry at a time, oldest first. It exits as soon as its life
     * flag is false, even with entries still queued.
     */
    protected class threadOutputCompleteEvent implements Runnable {
        public void run() {
            AsyncOutputDataStruct asyncOutput = null;

            while (true) {
                synchronized (m_threadOutputCompleteEventLife) {
                    while (  true == m_asyncOutputQueue.isEmpty() &&
                             true == m_threadOutputCompleteEventLife[0] ) {
                        try {
                            m_threadOutputCompleteEventLife.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    // The head is taken under the lock that addAsyncOutput and removeAsyncOutputAll
                    // hold, and printed outside it.
                    asyncOutput = (true == m_asyncOutputQueue.isEmpty()) ? null : (AsyncOutputDataStruct)m_asyncOutputQueue.get(0);
                }

                // Read outside the lock; a stop request that arrives while an entry is printing is
                // seen on the next pass.
                if ( false == m_threadOutputCompleteEventLife[0] || null == asyncOutput ) {
                    return;
                }

                try {
                    // Only after a successful print is OutputCompleteEvent queued and the
                    // entry removed, so a failing entry stays at the head. The entry itself is
                    // removed: clearOutput may have emptied the queue and new output followed.
                    outputData(asyncOutput.getAsyncOutputByteList());
                    addEvent(new OutputCompleteEvent(this, asyncOutput.getOutputID()));
                    synchronized (m_threadOutputCompleteEventLife) {
                        m_asyncOutputQueue.remove(asyncOutput);

                        if (true == m_asyncOutputQueue.isEmpty()) {
                            setServiceState(JposConst.JPOS_S_IDLE);
                        } else {
                            setServiceState(JposConst.JPOS_S_BUSY);
                        }
                    }
                } catch (JposException e) {
                    setServiceState(JposConst.JPOS_S_ERROR);
                    setErrorStatus(POSPrinterConst.PTR_EL_RECOVERABLE, POSPrinterConst.PTR_S_RECEIPT, e.getMessage());

                    WaitableErrorEvent errorEvent = new WaitableErrorEvent(this, e
                            .getErrorCode(), e.getErrorCodeExtended(),
                            JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR);

                    addEvent(errorEvent);

                    // Blocks this thread until the error event is delivered, or removed by
                    // clearOutput or disabling. A listener that answers nothing leaves CLEAR.
                    // RETRY leaves the entry at the head and the state at error, and the loop
                    // prints it again.
                    if (JposConst.JPOS_ER_CLEAR == errorEvent.getErrorResponse()) {

                        synchronized (m_threadOutputCompleteEventLife) {
                            m_asyncOutputQueue.remove(asyncOutput);

                            setErrorStatus(POSPrinterConst.PTR_EL_NONE, POSPrinterConst.PTR_S_RECEIPT, "");

                            if (true == m_asyncOutputQueue.isEmpty()) {
                                setServiceState(JposConst.JPOS_S_IDLE);
                            } else {
                                setServiceState(JposConst.JPOS_S_BUSY);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls the printer status about once a second while enabled. Errors are swallowed so that one
     * failed poll does not end the thread.
     */
    protected class threadStatusUpdateEvent implements Runnable {

        public void run() {
            while (true) {
                synchronized (m_threadStatusUpdateEventLife) {
                    if (false == m_threadStatusUpdateEventLife[0]) {
                        return;
                    }
                }

                try {
                    updateStatus();
                } catch(JposException e) {

                }

                synchronized (m_threadStatusUpdateEventLife) {
                    try {
                        // The notify on disable cuts this wait short, so disabling does not wait
                        // out the second.
                        m_threadStatusUpdateEventLife.wait(1000);
                    } catch(InterruptedException e) {

                    }
                }
            }
        }
    }

    /**
     * Delivers queued events in order to the callbacks given to open().
     */
    protected class threadEventServer implements Runnable {
        public void run() {
            while (true) {
                JposEvent event = null;

                synchronized (m_threadEventServerLife) {
                    // Waits while events are frozen or none are queued. A stop request ends the
                    // wait and the thread exits without delivering the rest.
                    while ((true == m_freezeEvents || true == m_asyncEventQueue.isEmpty()) &&
                           true == m_threadEventServerLife[0]) {

                        try {
                            m_threadEventServerLife.wait();
                        } catch (InterruptedException e) {

                            break;
                        }
                    }
                }

                if (false == m_threadEventServerLife[0]) {
                    return;
                }

                synchronized (m_threadEventServerLife) {
                    // The event is taken out under the lock that addEvent and removeErrorEventAll
                    // hold, but the callback below runs outside every lock, so a listener may call
                    // back into the service. removeErrorEventAll may have emptied the queue.
                    if (true == m_asyncEventQueue.isEmpty()) {
                        continue;
                    }
                    event = (JposEvent)m_asyncEventQueue.remove(0);
                    m_threadEventServerLife.notifyAll();
                }

                // Events of any other type are removed and silently dropped.
                if (event instanceof StatusUpdateEvent) {
                    m_eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)event);
                } else if (event instanceof OutputCompleteEvent) {
                    m_eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)event);
                } else if (event instanceof DataEvent) {
                    m_eventCallbacks.fireDataEvent((DataEvent)event);
                } else if (event instanceof ErrorEvent) {
                    m_eventCallbacks.fireErrorEvent((ErrorEvent)event);
                    if (event instanceof WaitableErrorEvent) {
                        ((WaitableErrorEvent)event).setDelivered();
                    }
                } else if (event instanceof DirectIOEvent) {
                    m_eventCallbacks.fireDirectIOEvent((DirectIOEvent)event);
                }
            }
        }
    }

    /**
     * An ErrorEvent whose response is awaited by the output thread. getErrorResponse blocks until
     * the application calls setErrorResponse or the listeners have returned.
     */
    protected class WaitableErrorEvent extends ErrorEvent {
        private boolean errorResponseSet = false;
        public WaitableErrorEvent(Object source, int errorCode, int errorCodeExtended, int errorLocus, int errorResponse) {
            super(source, errorCode, errorCodeExtended, errorLocus, errorResponse);
        }

        public synchronized void setErrorResponse(int rc) {
            // Any response other than RETRY or CLEAR is treated as CLEAR.
            if (rc != JposConst.JPOS_ER_RETRY && rc != JposConst.JPOS_ER_CLEAR) {
                rc = JposConst.JPOS_ER_CLEAR;
            }
            this.errorResponse = rc;
            errorResponseSet = true;
            notifyAll();
        }

        /**
         * The listeners have returned: the response the event holds now stands.
         */
        public synchronized void setDelivered() {
            errorResponseSet = true;
            notifyAll();
        }

        public synchronized int getErrorResponse() {
            try {
                while (!errorResponseSet) {
                     wait();
                 }
                 return this.errorResponse;
             } catch (InterruptedException ie) {
                 // An interrupted wait resolves to CLEAR, so the entry is dropped instead of
                 // retried.
                 this.errorResponse = JposConst.JPOS_ER_CLEAR;
                 errorResponseSet = true;
                 return this.errorResponse;
             }
        }
    }
}
