/*
 * Stand-in for another vendor's MICR service (not part of this product): no check is ever read.
 */
package standin;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.MICRService12;

public class MICRStandIn extends StandInService implements MICRService12 {
    private boolean autoDisable;
    private boolean dataEventEnabled;

    public String getPhysicalDeviceName() throws JposException { return "MICR stand-in"; }
    public boolean getCapValidationDevice() throws JposException { return false; }
    public boolean getAutoDisable() throws JposException { return autoDisable; }
    public void setAutoDisable(boolean autoDisable) throws JposException { this.autoDisable = autoDisable; }
    public boolean getDataEventEnabled() throws JposException { return dataEventEnabled; }
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException { this.dataEventEnabled = dataEventEnabled; }
    public String getAccountNumber() throws JposException { return ""; }
    public String getAmount() throws JposException { return ""; }
    public String getBankNumber() throws JposException { return ""; }
    public int getCheckType() throws JposException { return 0; }
    public int getCountryCode() throws JposException { return 0; }
    public int getDataCount() throws JposException { return 0; }
    public String getEPC() throws JposException { return ""; }
    public String getRawData() throws JposException { return ""; }
    public String getSerialNumber() throws JposException { return ""; }
    public String getTransitNumber() throws JposException { return ""; }
    public void clearInput() throws JposException { }

    /**
     * Throws JPOS_E_TIMEOUT at once whatever the timeout, whereas a JavaPOS MICR waits up to
     * timeout milliseconds for a check to be inserted.
     */
    public void beginInsertion(int timeout) throws JposException {
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "No check is inserted.");
    }

    public void endInsertion() throws JposException { }
    public void beginRemoval(int timeout) throws JposException { }
    public void endRemoval() throws JposException { }
}
