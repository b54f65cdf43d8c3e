// Stand-in for the platform's emds.epi.graph.FormChannelEditor: a channel editor whose settings are
// rows of a form (label and component), built with JGoodies Forms.
package emds.epi.graph;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

public abstract class FormChannelEditor extends ChannelPanelBuilder {

	private DefaultFormBuilder builder;

	@Override
	protected void layoutComponents() {
		builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, fill:pref:grow", ""));
		builder.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		builder.append(headerPanel, 3);
	}

	/** Appends an empty row. */
	protected void appendGap() {
		builder.appendRelatedComponentsGapRow();
		builder.append(new JLabel(""), 3);
	}

	/** Appends a row with the label and the component. */
	protected void appendComponent(String label, Component component) {
		appendGap();
		builder.appendRow("top:pref");
		builder.append(label, component);
	}

	/** Appends a row with the component across the whole width. */
	protected void appendComponentSized(Component component) {
		appendGap();
		builder.appendRow("fill:pref:grow");
		builder.append(component, 3);
	}

	/** Appends a titled separator. */
	protected void appendSeparator(String label) {
		appendGap();
		builder.appendRow("top:pref");
		builder.appendSeparator(label);
	}

	@Override
	protected Container getSettingsPanel() {
		return builder.getPanel();
	}
}
