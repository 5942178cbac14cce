/*
 * Stand-in for another vendor's CashDrawer service (not part of this product): a drawer that
 * stays closed.
 */
package standin;

import jpos.JposException;
import jpos.services.CashDrawerService12;

public class CashDrawerStandIn extends StandInService implements CashDrawerService12 {
    public String getPhysicalDeviceName() throws JposException { return "Cash drawer stand-in"; }
    public boolean getCapStatus() throws JposException { return false; }
    public boolean getDrawerOpened() throws JposException { return false; }
    public void openDrawer() throws JposException { }
    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException { }
}
