// Stand-in for the platform's emds.epi.impl.context.RuntimeContext: the transaction of a call on the
// current thread. The connections enlisted in it are committed or rolled back and closed when it
// ends; contexts nest, the innermost one is current.
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RuntimeContext {

	private static final ThreadLocal<Deque<RuntimeContext>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

	private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
	private QualityOfService qualityOfService = QualityOfService.VOLATILE;

	private RuntimeContext() {
	}

	/** Starts a new context on this thread; the handle ends it. */
	public static RuntimeContextHandle createContext(boolean newTransaction) {
		RuntimeContext context = new RuntimeContext();
		CONTEXTS.get().push(context);
		return new RuntimeContextHandle(context);
	}

	/** The current context of this thread. */
	public static RuntimeContext obtainContext() {
		RuntimeContext context = CONTEXTS.get().peek();
		if (context == null)
			throw new IllegalStateException("no runtime context on this thread");
		return context;
	}

	public void setQualityOfService(QualityOfService qualityOfService) {
		this.qualityOfService = qualityOfService;
	}

	/** The connection enlisted under the key, or null. */
	public Connection getConnection(String key) {
		return connections.get(key);
	}

	/** Enlists a connection under the key: it ends with this context. */
	public void enlist(String key, Connection connection) {
		connections.put(key, connection);
	}

	void commit() throws SQLException {
		for (Connection connection : connections.values()) {
			if (!connection.isClosed() && !connection.getAutoCommit())
				connection.commit();
		}
	}

	void rollback() throws SQLException {
		for (Connection connection : connections.values()) {
			if (!connection.isClosed() && !connection.getAutoCommit())
				connection.rollback();
		}
	}

	void close() {
		for (Connection connection : connections.values()) {
			try {
				if (!connection.isClosed() && !connection.getAutoCommit())
					connection.rollback();
				connection.close();
			}
			catch (SQLException e) {
				// closing only
			}
		}
		connections.clear();
		CONTEXTS.get().remove(this);
	}
}
