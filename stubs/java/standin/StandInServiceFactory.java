/*
 * Stand-in factory for other vendors' services (not part of this product): creates the
 * entry's serviceClass with its no-argument constructor.
 */
package standin;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class StandInServiceFactory implements JposServiceInstanceFactory {
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        try {
            return (JposServiceInstance) Class.forName((String) entry.getPropertyValue("serviceClass")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Cannot create the service of " + logicalName, e);
        }
    }
}
