package emds.epi.impl.adapter.database;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.impl.adapter.database.inbound.ForeignKeyEditor;
import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.xml.namespace.QName;

/**
 * The page for defining the selection of a DatabaseMessageDefinition chosen on the previous page.
 *
 */
public class DatabaseMessageSelectorIntellisensePage2 extends LinkedPanelDescriptor {

	private com.jgoodies.forms.builder.DefaultFormBuilder builder;
	
	private ForeignKeyEditor foreignKeyEditor;
	
	private DatabaseMessageDefinition databaseMessage;
	
	private String rootTable;
	
	private DatabaseMessageSelectorIntellisensePage1 prev;
	
	/**
	 * Constructor, pass the previous page supplying the message and root table
	 * @param prev
	 */
	public DatabaseMessageSelectorIntellisensePage2 (DatabaseMessageSelectorIntellisensePage1 prev, ProcessScenario scenario)  {
		super("DatabaseMessageSelectorIntellisensePage2");
		this.prev = prev;
		// The layout has three columns (label, gap, field), so the spans of 3 below cover a full
		// row.
		this.builder = new DefaultFormBuilder(createFromLayout());
		this.builder.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		this.createComponents();
		this.layoutComponents();
	}
	
	/**
	 * create the FormsLayout
	 * 
	 * @return Layout object
	 */
	protected com.jgoodies.forms.layout.FormLayout createFromLayout() {
		return new com.jgoodies.forms.layout.FormLayout("right:pref, 4dlu, fill:pref:grow", "");
	}
	
	/**
	 * append a gap row
	 */
	public void appendGap() {
		this.builder.appendRelatedComponentsGapRow();
		// An empty label spanning all three columns fills the gap row so the builder's cursor
		// moves on to the next row.
		this.builder.append(new JLabel(""), 3);
	}

	/**
	 * append a component row
	 * 
	 * @param title
	 * @param component
	 */
	public void appendComponent(final String title, final Component component) {
		this.appendGap();
		this.builder.appendRow("top:pref");
		this.builder.append(title, component);
	}

	/**
	 * Append a Separator
	 * 
	 * @param title Separator title
	 */
	public void appendSeparator (final String title) {
		this.appendGap();
		this.builder.appendRow("top:pref");
		this.builder.appendSeparator(title);
	}
	
	protected void layoutComponents() {
		// The editor takes an empty label, so it sits in the field column with nothing in the
		// label column.
		this.appendComponent("", this.foreignKeyEditor.getComponent());
	}
	
	protected void createComponents() {
		this.foreignKeyEditor = new ForeignKeyEditor();
	}
	
	public void onMessageChanged () {
	    // Reads the message and root table from the previous page each time, so changes made there
	    // are picked up on re-entry.
	    this.databaseMessage = prev.getDatabaseMessage(); 
	    this.rootTable = prev.getRootTable();
	    this.foreignKeyEditor.init(this.databaseMessage, this.rootTable); 
	}

	public String createSelectStatement (String command, Reference<DatabaseEnvironmentEntry> dbEntry, boolean wantCollPlain)  {
	    boolean      isTemporary;
	    
	    // Any command containing "temporary", anywhere and in any case-sensitive match, skips the
	    // quoted message name and namespace, so only the braced body follows the command.
	    isTemporary = (command.contains("temporary")); 
	    
	    StringBuilder stmtBuilder = new StringBuilder(500);
	    stmtBuilder.append(command); 
	    
	    if (!isTemporary) {
	        QName messageName = null; 
	        // A failing name lookup yields an empty string, not a partial statement; callers get
	        // "" instead of an exception.
	        try {
                messageName = this.databaseMessage.retrieveMessageName(); 
            } catch (EpiBaseException e) {
                e.printStackTrace();
                return ""; 
            }
            stmtBuilder.append(" \""); 
            stmtBuilder.append(messageName.getLocalPart());
            stmtBuilder.append('"');
            
            // check for namespace  and add if present
            String namespace = messageName.getNamespaceURI();
            // An empty namespace URI, which QName uses for "no namespace", adds no clause, just
            // like null.
            if (namespace != null && namespace.length() > 0) {
                stmtBuilder.append(" in namespace \""); 
                stmtBuilder.append(namespace); 
                stmtBuilder.append('"');
            }
	    }
        stmtBuilder.append("\n{\n");        
        // The body is indented four spaces, e.g. "select" with "    " before it inside the braces.
        stmtBuilder.append(this.foreignKeyEditor.getSQLStatement("    ", wantCollPlain)); 
        stmtBuilder.append("}\n");
        return stmtBuilder.toString();	
	}
	
	/**
	 * Generate  a set of SQL statements for given TableDefinition.
	 * 
	 * Note: If ForeignKeys are defined, it will be evaluated 
	 * and the statement will take a ":Join(attributeName" for parent
	 * and is directly defined for the child table.
	 * 
	 * @param tab - the tab prefix for better layout of output
	 * @param tableDef - the table definition for which the SQL should be generated
	 * @return SQL reflecting all details in given tableDef
	 */
	public String getSQLStatement (String tab, TableDefinition tableDef) {
		StringBuffer buffer = new StringBuffer();
		
		boolean hasWhere = false; 
		
		buffer.append(tab);
		buffer.append("select into ");
		buffer.append(tableDef.getTableName());
		buffer.append(": ");
	    
		/**
		 * now iterate over all attributes
		 */
		
		for (ColumnDefinition columnDef : tableDef.getColumns()) {
			buffer.append(columnDef.getColumnName());
			buffer.append(" AS '");
			buffer.append(columnDef.getAttributeName());
			buffer.append("', ");
		}
		// delete last , 
		buffer.setLength(buffer.length() - 2);
		
		buffer.append(" from ");
		buffer.append(tableDef.getTableName());
		
		/**
		 * Assure WHERE statement if present
		 */
		if (tableDef.getWherePart() != null && tableDef.getWherePart().length() != 0) {
			buffer.append(" where ");
			hasWhere = true; 
			buffer.append(tableDef.getWherePart());
		}
		
		/**
		 * check if need to be joined
		 */
		if (tableDef.getForeignKey() != null && tableDef.getForeignKey().size() > 0) {
			// Join conditions are added with AND to an existing where part, or open a new where
			// clause otherwise.
			if (!hasWhere) {
			    buffer.append(" where "); 
			} else {
			    buffer.append(" and ");
			}
			for (FKAssignment fk : tableDef.getForeignKey()) {
				buffer.append(fk.getDetailColumn());
				buffer.append(" = ");
				// Each condition reads like "DETAIL_COL = :Join(PARENT_COL)  and " with two spaces
				// before "and".
				buffer.append(":Join("+fk.getParentColumn()+") ");
				buffer.append(" and ");
			}
			// cut off last AND
			buffer.setLength(buffer.length() - 4);
		}

		/**
		 * check if having childs
		 */
		if (tableDef.getChildTables() != null && tableDef.getChildTables().size() > 0) {
			buffer.append("\n");
			buffer.append(tab);
			buffer.append("{\n");
			for (TableDefinition select : tableDef.getChildTables()) {
				// Children are indented four more spaces per level and each is followed by an
				// extra blank line.
				buffer.append(getSQLStatement( tab+"    ", select) + "\n");
			}
			buffer.append(tab);
			buffer.append("}\n");
		}
		else {
			// Only leaf tables end in ";"; tables with children end in the closing brace instead.
			buffer.append(";\n");
		}
			
		return buffer.toString();
	}	
	
	public DatabaseMessageDefinition getDatabaseMessage() {
		return this.databaseMessage;
	}
	
	public String getTitle() {
		return "Select external message";
	}

	public String getTaskDescription() {
		return "Define the selection of an external message";
	}

	public Component getPanelComponent() {
		return this.builder.getPanel();
	}

	public void onActivate() {
		// The editor is re-initialised on every activation, not only on the first.
		this.onMessageChanged();		
	}

	public void onDeactivate()
	{
		
	}
}
