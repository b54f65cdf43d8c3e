// Stand-in for the platform's emds.epi.impl.context.RuntimeContextHandle: ends a runtime context.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.TechnicalException;

import java.sql.SQLException;

public final class RuntimeContextHandle {

	private final RuntimeContext context;

	RuntimeContextHandle(RuntimeContext context) {
		this.context = context;
	}

	public void commit() throws TechnicalException {
		try {
			context.commit();
		}
		catch (SQLException e) {
			throw new TechnicalException(e, true);
		}
	}

	public void rollback() throws TechnicalException {
		try {
			context.rollback();
		}
		catch (SQLException e) {
			throw new TechnicalException(e, true);
		}
	}

	/** Ends the context: what was not committed is rolled back, the connections are closed. */
	public void close() {
		context.close();
	}
}
