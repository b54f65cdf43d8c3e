package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.bo.MappingFunctions;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Parser is the class that builds the object tree that drives the ETL process.
 *
 */
public class Parser
{
	/** configuration log stream */
	protected static Logger configLogger =
		Logger.getLogger("emds.epi.impl.adapter.dbmapper.config");

    /** reference to the calling DBMapper object */
	private DBMapper mapper;

    /** the ScriptSource object provides access to all script files */
	private ScriptSource scriptSource;

    /** the file current scanned */
	private DBMapperScript currentScriptFile;

    /** the default value of the log step count
     * when no value is defined in the script file */
	private int globalLogStepCount = 100;

    /** the default value of the commit max count
     * when no value is defined in the script file */
	private int globalCommitMaxCount = 1000000;

    /** the default value of the maximum error count
     * when no value is defined in the script file */
	private int globalMaxErrorCount = 6;

    /** the default log level
     * when no value is defined in the script file */
	private Level defaultLogLevel = Level.FINE;

    /** a cache of all method references for a java class */
	private Map<String,Map<String,Method>> classMap =
		new HashMap<String,Map<String,Method>>();

    /** the class name used for logging */
	private static String className = Parser.class.getName();

    /**
     * The constructor used when an individual script file is read
     * @param p_mapper a reference to the calling DBMapper object
     * @param p_scriptSource the ScriptSource object (the Repository)
     */
	public Parser(
		DBMapper p_mapper,
		ScriptSource p_scriptSource)
	{
		mapper = p_mapper;
		scriptSource = p_scriptSource;
	}

    /**
     * The constructor used when the main file from
     * the DBMapperConfig parent is read
     * @param p_mapper a reference to the calling DBMapper object
     * @param p_mapperConfiguration the DBMapperConfig object (has the main script file)
     */
	Parser(DBMapper p_mapper,
		   DBMapperConfig p_mapperConfiguration)
	{
		mapper = p_mapper;
		scriptSource = p_mapperConfiguration;
		// Values from the configuration replace the built-in defaults for every script this parser
		// reads.
		globalLogStepCount = p_mapperConfiguration.getLogStepCount();
		globalCommitMaxCount = p_mapperConfiguration.getCommitMaxCount();
		globalMaxErrorCount = p_mapperConfiguration.getMaxErrorCount();
		defaultLogLevel = p_mapperConfiguration.getLogLevel();
	}

    /**
     * throws a SyntaxError exception
     * @param p_message the error message
     * @param p_lineNr the line number of the error cause in the source file
     * @throws SyntaxException SyntaxException is thrown away
     */
	public void syntaxError(String p_message, int p_lineNr)
		throws SyntaxException
	{
		// currentScriptFile must be set before this is called, otherwise no file name is
		// available.
		SyntaxException se =
			new SyntaxException(
				p_message,
				currentScriptFile.getName(),
				p_lineNr);
		configLogger.warning(se.getMessage());
		throw se;
	}

    /**
     * throws a SyntaxError exception caused by another exception
     * @param p_message the error message
     * @param p_lineNr the line number of the error cause in the source file
     * @param p_e the previous exception that caused the error
     * @throws SyntaxException SyntaxException is thrown away
     */
	public void syntaxError(String p_message, int p_lineNr, Exception p_e)
		throws SyntaxException
	{
		SyntaxException se =
			new SyntaxException(
				p_message,
				currentScriptFile.getName(),
				p_lineNr,
				p_e);
		configLogger.warning(se.getMessage());
		throw se;
	}

    /**
     * Main method of the Parser class that is executed when a compileScript
     * is called. Parses the main script file and calls other parsing methods as needed.
     * @return An object whose execute() method should be called now to start script execution.
     * @throws SyntaxException When anything is wrong in the syntax of the script file
     * @throws ConfigurationException if the file with the given name is not found
     * @throws IOException if an IO error occurs while the file is being read
     */
	public Executable parseMainScript()
		throws SyntaxException, ConfigurationException, IOException
	{
		ArrayList<String> parameterNames = new ArrayList<String>();
		StringBuilder origStatementBuffer = new StringBuilder(500);
		StringBuilder parsedStatementBuffer = new StringBuilder(500);
		DBMapperScript mainScript = scriptSource.getMainScript();
		currentScriptFile = mainScript;
		String commandFileName = mainScript.getName();
		SourcePos2 source = new SourcePos2(currentScriptFile, 1);
		source.skipSpace();
		Executable result;

		// if the selectString starts with a 'loop', the file contains a loop statement
		if (source.readKeyword("loop"))
		{
			// A select is required right after "loop"; its text up to "into" is copied verbatim.
			if (!source.at("select"))
			{
				source.syntaxError("select statement required in loop statement");
			}

			// now skip all tokens until the keyword 'into' was found
			while (!source.readKeyword("into"))
			{
				// Reaching "from" or "begin" before "into" means the target variable list is
				// missing.
				if (source.at("from") || source.at("begin"))
				{
					source.syntaxError("expected keyword 'into'");
				}
				char c = source.readChar();
				parsedStatementBuffer.append(c);
				origStatementBuffer.append(c);
				if (source.skipSQLSpace())
				{
					parsedStatementBuffer.append(' ');
					origStatementBuffer.append(' ');
				}
			}

			ArrayList<String> inputNames = new ArrayList<String>();
			String inputName = source.expectIdentifier();
			inputNames.add(inputName);
			while (source.readConstCharToken(','))
			{
				inputName = source.expectIdentifier();
				inputNames.add(inputName);
			}
			source.expectKeyword("from");
			// "from" was consumed as a keyword, so it is re-added to both statement texts.
			origStatementBuffer.append("from ");
			parsedStatementBuffer.append("from ");

			// now parse the select statement
			parseStatement(source, "begin", parameterNames, origStatementBuffer, parsedStatementBuffer);
			String selectString = origStatementBuffer.toString();
			String parsedString = parsedStatementBuffer.toString();
			Commandlist body = readCommandlist(source, commandFileName);
			source.expectKeyword("end");
			int commitMaxCount = globalCommitMaxCount;
			if (source.readKeyword("commit"))
			{
				source.expectKeyword("after");
				commitMaxCount = source.expectInt();
				source.expectKeyword("records");
			}

			result = new Loop(
				commandFileName,
				mapper,
				selectString,
				parsedString,
				inputNames,
				parameterNames,
				body,
				commitMaxCount);
		}
		else if (source.readKeyword("begin"))
		{
			result = readCommandlist(source, commandFileName);
			source.expectKeyword("end");
		}
		else
		{
			result = readCommandlist(source, commandFileName);
		}
		// Anything left after the top-level list is an error.
		if (!source.atEnd()) // all sourcecode processed?
		{
			source.syntaxError("unexpected token");
		}
		result.setLogLevel(defaultLogLevel);
		mapper.setMainScriptName(commandFileName);
		mapper.addExecutable(mainScript, result);
		return result;
	}

    /**
     * read a parts list from a command file and build Executable objects
     * @param source the parsed code
     * @param commandFileName the name of the command file
     * @return the list of commands read
     * @throws SyntaxException When anything is wrong in the syntax of the script file
     * @throws ConfigurationException if the file with the given name is not found
     * @throws IOException if an IO error occurs while the file is being read
     */
	private Commandlist readCommandlist(SourcePos2 source, String commandFileName)
		throws
			SyntaxException,
			ConfigurationException,
			IOException
	{
		Commandlist result = new Commandlist(commandFileName, mapper);

		while (true)
		{
			String option = "target";
			String command;
			if (source.readKeyword("execute"))
			{
				command = "EXECUTE";
				if (source.readKeyword("on"))
				{
					if (source.readKeyword("source"))
					{
						option = "source";
					}
					else
					{
						source.expectKeyword("target");
					}
				}
			}
			else if (source.readKeyword("transfer"))
			{
				command = "TRANSFER";
			}
			else if (source.readKeyword("skip"))
			{
				command = "SKIP";
			}
			else if (source.readKeyword("for"))
			{
				// read a loop description
				String counterName = source.expectIdentifier();
				source.expectKeyword("from");
				int startValue = source.expectInt();
				// "to" is optional; the upper bound must be a "$" variable and is resolved at run
				// time.
				source.readKeyword("to");
				source.expectChar('$');
				String upperBound = source.expectVarName();
				source.expectKeyword("begin");
				Commandlist body = readCommandlist(source, commandFileName);
				source.expectKeyword("end");
				ForLoop forLoop =
					new ForLoop(
						commandFileName,
						mapper,
						counterName,
						startValue,
						upperBound,
						body);
				result.add("FOR", forLoop);
				continue;
			}
			else
			{
					// The first unknown word ends the list without consuming it, leaving it for
					// the caller's "end" or end-of-file check.
					return result;
			}

			String filename = source.expectFilename();

			// The file type comes only from the name ending, so any name ending in "sql" is parsed
			// as SQL script.
			boolean isSQL = filename.toLowerCase().endsWith("sql");
			Executable exec = parseSourcefile(filename, isSQL, option);
			result.add(command, exec);
		}
	}

    /**
     * Check the Executable cache for the given name and if no Executable object is found then
     * the source file is parsed. The parse result is an Executable that represents the result of
     * the compilation of the given DB mapper script file.
     *
     * @param p_filename The name of the DB mapper script file to compile
     * @param p_isSQL A flag whether or not the file contains SQL statements
     * @param p_option Either "source" or "target" depending on where the SQL statements
     * 			are executed
     * @return an Executable object
     * @throws SyntaxException When anything is wrong in the syntax of the script file
     * @throws ConfigurationException if the file with the given name is not found
     * @throws IOException if an IO error occurs while the file is being read
     */
	public Executable parseSourcefile(String p_filename, boolean p_isSQL, String p_option)
		throws
			SyntaxException,
			ConfigurationException,
			IOException
	{
		// Scripts are compiled once per name; a file referenced twice reuses the same Executable.
		Executable executable = mapper.lookupExecutable(p_filename);
		if (executable != null)
		{
			return executable;
		}

		DBMapperScript scriptfile = scriptSource.get(p_filename);
		if (scriptfile == null)
		{
			throw new ConfigurationException(
				LocalizedStringRepository.get("exception.unknown_script_{0}", p_filename));
		}

		// it's either a SQL statement script or a Mapping description
		if (p_isSQL)
		{
			configLogger.info("read SQL commands from " + scriptfile.getName());
			executable = parseSQLFile(scriptfile, p_option.equals("source"));
			configLogger.info("successfully parsed.");
			mapper.addExecutable(scriptfile, executable);
			return executable;
		}

		configLogger.info("read description from " + scriptfile.getName());
		Mapping mapping = parseMapping(scriptfile); // open and parse the source file
		configLogger.info("successfully parsed.");
		// The mapping is registered before checkMapping runs.
		mapping.setSourceConnection();
		mapper.addExecutable(scriptfile, mapping);
		mapper.checkMapping(mapping);
		return mapping;
	}

    /**
     * Parse a DB script statement and collect the parameters beginning with '$' characters
     *
     * @param source a SourcePos object that points to the current position of the
     * 			DBMapper script being processed
     * @param endToken a keyword where the SQL statement is terminated
     * @param parameterNames a reference that is updated with all parameter names found in the
     * 			statement being parsed in the order of appearance.
     * @param origStatementBuffer the original statement text before any substitution takes place
     * @param parsedStatementBuffer  the statement text after parameter substitution with '?' characters
     * 			that is ready for execution.
     * @throws SyntaxException if an syntax error occurs in parse DB script
     */
	private static void parseStatement(
		SourcePos2 source,
		String endToken,
		ArrayList<String> parameterNames,
		StringBuilder origStatementBuffer,
		StringBuilder parsedStatementBuffer)
		throws SyntaxException
	{
		// Whitespace is restricted while statement text is copied, so spacing is normalised to
		// single blanks by skipSQLSpace.
		source.restrictWhitespace(true);
		while (!source.atEnd())
		{
			// The end token is checked before literals and characters, so a terminator inside
			// quotes is not matched.
			if (source.at(endToken)) // found an end token?
			{
				source.restrictWhitespace(false);
				source.readKeyword(endToken);
				return;
			}
			if (source.at('\''))
			{
				String value = source.expectLiteral();
				parsedStatementBuffer.append(value);
				parsedStatementBuffer.append(' ');
				origStatementBuffer.append(value);
				origStatementBuffer.append(' ');
				continue;
			}
			char c = source.readChar();
			if (c == '$') // found a database parameter name
			{
				String varname = source.expectVarName();
				parameterNames.add(varname);
				// Each "$name" becomes a '?' placeholder, and its name is added to parameterNames
				// in order, so placeholder N binds parameterNames[N-1]; the original text keeps it
				// as "$(name)".
				parsedStatementBuffer.append("? ");
				origStatementBuffer.append("$(");
				origStatementBuffer.append(varname);
				origStatementBuffer.append(") ");
				continue;
			}
			parsedStatementBuffer.append(c);
			origStatementBuffer.append(c);
			if (source.skipSQLSpace())
			{
				parsedStatementBuffer.append(' ');
				origStatementBuffer.append(' ');
			}
		}
		source.syntaxError("statement must be terminated with " + endToken);
	}

    /**
     * Open and read a DB mapper file that contains only plain SQL statements.
     * This function is called from parseSourcefile(), it reads the whole file
     * and returns an SQLScript object.
     * <br> A SQL file typically contains either 'drop table&lt;name&gt;' or
     * 'create table&lt;name&gt;' ... statements.
     * <br> The method looks for the terminating semicolon and then adds the
     * collected statement to the result.
     * <br> If a SQL statement is not valid, then a syntax error exception is thrown.
     *
     * @param file The SQL script file to parse
     * @param useSource Whether the DB Mapper script should use the source
     * 			database connection to execute the SQL query
     * @return an SQLScript object that encapsulates the statements defined in the
     * 			DB mapper script file
     * @throws SyntaxException when anything is wrong in the syntax of the script file
     */
	public SQLScript parseSQLFile(DBMapperScript file, boolean useSource)
		throws SyntaxException
	{
		configLogger.entering(className, "parseSQLFile");

		currentScriptFile = file;
		SQLScript result =
			new SQLScript(currentScriptFile.getName(), mapper, useSource);
		ArrayList<String> parameterNames = new ArrayList<String>();
		StringBuilder origStatementBuffer = new StringBuilder(500);
		StringBuilder parsedStatementBuffer = new StringBuilder(500);
		SourcePos2 source = new SourcePos2(file, 1);
		source.skipSpace();

		while (!source.atEnd())
		{
			int lineNr = source.getLineNr();
			parseStatement(
				source,
				";",
				parameterNames,
				origStatementBuffer,
				parsedStatementBuffer);

			// An empty statement is what remains when a ';' follows directly on another.
			if (parsedStatementBuffer.length() == 0)
			{
				syntaxError("invalid empty statement", lineNr);
			}

			String parsedText = parsedStatementBuffer.toString();
			String origText = origStatementBuffer.toString();
			// A statement must start with a letter.
			if (!Character.isLetter(parsedText.charAt(0)))
			{
				syntaxError("invalid sql statement", lineNr);
			}
			configLogger.fine(origText);
			result.addStatement(parsedText, parameterNames, origText);
			// The shared buffers and parameter list are reset for each statement.
			parameterNames.clear();
			origStatementBuffer.setLength(0);
			parsedStatementBuffer.setLength(0);
		}
		configLogger.exiting(className, "parseSQLFile");
		return result;
	}

    /**
     * Parse the given log level string.
     * <br>The string may be either in in the range 0..9 or one of
     * <i>ALL, FINEST, FINER, FINE, INFO, WARNING, SEVERE</i>
     * <br>It returns the corresponding java.util.logging.Level instance.
     * @param p_loglevel the string to parse
     * @param p_lineNr the source line number for error alert
     */
	private Level parseLogLevel(String p_loglevel, int p_lineNr)
		throws SyntaxException
	{
		if (p_loglevel.length() == 0)
		{
			syntaxError("expected LOG.LEVEL value", p_lineNr);
		}
		char firstChar = p_loglevel.charAt(0);
		if (Character.isDigit(firstChar))
		{
			// Only the first character is checked, so a value like "5x" reaches parseInt and
			// throws NumberFormatException instead of a syntax error.
			int level = Integer.parseInt(p_loglevel);
			if (level < 0 || level > 9)
			{
				String message =
					"Value of the LOG.LEVEL parameter out of range: "
						+ p_loglevel
						+ ". It must be between 0 and 9";
				syntaxError(message, p_lineNr);
			}
			// 0-2 give FINEST, 3 FINER, 4-5 FINE, 6-7 INFO, 8 WARNING, 9 SEVERE.
			if (level < 3)
			{
				return Level.FINEST;
			}
			else if (level == 3)
		    {
				return Level.FINER;
		    }
			else if (level <= 5)
			{
				return Level.FINE;
			}
			else if (level <= 7)
			{
				return Level.INFO;
			}
			else if (level == 8)
			{
				return Level.WARNING;
			}
			return Level.SEVERE;
		}
		else
		{
			// not a number - must be one of the log level constants
			try
			{
				return Level.parse(p_loglevel.toUpperCase());
			}
			catch (IllegalArgumentException iae)
		    {
		    	syntaxError("invalid LOG.LEVEL", p_lineNr);
			}
		}
		// Reached only after syntaxError, which always throws.
		return null;
	}

    /**
     * Open and read a DB mapper script file,
     * try to understand the content and set the file object.
     * <br> The script file is read and parsed line-by-line.
     * If an error occurs during processing, then a syntax exception is thrown.
     * <br> Some parameters must have values, such as .SOURCETABLE or .DESTTABLE,
     * otherwise the mapping cannot be initialized.
     *
     * @param script a DBMapperScript object. The methods getContent() returns the source code.
     * @return a Mapping object that encapsulates the information defined in the
     * 		DB mapper file
     * @throws SyntaxException when anything is wrong in the syntax of the script file
     * @throws ConfigurationException when the resulting mapping is not valid
     */
	public Mapping parseMapping(DBMapperScript script)
		throws SyntaxException, ConfigurationException
	{

		configLogger.entering(className, "parseMapping");

		currentScriptFile = script;
		Mapping result = null;
		String sourceTableName = null;
		String sourceContext = null;
		String sourcePath = null;
		int keyColumnCount = 0;
		int destColumnCount = 0;
		int commitMaxCount = globalCommitMaxCount;
		int logStepCount = globalLogStepCount;
		int maxErrorCount = globalMaxErrorCount;
		Level logLevel = defaultLogLevel;

		// Lines are reported 1-based because linenr is incremented before use.
		String[] lines = script.getContent().split("\n");
		int linenr = 0;
		final int maxLine = lines.length;
		while (linenr < maxLine)
		{
			String line = lines[linenr++];
			line = line.trim();

			if (line.length() == 0 || line.startsWith("#"))
			{
				continue; // empty line or comment line
			}

			if (line.startsWith("."))
			{ // a period found at the start of the line:
			  // a parameter definition (.keyword=value)

				String[] tokens = line.split("=", 2);
				if (tokens.length < 2)
				{
					syntaxError("value expected", linenr);
				}

				String rhs = tokens[1].trim();
				String parameter = tokens[0].trim().toUpperCase();
				if (parameter.equals(".SOURCETABLE"))
				{
					// the table name is the last element of the path,
					// or the element before it if the path ends with MDF
					tokens= rhs.split("[\\.\\\\/]");
					int last = tokens.length - 1;
					sourceTableName = tokens[last];

					if (sourceTableName.equalsIgnoreCase("MDF"))
					{
						sourceTableName = tokens[last-1];
					}

					continue;
				}
				else if (parameter.equals(".SOURCECONTEXT"))
				{
					sourceContext = rhs;
					continue;
				}
				else if (parameter.equals(".SOURCEPATH"))
				{
					sourcePath = rhs;
					continue;
				}
				else if (parameter.equals(".SOURCEFILTER"))
				{
					// Every option that configures the mapping requires an earlier .DESTTABLE,
					// since that line creates the Mapping object; a second .DESTTABLE replaces it
					// and drops earlier settings.
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					result.setFilter(rhs);
					continue;
				}
				else if (parameter.equals(".DESTTABLE"))
				{
					tokens = rhs.split("\\.");
					int last = tokens.length - 1;
						// check if there was previously defined a source
					if (sourceTableName == null
						&& sourceContext == null
						&& sourcePath == null)
					{
						syntaxError("no SOURCE defined", linenr);
					}
					// Only the last dotted element is used, so "schema.TABLE" gives "TABLE".
					String destName = tokens[last];
					if (destName == null || destName.length() == 0)
					{
						syntaxError("invalid DESTTABLE", linenr);
					}
					result =
						new Mapping(
							currentScriptFile.getName(),
							mapper,
							sourceTableName,
							sourceContext,
							sourcePath,
							destName);
					continue;
				}
				else if (parameter.equals(".KEYCOLUMNS"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					result.setKeyColumns(rhs);
					continue;
				}
				else if (parameter.equals(".AUDITEDCOLUMNS"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					result.setAuditColumns(rhs);
					continue;
				}
				else if (parameter.equals(".MODE"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					// "insertOnly" ignores case, while "insertNew" and "delete" must match
					// exactly.
					if (rhs.equalsIgnoreCase("insertOnly"))
					{
						result.insertMode = true;
						continue;
					}
					else if (rhs.equals("insertNew"))
					{
						result.insertMode = true;
						result.bSelectTarget = true;
						continue;
					}
					else if (rhs.equals("delete"))
					{
						result.deleteMode = true;
						continue;
					}
					// Any other mode must be "updateOnly", optionally followed by
					// ",ErrorIfNotFound" or ",WarningIfNotFound".
					tokens = rhs.split(",", 2);
					if (tokens.length < 1)
					{
						syntaxError("value expected in MODE clause", linenr);
					}
					String strMode = tokens[0].trim();
					if (strMode.equalsIgnoreCase("updateOnly"))
					{
						result.updateOnlyMode = true;
					}
					else
					{
						syntaxError(
							LocalizedStringRepository.get(
								"exception.unknown_mode_")
								+ strMode,
							linenr);
					}
					if (tokens.length > 1)
					{
						String updateMode = tokens[1].trim();
						if (updateMode.equals("ErrorIfNotFound"))
						{
							result.logIfUpdateFails = Level.SEVERE;
							continue;
						}
						else if (updateMode.equals("WarningIfNotFound"))
						{
							result.logIfUpdateFails = Level.WARNING;
							continue;
						}
						syntaxError(
							"unknown update clause " + updateMode,
							linenr);
					}
					continue;
				}
				else if (parameter.equals(".SEARCHSCOPE"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					if (!rhs.equalsIgnoreCase("flat")
						&& !rhs.equalsIgnoreCase("deep")
						&& !rhs.equalsIgnoreCase("object"))
					{
						syntaxError("invalid search scope", linenr);
					}
					result.strSearchScope = rhs;
					continue;
				}
				else if (parameter.equals(".ORDERBY"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					String[] columnNames = rhs.split(",");

					if (columnNames.length < 1)
					{
						syntaxError("order columns expected", linenr);
					}
					if (!result.setOrderColumns(columnNames))
					{
						syntaxError("invalid order columns", linenr);
					}
					continue;
				}
				else if (parameter.equals(".COUNTLIMIT"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					result.maxLDAPRecordCount = Integer.parseInt(rhs);
					continue;
				}
				else if (parameter.equals(".PAGESIZE"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					result.ldapPageSize = Integer.parseInt(rhs);
					continue;
				}
				else if (parameter.equals(".DEREF"))
				{
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					if (!rhs.equalsIgnoreCase("true")
						&& !rhs.equalsIgnoreCase("false"))
					{
						syntaxError("invalid DEREF option", linenr);
					}
					result.ldapDerefLinkFlag = rhs;
					continue;
				}
				else if (parameter.equals(".LOGLEVEL"))
				{
					// LOGLEVEL, COMMITCOUNT and MAXERRORS may appear anywhere, before or after
					// .DESTTABLE, because they are applied only after the whole file is read.
					logLevel = parseLogLevel(rhs, linenr);
					continue;
				}
				else if (parameter.equals(".COMMITCOUNT"))
				{
					commitMaxCount = Integer.parseInt(rhs);
					continue;
				}
				else if (parameter.equals(".MAXERRORS"))
				{
					maxErrorCount = Integer.parseInt(rhs);
					continue;
				}
				else if (parameter.equals(".PREFETCH"))
				{
					tokens = rhs.split(",", 2);
					if (tokens.length < 2)
					{
						syntaxError(
							"capacity expected in PREFETCH clause",
							linenr);
					}
					String idColumnName = tokens[0].trim();
					String strCapacity = tokens[1].trim();
					int initialCapacity = Integer.parseInt(strCapacity);
					if (result == null)
					{
						syntaxError(".DESTTABLE expected", linenr);
					}
					result.createLookupTable(idColumnName, initialCapacity);
					continue;
				}
				// Unknown parameter names are silently ignored.
				continue;
			}

			// must be a column definition line
			// destname=columnmapping
			if (result == null)
			{
				syntaxError("no DESTTABLE", linenr);
			}

			configLogger.entering(className, "parseColumnMapping");

			try
			{
				ColumnMapping columnMapping = parseColumnMapping(result, line, linenr);

				if (columnMapping != null)
				{
					result.addColumnMapping(columnMapping);
					if (columnMapping.destIsKey)
					{
						keyColumnCount++;
					}

					if (columnMapping.targetIsColumn())
					{
						destColumnCount++;
					}
				}

			}
			catch (SyntaxException se)
			{
				// In verify mode a bad column line is skipped so the remaining lines are still
				// checked.
				if (!mapper.verifyMode)
				{
					throw se;
				}
			}
			finally
			{
				configLogger.exiting(className, "parseColumnMapping");
			}
		}

		if (result == null)
		{
			syntaxError("no DESTTABLE", linenr);
		}

		result.setMaxErrorCount(maxErrorCount);

		// The log step never exceeds the commit count: 100 with commit 50 becomes 50; a commit
		// count of 0 or less leaves it unchanged.
		if (commitMaxCount > 0 && logStepCount > commitMaxCount)
		{
			logStepCount = commitMaxCount;
		}

		result.setLogStepCount(logStepCount);
		result.setCommitMaxCount(commitMaxCount);
		result.setLogLevel(logLevel);
		String errorMessage =
			result.testValidity(keyColumnCount, destColumnCount);
		configLogger.exiting(className, "parseMapping");

		if (errorMessage != null)
		{
			// A validity problem is raised as a configuration error, not a syntax error, naming
			// the script file.
			DBMapper.configError(
				errorMessage + " in file " + currentScriptFile.getName());
		}

		return result;
	}

    /**
     * Check whether there is a $(SOURCESCHEMA) or $(TARGETSCHEMA) clause at the current
     * location in the DB mapper script.
     * @param sourcePos The position in the current DB mapper script
     * @return The return value is false for a $(TARGETSCHEMA) parameter, and true for
     * 		a $(SOURCESCHEMA) parameter or when no schema clause is present
     * @throws SyntaxException if the SOURCESCHEMA or TARGETSCHEMA parameter is not properly formed
     */
	private static boolean atSourceSchemaInd(SourcePos sourcePos)
		throws SyntaxException
	{
		// No '$' means no schema clause, which counts as source.
		if (!sourcePos.at('$'))
		{
			return true;
		}
		boolean result = true;
		sourcePos.skip1();
		sourcePos.expect('(', "left parenthesis expected");
		if (sourcePos.readKeyword("TARGETSCHEMA"))
		{
			result = false;
		}
		else if (!sourcePos.readKeyword("SOURCESCHEMA"))
		{
			sourcePos.syntaxError("expected \"SOURCESCHEMA\" or \"TARGETSCHEMA\"");
		}
		sourcePos.expect(')', "right parenthesis expected");
		sourcePos.expect('.', "period expected");
		return result;
	}

    /**
     * Parse a LOOKUP column definition line and build a LookupMapping object.
     * @param owner The Mapping object that the created lookup mapping belongs to.
     * @param destColumnName The name of the target column or null for targets
     * 		which are not real columns (e.g. cd_* flags, passwords, relationships)
     * @param destVarName The name of the variable where the destination value is
     * 		stored (relevant only for targets that cannot be stored in a column)
     * @param selectStatement The select statement that is executed for each
     * 		entity copied from the source database.
     * @param lineNr the current line number
     * @return A newly built LookupMapping object
     * @throws SyntaxException if an error occurs during parsing
     */
	private LookupMapping parseLookupMapping(
		Mapping owner,
		String destColumnName,
		String destVarName,
		String selectStatement,
		int lineNr)
		throws SyntaxException
	{
		String columnname, tablename;

		// SELECT targetcolumn FROM [$(TARGETSCHEMA).]tablename
		// WHERE [otherTable.]otherColumn = <"literal"|$sourcecolumn>
		// [and [otherTable.]otherColumn = <"literal"|$sourcecolumn>]

		SourcePos sourcePos =
			new SourcePos(selectStatement, currentScriptFile.getName(), lineNr);
		sourcePos.skipSpace();
		// Returning null rather than failing lets the caller try the other mapping forms.
		if (!sourcePos.readKeyword("select"))
		{
			return null;                     // this is no LookupMapping
		}

		configLogger.fine("parse select command");
		columnname = sourcePos.readName(); // read column name behind "select"
		sourcePos.expect("from"); // read the "from" keyword
		// This consumes an optional "$(SOURCESCHEMA)." or "$(TARGETSCHEMA)." prefix; without one
		// the lookup runs on the source side.
		boolean lookupSource = atSourceSchemaInd(sourcePos);
		tablename = sourcePos.readName();
		sourcePos.expect("where"); // read the "where" keyword

		// read the first condition
		ArrayList<String> columnNames = new ArrayList<String>();
		String lcol = sourcePos.readName();
		sourcePos.expect('=', "equal sign expected");
		// The right side of a condition is a literal or, failing that, a name.
		String rexpr = sourcePos.readLiteral();
		if (rexpr == null)
		{
			rexpr = sourcePos.readName();
		}
		columnNames.add(lcol);
		columnNames.add(rexpr);
		while (!sourcePos.atEnd())
		{
			sourcePos.expect("and");

			// read a subsequent condition
			lcol = sourcePos.readName();
			sourcePos.expect('=', "equal sign expected");
			rexpr = sourcePos.readLiteral();
			if (rexpr == null)
			{
				rexpr = sourcePos.readName();
			}
			columnNames.add(lcol);
			columnNames.add(rexpr);
		}
		// columnNames alternates local column, then value, so pair idx sits at positions 2*idx and
		// 2*idx+1.
		int size = columnNames.size() / 2;
		String[] localColumns = new String[size];
		String[] foreignColumns = new String[size];
		for (int idx = 0; idx < size; idx++)
		{
			int pos = idx * 2;
			localColumns[idx] = columnNames.get(pos);
			foreignColumns[idx] = columnNames.get(pos + 1);
		}

		return new LookupMapping(
			owner,
			lookupSource,
			destColumnName,
			destVarName,
			columnname,
			tablename,
			localColumns,
			foreignColumns);
	}

	private Condition1 parseCondition(SourcePos sourcePos)
		throws SyntaxException
	{
		Condition1 result = null;

		char delimiter = '\'';
    	// read the compare operator
		if (sourcePos.readKeyword("like"))
		{
			String errorMsg = "regular expression must be enclosed in single quotes";
			sourcePos.expect(delimiter, errorMsg);
			String regExp = sourcePos.readUntil(delimiter);
			if (regExp == null || regExp.length() < 1)
			{
				sourcePos.syntaxError("regular expression expected");
			}
			sourcePos.expect(delimiter, errorMsg);
			try
			{
				Pattern pattern = Pattern.compile(regExp);
				result = new LikeCondition(pattern);
			}
			catch (PatternSyntaxException pse)
			{
				sourcePos.syntaxError(
					"wrong regular expression",
					new Object[]{pse});
			}
		}
		else if (sourcePos.readKeyword("between"))
		{
			String from =
				sourcePos.expectString(delimiter, "lower bound string");
			sourcePos.expect("and");
			String to =
				sourcePos.expectString(delimiter, "upper bound string");
			result = new RangeCondition(from, to);
		}
		else if (sourcePos.readCharToken() == '=')
		{
			String testvalue =
				sourcePos.expectString(delimiter, "string literal");
			result = new EqualCondition(testvalue);
		}
		else
		{
			sourcePos.syntaxError("wrong conditional expression");
		}
		return result;
	}

	/**
	 * locate a public static method
	 * @param className the name of the class that declares the method
	 * @param methodName the name of the method
	 * @param argumentCount the number of arguments of the call
	 * @return the method object or null, if not found
	 * @throws ClassNotFoundException if the class cannot be loaded
	 */
	private Method lookupMethod(
		String className,
		String methodName,
		int argumentCount)
		throws ClassNotFoundException
	{
		// Methods are reflected once per class and cached under "name:argCount", e.g. "trim:1".
		Map<String,Method> methodMap = classMap.get(className);
		if (methodMap == null)
		{
			methodMap = new HashMap<String,Method>();
			Class cls = Class.forName(className);
			Method[] methods = cls.getMethods();
			for (int idx = 0; idx < methods.length; idx++)
			{
				Method method = methods[idx];
				int flags = method.getModifiers();
				if (Modifier.isStatic(flags) && Modifier.isPublic(flags))
				{
					String methodname = method.getName();
					Class[] parameters = method.getParameterTypes();
					int parCnt = parameters.length;
					String key = methodname + ':' + parCnt;
					methodMap.put(key, method);
					// Methods with two or more parameters whose last one is an array are also
					// stored under "name?", so a call whose count matches no exact signature falls
					// back to them; when several such overloads exist, the last one reflected
					// wins.
					if (parCnt > 1)
					{
						Class lastParClass = parameters[parCnt - 1];
						if (lastParClass.isArray())
						{
							// methods with a trailing array accept any argument count
							key = methodname + '?';
							methodMap.put(key, method);
						}
					}
				}
			}
			classMap.put(className, methodMap);
		}
		// An exact argument count match takes precedence over the trailing-array fallback.
		String key = methodName + ':' + argumentCount;
		Method method = methodMap.get(key);
		if (method == null)
		{
			key = methodName + '?';
			method = methodMap.get(key);
		}
		return method;
	}

	private Expression parseAdditiveExpression(SourcePos sourcePos)
			throws SyntaxException, ClassNotFoundException {
		// MultiplicativeExpression
		Expression left = parseMultiplicativeExpression(sourcePos);
		String op;
		// AdditiveExpression, grouped from the left: a - b + c is (a - b) + c
		while ((op = sourcePos.readKey(new String[]{"+", "-"})) != null) {
			Expression right = parseMultiplicativeExpression(sourcePos);
			left = new BinaryExpression(op.charAt(0), left, right);
		}
		return left;
	}

	private Expression parseMultiplicativeExpression(SourcePos sourcePos)
			throws SyntaxException, ClassNotFoundException {
		// PrimaryExpression
		Expression left = parsePrimaryExpression(sourcePos);
		// peek for '*'
		if (!sourcePos.at('*')) {
			return left;
		}
		char operator = sourcePos.readCharToken();
		// MultiplicativeExpression
		Expression right = parseMultiplicativeExpression(sourcePos);
		return new BinaryExpression(operator, left, right);
	}

	private Expression parsePrimaryExpression(SourcePos sourcePos)
			throws SyntaxException, ClassNotFoundException {
		// parenthesized expr
		if (sourcePos.at('(')) {
			sourcePos.skip1();
			Expression expr = parseAdditiveExpression(sourcePos);
			sourcePos.expect(')', "right parenthesis expected");
			return expr;
		}
		// literal
		String literal = sourcePos.readLiteral();
		if (literal != null) {
			// A literal containing "$(" is resolved as a variable reference instead of being kept
			// as constant text.
			if (literal.indexOf("$(") >= 0) {
				return new VariableReference(literal);
			}
			return new LiteralExpression(literal);
		}
		// java method call
		Expression expr = parseFunctionCall(sourcePos);
		if (expr != null) {
			return expr;
		}
		// either table prefix with columnname or
		// alias prefix with columnname or
		// over-aliased prefix with columnname.. for SearchMapping
		String name;
			// a column name may be prefixed with '@'
		if (sourcePos.at('@'))
		{
			sourcePos.skip1();
			name = "@" + sourcePos.readPrefixedName();
		}
		else
		{
			name = sourcePos.readPrefixedName();
		}
		// A trailing "..." after a column name is consumed and marks the reference with the flag;
		// a single '.' is left unread.
		if (sourcePos.at('.')) {
		    // The lookahead runs on a copy so a lone '.' does not move the real position.
		    SourcePos lookahead = sourcePos.copy();
		    lookahead.skip1();
		    if (lookahead.readCharToken() == '.' && lookahead.readCharToken() == '.')
		    {
		    	sourcePos.copyFrom(lookahead);
		    	return new ColumnReference(name, true);
		    }
		}
		return new ColumnReference(name, false);
	}

	private JavaExpression parseFunctionCall(SourcePos sourcePos)
			throws SyntaxException, ClassNotFoundException
	{
		if (!sourcePos.atName())
		{
			return null;
		}
		// The qualified name is scanned on a copy; if no '(' follows, the position is left
		// unchanged so the caller can read it as a column name.
		SourcePos lookahead = sourcePos.copy();
		String name = lookahead.readName();
		StringBuilder buffer = new StringBuilder(100);
		while (lookahead.at('.'))
		{
	    	buffer.append(name);
	    	buffer.append('.');
	    	lookahead.skip1();
	    	if (!lookahead.atName())
	    	{
	    		return null;
	    	}
	    	name = lookahead.readName();
		}
		if (!lookahead.at('('))
		{
			return null;
		}
		sourcePos.copyFrom(lookahead);

	    sourcePos.readCharToken();
	    String className = null;
	    // buffer holds "pkg.Class." including the final period, which is stripped; an unqualified
	    // call has no class name.
	    if (buffer.length() > 1)
	    {
	    	className = buffer.substring(0, buffer.length()-1);
	    }

	    // for backward compatibility change the default class name
	    if (className == null || className.equals("com.emds.Format"))
	    {
	    	className = MappingFunctions.class.getName();
	    }

	    List<Expression> arguments = new LinkedList<Expression>();
	    if (!sourcePos.at(')'))
	    {
		    arguments.add(parseAdditiveExpression(sourcePos));
		    while (!sourcePos.at(')'))
		    {
		    	sourcePos.expect(',', "comma expected");
		    	arguments.add(parseAdditiveExpression(sourcePos));
		    }
	    }
		sourcePos.expect(')', "right parenthesis expected");
		int argCount = arguments.size();
		// Overloads are chosen by argument count only, not by argument types.
		Method method = lookupMethod(className, name, argCount);
		if (method == null)
		{
			buffer.setLength(0);
			buffer.append("method ");
			buffer.append(className);
			buffer.append('.');
			buffer.append(name);
			buffer.append('(');
			buffer.append(argCount);
			buffer.append(')');
			buffer.append(" not found.");
			sourcePos.syntaxError(buffer.toString());
		}

		return new JavaExpression(method, arguments);
	}

	private ExprMapping parseExpressionMapping(
		Mapping owner,
		String destColumnName,
		String destVarName,
		String selectStatement,
		int lineNr)
		throws SyntaxException, ClassNotFoundException
	{
		// COND, keycolumn condition, expr
		// JEXPR, expr
		SourcePos sourcePos =
			new SourcePos(selectStatement, currentScriptFile.getName(), lineNr);
		sourcePos.skipSpace();
		if (sourcePos.readKeyword("COND"))
		{
			configLogger.fine("parse command COND");
			sourcePos.expect(',', "comma expected");
			String keyColumn = sourcePos.readName();
			Condition1 condition = parseCondition(sourcePos);
			sourcePos.expect(',', "comma expected");
	    	// A COND whose expression is a bare name alone is not treated as an expression, and null
	    	// lets the comma-separated COND command handle the line.
	    	if (sourcePos.atName())
	    	{
	    		SourcePos lookahead = sourcePos.copy();
	    		lookahead.readName();
	    		if (lookahead.atEnd())
	    			return null;
	    	}
			Expression expr = parseAdditiveExpression(sourcePos);
			// as for the COND command, the current target row is read to keep its value where the
			// condition fails
			if (!owner.insertMode)
			{
				owner.bSelectTarget = true;
			}
			return new CondMapping2(
				destColumnName,
				destVarName,
				expr,
				keyColumn,
				condition);
		}
		else if (sourcePos.readKeyword("JEXPR"))
		{
			configLogger.fine("parse command JEXPR");
			sourcePos.expect(',', "comma expected");
			Expression expr = parseAdditiveExpression(sourcePos);
			return new ExprMapping(destColumnName, destVarName, expr);
		}
		else
		{
			return null;
		}
	}

	/**
	 * parse a column mapping line
	 */
	ColumnMapping parseColumnMapping(
		Mapping mapping,
		String line,
		int lineNr)
		throws SyntaxException
	{
		// Only the first '=' splits destination from command, so '=' inside a COND or YERQ
		// condition stays in the right-hand side.
		String[] tokens = line.split("=", 2);
		if (tokens.length < 2)
		{
			syntaxError("wrong command", lineNr);
		}

		String lhs = tokens[0];
		String rhs = tokens[1];

		SourcePos2 srcpos = new SourcePos2(lhs, currentScriptFile.getName(), lineNr);
		srcpos.skipSpace();
		String destColumnName = srcpos.expectIdentifier();
		String destVarName = null;
		if (srcpos.readConstCharToken(','))
		{
			srcpos.expectChar('$');
			destVarName = srcpos.expectVarName();
		}
		if (!srcpos.atEnd())
		{
			srcpos.syntaxError("invalid destination");
		}

		ColumnMapping columnMapping;

		// look for a LOOKUP command
		columnMapping =
			parseLookupMapping(
				mapping,
				destColumnName,
				destVarName,
				rhs,
				lineNr);
		if (columnMapping != null)
		{
			return columnMapping;
		}

		try
		{
			// look for a Java expression
				ExprMapping exprMapping =
					parseExpressionMapping(
						mapping,
						destColumnName,
						destVarName,
						rhs,
						lineNr);
				if (exprMapping != null)
				{
					return exprMapping;
				}
		}
		catch (ClassNotFoundException cnfe)
		{
			syntaxError("class not found", lineNr, cnfe);
		}

		// look for other commands
		tokens = rhs.split(",");
		if (tokens.length < 1)
		{
			syntaxError("no command", lineNr);
		}
		String command = tokens[0].trim().toUpperCase();
		configLogger.fine("parse command " + command);

		// With no comma only INIT (which yields no mapping), AUTO and INDEX are accepted; a blank
		// inside the command word means a comma was probably left out.
		if (tokens.length < 2)
		{
			if (command.equals("INIT"))
			{
				return null; // no initial argument value
			}
			int blankIndex = command.indexOf(' ');
			if (blankIndex >= 0)
			{
				syntaxError(
					"unknown command " + command.substring(0, blankIndex),
					lineNr);
			}
			// only AUTO and INDEX may be used without a parameter
			if (!command.equals("AUTO") && !command.equals("INDEX"))
			{
				syntaxError(
					"command " + command + " without parameter",
					lineNr);
			}
		}

		if (command.equals("COPY"))
		{
			String sourceColumnName = tokens[1].trim();
			if (sourceColumnName.length() == 0)
			{
				syntaxError("source column name expected", lineNr);
			}
			columnMapping = new CopyMapping(sourceColumnName, destColumnName, destVarName);
		}
		else if (command.equals("DBEXPR"))
		{
			// DBEXPR re-splits on the first comma only, so the source expression may itself
			// contain commas, e.g. "DBEXPR, coalesce(a, b)" keeps "coalesce(a, b)".
			tokens = rhs.split(",", 2);
			String sourceExpression = tokens[1].trim();
			if (sourceExpression.length() == 0)
			{
				syntaxError("source expression expected", lineNr);
			}
			columnMapping = new DBExprMapping(sourceExpression, lineNr, destColumnName, destVarName);
		}
		else if (command.equals("COND"))
		{
			String sourceExpression = tokens[1].trim();
			if (sourceExpression.length() == 0)
			{
				syntaxError("compare expression expected", lineNr);
			}
			if (tokens.length < 3)
			{
				syntaxError("source column expected", lineNr);
			}
			String sourceColumnName = tokens[2].trim();

			SourcePos sourcePos =
				new SourcePos(
					sourceExpression,
					currentScriptFile.getName(),
					lineNr);
			sourcePos.skipSpace();
			String keyColumn = sourcePos.readName();
			char delimiter = '\'';

			// read the compare operator
			if (sourcePos.readKeyword("like"))
			{
				String errorMsg =
					"regular expression must be enclosed in single quotes";
				sourcePos.expect(delimiter, errorMsg);
				String regExp = sourcePos.readUntil(delimiter);
				if (regExp == null || regExp.length() < 1)
				{
					syntaxError("regular expression expected", lineNr);
				}
				sourcePos.expect(delimiter, errorMsg);
				try
				{
					Pattern pattern = Pattern.compile(regExp);
					columnMapping =
						new CondLikeMapping(
							destColumnName,
							destVarName,
							sourceColumnName,
							keyColumn,
							pattern);
				}
				catch (PatternSyntaxException pse)
				{
					syntaxError(
						"wrong regular expression",
						lineNr,
						pse);
				}
			}
			else if (sourcePos.readKeyword("between"))
			{
				String from =
					sourcePos.expectString(delimiter, "lower bound string");
				sourcePos.expect("and");
				String to =
					sourcePos.expectString(delimiter, "upper bound string");
				columnMapping =
					new CondRangeMapping(
						destColumnName,
						destVarName,
						sourceColumnName,
						keyColumn,
						from,
						to);
			}
			else if (sourcePos.readCharToken() == '=')
			{
				String testvalue =
					sourcePos.expectString(delimiter, "string literal");
				columnMapping =
					new CondEqualMapping(
						destColumnName,
						destVarName,
						sourceColumnName,
						keyColumn,
						testvalue);
			}
			else
			{
				syntaxError("wrong conditional expression", lineNr);
			}
			if (!sourcePos.atEnd())
			{
				syntaxError("invalid conditional expression", lineNr);
			}

			// A conditional copy needs the current target row unless the mapping only inserts, so
			// target selection is turned on unless insertMode is set when this line is parsed; a
			// later .MODE line does not re-evaluate it.
			if (!mapping.insertMode)
			{
				mapping.bSelectTarget = true;
			}
		}
		else if (command.equals("SPLIT"))
		{
			// the delimiter literal is the rest of the line, so it may be a comma
			tokens = rhs.split(",", 3);
			String sourceColumnName = tokens[1].trim();
			if (sourceColumnName.length() == 0)
			{
				syntaxError("source column name expected", lineNr);
			}
			if (tokens.length < 3)
			{
				syntaxError("delimiter expected", lineNr);
			}
			String delimiterLiteral = tokens[2].trim();
			if (!delimiterLiteral.startsWith("'")
				|| !delimiterLiteral.endsWith("'"))
			{
				syntaxError(
					"delimiter literal must be enclosed in single quotes",
					lineNr);
			}
			int dlen = delimiterLiteral.length();
			// At least one character must sit between the quotes: "','" gives dlen 3 and delimiter
			// ",", while "''" is rejected.
			if (dlen < 3)
			{
				syntaxError("invalid delimiter literal", lineNr);
			}
			String delimiter = delimiterLiteral.substring(1, dlen - 1);
			columnMapping =
				new SplitMapping(
					sourceColumnName,
					destColumnName,
					destVarName,
					delimiter);
			// SPLIT and ENUM turn one source row into several values, which the owning mapping
			// must know before execution.
			mapping.hasSplitValues = true;
		}
		else if (command.equals("ENUM"))
		{
			String sourceColumnName = tokens[1].trim();
			if (sourceColumnName.length() == 0)
			{
				syntaxError("source column name expected", lineNr);
			}
			columnMapping =
				new EnumMapping(sourceColumnName, destColumnName, destVarName);
			mapping.hasSplitValues = true;
		}
		else if (command.equals("CPTS"))
		{
			String sourceColumnName = tokens[1].trim();
			if (sourceColumnName.length() == 0)
			{
				syntaxError("source column name expected", lineNr);
			}
			columnMapping =
				new CopyTimestampMapping(
					sourceColumnName,
					destColumnName,
					destVarName);
		}
		else if (command.equals("CASE"))
		{
			String sourceColumnName = tokens[1].trim();
			if (sourceColumnName.length() == 0)
			{
				syntaxError("source column name expected", lineNr);
			}

			boolean useDefaultValue = false;
			String defaultValue = null;
			HashMap<String,String> valueMap = new HashMap<String,String>();
			for (int i = 2; i < tokens.length; i++)
			{
				String pair = tokens[i].trim();
				// Each CASE pair is "value=key" or "value<=key", with blanks around the operator
				// allowed; "A <= 1" maps key "1" to value "A". A token without an operator is the
				// default, where "*" and "*:)*" enable the default without fixing a value, so
				// defaultValue stays null.
				String[] values = pair.split(" *<?= *", 2);
				switch (values.length)
				{
					case 1:
						{
							useDefaultValue = true;
							if (!pair.equals("*") && !pair.equals("*:)*"))
							{
								defaultValue = pair;
							}
							break;
						}
					case 2:
						{
							String key = values[1];
							String value = values[0];
							valueMap.put(key, value);
							break;
						}
					default:
						{
							syntaxError(
								"wrong case expression: " + rhs,
								lineNr);
						}
				}
			}

			columnMapping =
				new TranslateMapping(
					sourceColumnName,
					destColumnName,
					destVarName,
					valueMap,
					useDefaultValue,
					defaultValue);
		}
		else if (command.equals("YERQ"))
		{
			if (tokens.length < 4)
			{
				syntaxError("wrong YERQ command", lineNr);
			}
			String tablename = tokens[1].trim();
			int pointPos = tablename.indexOf('.');
			// Only the part after the first period is kept, so "schema.table" looks up the mapping
			// for "table".
			if (pointPos > -1)
			{
				tablename = tablename.substring(pointPos + 1);
			}
			String columnname = tokens[2].trim();
			ArrayList<String> joinColumnNames = new ArrayList<String>(4);
			ArrayList<String> foreignColumnNames = new ArrayList<String>(4);
			int columncount = 0;
			for (int i = 3; i < tokens.length; i++)
			{
				String condition = tokens[i].trim();
				// A condition is either "foreign=join" or "[name]" when both columns share a name;
				// a condition with two '=' signs is rejected.
				String[] exprs = condition.split("=");
				if (exprs.length == 2)
				{
					String foreignColumnName = exprs[0].trim();
					foreignColumnNames.add(foreignColumnName);

					String joinColumnName = exprs[1].trim();
					joinColumnNames.add(joinColumnName);
				}
				else if (condition.startsWith("[") && condition.endsWith("]"))
				{
					int len = condition.length();
					String columnName = condition.substring(1, len - 1);
					foreignColumnNames.add(columnName);
					joinColumnNames.add(columnName);
				}
				else
				{
					syntaxError(
						"invalid condition in YERQ command",
						lineNr);
				}
				columncount++;
			}
			String[] sourceColumnNames = new String[columncount];
			String[] lookupColumnNames = new String[columncount];
			for (int pos = 0; pos < columncount; pos++)
			{
				sourceColumnNames[pos] = joinColumnNames.get(pos);
				lookupColumnNames[pos] = foreignColumnNames.get(pos);
			}
			// The foreign key columns are checked only when the parent mapping is already known,
			// so the parent script must be compiled earlier for this check to run.
			Mapping parentMapping = mapper.lookupMapping(tablename);
			if (parentMapping != null)
			{
				if (!parentMapping.hasKeyColumns(lookupColumnNames))
				{
					syntaxError("wrong foreign key columns", lineNr);
				}
			}
			columnMapping =
				new YerqMapping(
					mapping,
					destColumnName,
					destVarName,
					columnname,
					tablename,
					lookupColumnNames,
					sourceColumnNames);
		}
		else if (command.equals("INIT"))
		{
			tokens = rhs.split(",", 2);
			String expression = tokens[1].trim();
			if (expression.length() == 0)
			{
				return null;
			}
			// A "$(" reference marks a value resolved from an argument at run time; the boolean
			// distinguishes INIT (true) from SET (false).
			if (expression.indexOf("$(") >= 0)
			{
				columnMapping =
					new ArgumentMapping(
						destColumnName,
						destVarName,
						true,
						expression);
			}
			else
			{
				columnMapping =
					new InitMapping(expression, destColumnName, destVarName);
			}
		}
		else if (command.equals("SET"))
		{
			tokens = rhs.split(",", 2);
			String expression = tokens[1].trim();
			if (expression.length() == 0)
			{
				return null;
			}
			if (expression.indexOf("$(") >= 0)
			{
				columnMapping =
					new ArgumentMapping(
						destColumnName,
						destVarName,
						false,
						expression);
			}
			else
			{
				columnMapping =
					new SetMapping(expression, destColumnName, destVarName);
			}
		}
		else if (command.equals("NEWID"))
		{
			if (destColumnName == null)
			{
				syntaxError(
					"NEWID requires destination column",
					lineNr);
			}
			if (destVarName != null)
			{
				if (!mapping.insertMode)
				{
					mapping.bSelectTarget = true;
				}
			}
			String expression = tokens[1].trim();
			int exprlen = expression.length();
			char first = 0;
			char last = 0;
			// A value shorter than two characters leaves first and last at 0, which fails the
			// quote test below; "'A'" yields client "A".
			if (exprlen > 1)
			{
				first = expression.charAt(0);
				last = expression.charAt(exprlen - 1);
			}
			if (first != '\'' || last != '\'')
			{
				syntaxError(
					"NEWID command expects client argument as literal value",
					lineNr);
			}
			String client = expression.substring(1, exprlen - 1);
			IDGenerator generator =
				mapper.lookupIDGenerator(mapping.getDestTableName());
			columnMapping =
				new IDENTMapping(
					destColumnName,
					destVarName,
					client,
					generator);
		}
		else if (command.equals("AUTO"))
		{
			if (destColumnName == null)
			{
				syntaxError(
					"AUTO requires destination column",
					lineNr);
			}
			if (destVarName != null && !mapping.insertMode)
			{
				mapping.bSelectTarget = true;
			}
			String sequenceName = null;
			if (tokens.length > 1)
			{
				sequenceName = tokens[1].trim();
			}
			// A null sequence name is passed when AUTO has no parameter.
			KeyGenerator generator = mapping.getGenerator(sequenceName);
			columnMapping =
				new AutoMapping(generator, destColumnName, destVarName);
		}
		else if (command.equals("INDEX"))
		{
			columnMapping =
				new IndexMapping(mapping, destColumnName, destVarName);
		}
		else
		{
			syntaxError("unknown command " + command, lineNr);
		}
		return columnMapping;
	}
}
