// Stand-in for the platform's emds.util.intellisense.XPathIntellisense: proposes the message
// variables an XPath starts from.
package emds.util.intellisense;

import emds.epi.decl.intellisense.ContextInfo;
import emds.epi.decl.intellisense.IntelliSense;
import emds.util.type.Parameter;

import java.util.List;

public class XPathIntellisense implements IntelliSense {

	@Override
	public ContextInfo getContextMenu() {
		return new ContextInfo();
	}

	@Override
	public ContextInfo inferContext(String expression, List<Parameter> parameters) {
		ContextInfo result = new ContextInfo();
		for (Parameter p : parameters)
			result.add(p.getName(), p.getName() + ", ", 1);
		return result;
	}

	@Override
	public boolean isContextChar(char c) {
		return c == '/';
	}

	@Override
	public String createXPath(String path, String source, String type) {
		return source + ", " + path;
	}
}
