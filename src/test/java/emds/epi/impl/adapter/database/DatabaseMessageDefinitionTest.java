/*
 * Checks that DatabaseMessageDefinition reads tables, columns and the foreign key from the
 * Customers schema and keeps a table's where part when updated from the same type. It also checks
 * that StatementHelper turns :name variables into ? placeholders and lists their names, leaving
 * quoted literals alone.
 */
package emds.epi.impl.adapter.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.decl.modell.MessageType;
import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseMessageDefinitionTest {

	@Test
	void tablesColumnsAndForeignKeyComeFromTheType() throws Exception {
		MessageType type = new MessageType("sample", "Customers", new File("example/scenario/types/Customers.xsd"));
		// No scenario is passed; the content tree alone is enough to build the definition.
		DatabaseMessageDefinition definition = new DatabaseMessageDefinition(null, type.getContentTree(null));

		assertEquals("{urn:sample:customers}Customers", definition.getMessageName().toString());
		TableDefinition customer = definition.getTable("CUSTOMER");
		assertEquals("[CUST-NO, NAME, CITY, STATUS]", customer.getColumns().toString());
		TableDefinition orders = customer.getChildTables().get(0);
		// The child table of CUSTOMER is the same object that lookup by name returns.
		assertEquals(orders, definition.getTable("ORDERS"));
		FKAssignment fk = orders.getForeignKey().get(0);
		assertEquals("CUST-NO", fk.getParentColumn().getColumnName());
		assertEquals("CUST-NO", fk.getDetailColumn().getColumnName());

		customer.setWherePart("CITY = :city");
		// Updating from the same type must not discard a where part set on a table.
		definition.update(type.getContentTree(null));
		assertEquals("CITY = :city", definition.getTable("CUSTOMER").getWherePart());
	}

	@Test
	void wherePartVariablesBecomeParametersOutsideLiterals() {
		// ':city' lies inside a literal, so only :name and :id become parameters, in their order
		// in the text.
		String where = "NAME = :name and CITY <> ':city' and ID = :id";
		assertEquals("select ID from T where NAME = ? and CITY <> ':city' and ID = ?",
				StatementHelper.getSelectStatement(new StringBuilder("select ID from T"), where));
		assertEquals(List.of("name", "id"), StatementHelper.getVarList(where));
		// A null where part gives an empty list.
		assertEquals(List.of(), StatementHelper.getVarList(null));
	}
}
