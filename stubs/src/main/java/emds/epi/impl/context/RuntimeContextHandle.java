// Stand-in for the platform's emds.epi.impl.context.RuntimeContextHandle: ends a runtime context.
package emds.epi.impl.context;

import java.sql.SQLException;

public final class RuntimeContextHandle {

	private final RuntimeContext context;

	RuntimeContextHandle(RuntimeContext context) {
		this.context = context;
	}

	public void commit() throws SQLException {
		context.commit();
	}

	public void rollback() throws SQLException {
		context.rollback();
	}

	/** Ends the context: what was not committed is rolled back, the connections are closed. */
	public void close() {
		context.close();
	}
}
