/*
 * Supplies mapper scripts by name, and the main script.
 */
package emds.epi.impl.adapter.dbmapper;

import java.io.IOException;

public interface ScriptSource {

  DBMapperScript get(String scriptname) throws IOException;
  DBMapperScript getMainScript() throws IOException;
}
