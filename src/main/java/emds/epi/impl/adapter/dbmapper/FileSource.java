/*
 * Loads mapper scripts from the directory of the main command file; names are resolved relative to
 * that directory and the script type is taken from the extension.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.util.FileHelper;

import java.io.File;
import java.io.IOException;

public class FileSource implements ScriptSource
{
	public static final long serialVersionUID = 1L;

    private File directory;
    private String mainScriptName;

    public FileSource(File commandFile)
    {
        directory = commandFile.getParentFile();
        mainScriptName = commandFile.getName();
    }

    /**
     * The type is the upper-cased text after the last dot, e.g. "load.sql" gives "SQL". With no
     * dot or a leading dot, as in ".sql", it stays "CMD".
     */
    public DBMapperScript get(String scriptName)
    throws IOException
    {
        String type = "CMD";
        int dotIndex = scriptName.lastIndexOf('.');
        if (dotIndex > 0)
            type = scriptName.substring(dotIndex+1).toUpperCase();
        File file = new File(directory, scriptName);
        String content = FileHelper.readStringContent(file);
        return new DBMapperScript(scriptName, type, content);
    }

    public DBMapperScript getMainScript()
    throws IOException
	{
	    return get(mainScriptName);
	}
}
