// Stand-in for the platform's emds.mapping.type.BasicNamespaceContext: prefixes and their namespace
// URIs; the prefix "" is the default namespace.
package emds.mapping.type;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class BasicNamespaceContext implements NamespaceContext, Cloneable {

	private LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();

	public BasicNamespaceContext() {
	}

	/** A context whose default namespace is the given one. */
	public BasicNamespaceContext(String defaultNamespace) {
		namespaces.put("", defaultNamespace);
	}

	public void put(String prefix, String namespaceURI) {
		namespaces.put(prefix, namespaceURI);
	}

	public void addNamespace(String prefix, String namespaceURI) {
		put(prefix, namespaceURI);
	}

	public Map<String, String> getNamespaces() {
		return Collections.unmodifiableMap(namespaces);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		String uri = namespaces.get(prefix);
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		for (Map.Entry<String, String> e : namespaces.entrySet()) {
			if (e.getValue().equals(namespaceURI))
				return e.getKey();
		}
		return null;
	}

	/** A prefix other than "" that stands for the URI, or null. */
	public String getRealPrefix(String namespaceURI) {
		for (Map.Entry<String, String> e : namespaces.entrySet()) {
			if (!e.getKey().isEmpty() && e.getValue().equals(namespaceURI))
				return e.getKey();
		}
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		return prefix == null ? Collections.emptyIterator() : Collections.singleton(prefix).iterator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public BasicNamespaceContext clone() {
		try {
			BasicNamespaceContext copy = (BasicNamespaceContext) super.clone();
			copy.namespaces = (LinkedHashMap<String, String>) namespaces.clone();
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
