// Stand-in for the platform's emds.mapping.expr.ExpressionParser: parses node paths of a source type
// ("/Root/Table/Row" from the root, or "Table/Row" below it; prefixes as the namespaces declare).
package emds.mapping.expr;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ExpressionParser {

	private final RootElementDef source;
	private BasicNamespaceContext namespaces = new BasicNamespaceContext();
	private XMLElementDef lastParsedNodeDef;

	ExpressionParser(RootElementDef source) {
		this.source = source;
	}

	public void setExpressionNamespaces(BasicNamespaceContext namespaces) {
		this.namespaces = namespaces;
	}

	public AbstractNodeExpression parseChildNodeExpr(String path) throws SyntaxException {
		String text = path.trim();
		boolean absolute = text.startsWith("/");
		List<QName> steps = new ArrayList<QName>();
		for (String step : text.substring(absolute ? 1 : 0).split("/")) {
			int colon = step.indexOf(':');
			String uri = colon < 0 ? source.getTargetNamespace() : namespaces.getNamespaceURI(step.substring(0, colon));
			steps.add(new QName(uri, step.substring(colon + 1).trim()));
		}
		XMLElementDef def = source;
		for (int i = 0; i < steps.size(); i++) {
			if (i == 0 && absolute) {
				if (!source.getName().equals(steps.get(0)))
					throw new SyntaxException("the path does not start at the root " + source.getName(), path, 1);
				continue;
			}
			XMLElementDef child = null;
			for (BaseContentDef c : def.getChildDefs()) {
				if (((XMLElementDef) c).getName().equals(steps.get(i)))
					child = (XMLElementDef) c;
			}
			if (child == null)
				throw new SyntaxException("no element " + steps.get(i) + " below " + def.getName(), path, 1);
			def = child;
		}
		lastParsedNodeDef = def;
		return new AbstractNodeExpression(absolute, steps);
	}

	/** The type of the nodes the last parsed path selects. */
	public XMLElementDef getLastParsedNodeDef() {
		return lastParsedNodeDef;
	}
}
