package com.starmicronics.starjavapos;

import java.util.HashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Creates POSPrinterESCPOS for the JavaPOS loader. Every service of the same printer (the same
 * portName) gets the same claimed array, so only one of them holds the claim at a time.
 */
public class POSPrinterESCPOSFactory implements JposServiceInstanceFactory {

    private static final Map s_claimed = new HashMap();

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        boolean[] claimed;
        synchronized (s_claimed) {
            String portName = String.valueOf(entry.getPropertyValue("portName"));
            claimed = (boolean[]) s_claimed.get(portName);
            if (null == claimed) {
                claimed = new boolean[] {false};
                s_claimed.put(portName, claimed);
            }
        }
        try {
            return new POSPrinterESCPOS(entry, claimed);
        } catch (RuntimeException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The configuration of " + logicalName + " is incomplete.", e);
        }
    }
}
