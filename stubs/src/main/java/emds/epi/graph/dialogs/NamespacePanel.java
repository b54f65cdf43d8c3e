// Stand-in for the platform's emds.epi.graph.dialogs.NamespacePanel: edits the namespace
// declarations of a channel.
package emds.epi.graph.dialogs;

import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.mapping.ngraph.NamespaceTable;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class NamespacePanel {

	private final NamespaceTableModel model = new NamespaceTableModel();
	private final JPanel panel = new JPanel(new BorderLayout());

	public NamespacePanel() {
		model.setUriEditable(true);
		NamespaceTable table = new NamespaceTable(model);
		JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(300, 80));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(table.createAddButton("Add"));
		buttons.add(table.createRemoveButton("Remove"));
		panel.add(pane, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
	}

	public Component getPanelComponent() {
		return panel;
	}

	public void setNamespaceDeclarations(List<NamespaceDeclaration> declarations) {
		BasicNamespaceContext namespaces = new BasicNamespaceContext();
		if (declarations != null) {
			for (NamespaceDeclaration declaration : declarations)
				namespaces.put(declaration.getPrefix(), declaration.getNamespaceURI());
		}
		model.setNamespaces(namespaces);
	}

	public List<NamespaceDeclaration> getNamespaceDeclarations() {
		List<NamespaceDeclaration> result = new ArrayList<NamespaceDeclaration>();
		for (Map.Entry<String, String> e : model.getNamespaces().getNamespaces().entrySet())
			result.add(new NamespaceDeclaration(e.getKey(), e.getValue()));
		return result;
	}
}
