package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.SQLException;

/**
 * {@code KeyGenerator} is the interface required for generating unique keys.
 */
public interface
                KeyGenerator
{
    /**
     * Forgets prepared state, so prepare must be called again before getNext.
     */
    void reset();
    void prepare() throws EpiBaseException, SQLException;
    /**
     * Each call must return a new reservation key; IDGenerator uses it as KEYGENRES_ID.
     */
    int getNext() throws SQLException;
}
