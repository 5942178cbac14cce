/*
 * Stand-in for other vendors' JavaPOS services (cash drawer, MICR), which are not part of this
 * product: the common part, enough for open, claim, enable, checkHealth, getCheckHealthText,
 * disable, release and close through the JavaPOS controls. No device is behind it.
 */
package standin;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public abstract class StandInService implements BaseService, JposServiceInstance {
    private int state = JposConst.JPOS_S_CLOSED;
    private boolean claimed;
    private boolean enabled;
    private boolean freezeEvents;
    private String checkHealthText = "";

    public void open(String logicalName, EventCallbacks callbacks) throws JposException {
        state = JposConst.JPOS_S_IDLE;
    }

    /**
     * Ignores the timeout and never checks that the service is open, whereas JavaPOS refuses a
     * claim on a closed device with JPOS_E_CLOSED.
     */
    public void claim(int timeout) throws JposException {
        claimed = true;
    }

    public void setDeviceEnabled(boolean value) throws JposException {
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The service is not claimed.");
        }
        enabled = value;
    }

    public void checkHealth(int level) throws JposException {
        if (!enabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "The service is not enabled.");
        }
        checkHealthText = getPhysicalDeviceName() + ": checkHealth(" + level + ") done";
    }

    public void release() throws JposException {
        enabled = false;
        claimed = false;
    }

    public void close() throws JposException {
        release();
        state = JposConst.JPOS_S_CLOSED;
    }

    public void deleteInstance() throws JposException {
        close();
    }

    public String getCheckHealthText() throws JposException { return checkHealthText; }
    public boolean getClaimed() throws JposException { return claimed; }
    public boolean getDeviceEnabled() throws JposException { return enabled; }
    public int getDeviceServiceVersion() throws JposException { return 1002000; }
    public boolean getFreezeEvents() throws JposException { return freezeEvents; }
    public void setFreezeEvents(boolean freezeEvents) throws JposException { this.freezeEvents = freezeEvents; }
    public String getDeviceServiceDescription() throws JposException { return getPhysicalDeviceName() + " service"; }
    public String getPhysicalDeviceDescription() throws JposException { return getPhysicalDeviceName(); }
    public int getState() throws JposException { return state; }

    public void directIO(int command, int[] data, Object object) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO is not supported.");
    }
}
