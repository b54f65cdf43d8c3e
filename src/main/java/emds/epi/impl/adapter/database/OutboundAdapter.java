/*
 * Runs a configured database script as the body of an outbound method call. init reads the
 * configuration and collects the preprocessor variable names. Outside preprocessor mode it parses
 * the script once; in preprocessor mode parsing waits for each call, after #name# placeholders are
 * filled from that call's properties. serveMethod then binds the inputs into fresh local
 * variables, gets a connection through the landscape directory, prepares and runs the interpreted
 * statements, and copies the outputs back. start must be called before serveMethod, and the parsed
 * script, statement list and counters are fields shared by all calls.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.adapter.database.interpreter.InterpretedStatementList;
import emds.epi.impl.adapter.database.interpreter.QueryContext;
import emds.epi.impl.adapter.database.parser.DatabaseScriptParserV2;
import emds.epi.impl.adapter.database.parser.ParseException;
import emds.epi.impl.adapter.database.parser.StringProvider;
import emds.epi.impl.adapter.database.parser.syntax.Script;
import emds.epi.impl.processengine.LocalVars;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;

/**
 * Outbound adapter using JDBC to provide a method to access a database.<br>
 * The class implements the <code>OutboundChannel</code> interface.<br>
 * 
 * The <code>DatabaseOutboundConfig</code> class defines the configuration of this outbound adapter.<br> 
 * It uses the database script as method implementation.<br>
 * 
 * For every method call - resulting in <code>serveMethod</code> execution - a new local variable instance is created,
 * which will be used for variable store and communication to the parameters of the method.
 *
 */
public class OutboundAdapter implements OutboundChannel {
	
	/**
	 * Parsed script; null means prepareScript must parse scriptText again on its next call.
	 */
	private Script								script;
	private Reference<DatabaseEnvironmentEntry>	databaseReference;
	private DatabaseOutboundConfig 				configuration;
	private List<Parameter>						declarations;
	private InterpretedStatementList			databaseScript;
	/**
	 * Set by start and cleared by stop; serveMethod refuses calls while false, and getState
	 * reports details only while true.
	 */
	private boolean								running = false;
	private QName								channelName = null;
	private String								lastError;
	private long								numberOfCalls = 0;
	private long								numberOfErrors = 0;
	private Date								startDate;
	/**
	 * Trimmed, non-empty names from the comma-separated preprocessor variable setting, filled only
	 * in preprocessor mode.
	 */
	private List<String>						preProcessVars = new ArrayList<String>();
	/**
	 * Text that prepareScript parses: the configured script, or in preprocessor mode the last
	 * substituted copy.
	 */
	private String								scriptText;


	public OutboundAdapter() {
	}

	
	
	
	@Override
	public void init(Channel channel) throws EpiBaseException {
		// The cast requires a DatabaseOutboundConfig, so any other Channel fails here with a
		// ClassCastException. Resetting script and the variable list lets reConfigure start from
		// the new settings.
		configuration = (DatabaseOutboundConfig)channel;
		script = null;
		preProcessVars.clear();
		if( configuration.isPreProcessorMode()) {
			String vars = configuration.getPreProcessorVars();
			if( vars != null ) {
				// Example: "a, b,,c" splits into four tokens, and trimming and dropping the empty
				// one leaves a, b and c.
				String[] toks = vars.split(",");
				for (String tok : toks) {
					tok = tok.trim();
					if( tok.length() > 0 )
						preProcessVars.add(tok);
				}
			}
		}
		scriptText = configuration.getDatabaseScript();
		// Without preprocessing the script text is fixed, so it is parsed and validated now, and
		// script errors surface in init rather than at the first call.
		if( ! configuration.isPreProcessorMode()) {
			prepareScript();
		}
		
		databaseReference = configuration.getDatabaseReference();
	}
	

	
	private void preProcessing(Map<String, Object> props) throws EpiBaseException {
		String scriptTxt = configuration.getDatabaseScript();
		Object value;
		// With no variables nothing is substituted and script keeps its parsed value, so
		// prepareScript does no work.
		if(preProcessVars.size() > 0) {
			for (String var : preProcessVars) {
				value = props.get(var);
				// A missing property is replaced by an empty string rather than leaving the
				// placeholder in the script.
				if( value == null ) {
					value = "";
				}
				// Each #name# marker is replaced by the value's text, and quoteReplacement stops a
				// $ or backslash in the value from being read as a group reference. Example: with
				// var id and value 42, "where x = #id#" becomes "where x = 42".
				scriptTxt = scriptTxt.replaceAll("#"+var+"#", Matcher.quoteReplacement(value.toString()));
			}
			scriptText = scriptTxt;
			// Clearing script forces the substituted text to be parsed again on every call in this
			// mode.
			script = null;
		}
	}

	
	
	
	private void prepareScript() throws EpiBaseException {
		if( script == null ) {
			DatabaseScriptParserV2	scriptParser = new DatabaseScriptParserV2 (new StringProvider(scriptText));
			ExtendedTypes.all();
			try {
				script = scriptParser.parse();
			}
			catch (ParseException e) {
				throw new TechnicalException("Failed to parse script ", e, false);
			}
			
			// The declarations come from the configured parameters and are attached before
			// validate, so validation sees them. The interpreted list and the TypeHelper calls in
			// serveMethod use these same declarations.
			script.setDeclarations(configuration.getParameters());

			script.validate(configuration, configuration.getNamespaceContext());
			
			databaseScript = new InterpretedStatementList(
													configuration,
													script.getStatementList(), 
													script.getDeclarations(),
													configuration.getNamespaceContext());
			
			declarations = script.getDeclarations();
			databaseReference = configuration.getDatabaseReference();
		}
	}
	
	
	@Override
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		// 1 means started and 0 means stopped.
		adapterState.setAdapterState(running ? 1 : 0);
		if( running ) {
			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", startDate);		
			details.addAdapterDetail("Info", "Calls", numberOfCalls);
			details.addAdapterDetail("Info", "Errors", numberOfErrors);
			if( lastError != null ) 
				adapterState.setLastError(lastError);
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}
	
	

	@Override
	public boolean supportsGlobalTransaction() { 
		return false; 
	}

	
	@Override
	public void resetAdapterState() {
		lastError = null;
		numberOfCalls = 0;
		numberOfErrors = 0;
	}

	@Override
	public QName getName() { 
		return channelName;
	}

	
	@Override
	public void reConfigure(Channel channelConfiguration)	throws EpiBaseException {
		init(channelConfiguration);
	}

	
	@Override
	public void setName(QName channelName) {
		this.channelName = channelName;
	}

	
	@Override
	public void start() {
		running = true;
		startDate = new Date();
	}

	
	@Override
	public void stop() {
		running = false;
	}

	
	
	
	/**
	 *  Obtain a connection from the LandscapeDirectory.
	 * 
	 * @return Connection
	 * 
	 * @throws EpiBaseException
	 */
	private Connection getDatabaseConnection() throws EpiBaseException {
		LandscapeDirectory landscape = ServiceRegistry.getServiceInstance(
																"LandscapeDirectory", 
																LandscapeDirectory.class);
		DatabaseConnectionFactory	databaseFactory = landscape.getConnectionFactory(
																				databaseReference, 
																				DatabaseConnectionFactory.class);
		return databaseFactory.getConnection(true);
	}
	
	
	@Override
	public Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData) throws EpiBaseException {
		// A call to a stopped adapter fails before the call counter changes.
		if( !running )
			throw new TechnicalException("Adapter is currently not running", false);
		numberOfCalls++;
		LocalVars localVars = new LocalVars();
		Map<String, Object> data = new HashMap<String, Object>();
		try {
			preProcessing(props);
			prepareScript();

			// The input declarations are bound from props into the per-call local variables before
			// the connection is requested.
			TypeHelper.initExternal(declarations, TypeHelper.INPUT_FILTER, localVars, props);
			QueryContext context = new QueryContext(localVars, getDatabaseConnection(), databaseReference, optimizeForMassData);
			// Statements are prepared against the context before execution.
			databaseScript.prepareStatement(context);
			databaseScript.executeStatement(context);

			TypeHelper.returnExternal(declarations, TypeHelper.OUTPUT_FILTER, localVars, data);
			return data;
		}
		catch (SQLException e) {
			// Only an SQLException updates the error counter and lastError. An EpiBaseException
			// from parsing, validation or binding passes through without being counted.
			numberOfErrors++;
			lastError = e.getLocalizedMessage();
			throw new TechnicalException(e, true);
		}
		finally {
			// The statement list's resources are released after every call, successful or not. The
			// null check covers a failure during the first parse, before databaseScript is
			// assigned.
			if( databaseScript != null )
				databaseScript.releaseResources();
		}
	}

}
