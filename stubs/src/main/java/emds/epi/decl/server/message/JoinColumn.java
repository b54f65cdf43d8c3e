// Stand-in for the platform's emds.epi.decl.server.message.JoinColumn: the value of a "Join"
// expression, which stands for the column of the parent row that a child select joins on.
package emds.epi.decl.server.message;

public class JoinColumn {

	private final String columnName;

	public JoinColumn(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return "Join(" + columnName + ")";
	}
}
