/*
 * Base namespace. checkName raises a ConfigurationException naming the variable when contains does
 * not know it. Subclasses decide how names are looked up and where global names are stored.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;

/**
 * Kapselt den Namensraum für Variablen-Namen.
 */
public abstract class BoNamespace implements Namespace {

    public BoNamespace() {
        super() ;
    }

    @Override
    public final void checkName(String varname) throws ConfigurationException {
        if (!contains(varname)) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.variable_{0}_may_not_be_initialized_at_this_point", new Object[]{varname})) ;
        }
    }

    protected abstract void addGlobal(String varname) ;

}
