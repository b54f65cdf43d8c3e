// Stand-in for the platform's emds.mapping.type.XMLElementDef: an element of a message type's tree,
// read from the type's XML schema: its value type (simple elements), children, attributes, keys and
// xs:appinfo annotations.
package emds.mapping.type;

import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class XMLElementDef extends BaseContentDef implements AttributeDef {

	private final QName name;
	private final String id;
	private final XMLElementDef parent;
	private final SimpleType valueType;
	private final boolean multiple;
	private final boolean optional;
	private final String defaultValue;
	final List<BaseContentDef> children = new ArrayList<BaseContentDef>();
	final List<AttributeDef> attributes = new ArrayList<AttributeDef>();
	final List<ElementKey> keys = new ArrayList<ElementKey>();
	final Map<String, AppInfo> appInfos = new LinkedHashMap<String, AppInfo>();

	XMLElementDef(QName name, XMLElementDef parent, SimpleType valueType, boolean multiple, boolean optional,
			String defaultValue) {
		this.name = name;
		this.parent = parent;
		this.id = (parent != null ? parent.getId() : "") + "/" + name.getLocalPart();
		this.valueType = valueType;
		this.multiple = multiple;
		this.optional = optional;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public String getSimpleName() {
		return name.getLocalPart();
	}

	@Override
	public String getDisplayName() {
		return name.getLocalPart();
	}

	@Override
	public SimpleType getValueType() {
		return valueType;
	}

	public SimpleTypeDefInterface getContentType() {
		return () -> valueType;
	}

	@Override
	public boolean isSimple() {
		return valueType != null;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isOptional() {
		return optional;
	}

	public Cardinality getCardinality() {
		return new Cardinality(multiple);
	}

	public Object getDefaultValue() {
		return defaultValue != null && valueType != null ? valueType.cast(defaultValue) : null;
	}

	public List<BaseContentDef> getChildDefs() {
		return children;
	}

	public List<AttributeDef> getXMLAttributeDefs() {
		return attributes;
	}

	public XMLElementDef lookupChildDef(QName childName) {
		for (BaseContentDef child : children) {
			if (((XMLElementDef) child).getName().equals(childName))
				return (XMLElementDef) child;
		}
		return null;
	}

	public XMLElementDef getParentElementDef() {
		return parent;
	}

	/** The element this one belongs to: its parent. */
	public XMLElementDef getOwner() {
		return parent;
	}

	/** The keys (key, unique and keyref) whose selector chooses this element. */
	public List<ElementKey> getKeys() {
		return keys;
	}

	public List<ElementKey> getKeyRefs() {
		List<ElementKey> result = new ArrayList<ElementKey>();
		for (ElementKey key : keys) {
			if (key.isReference())
				result.add(key);
		}
		return result;
	}

	public AppInfo getOrchestraAppInfo(String appInfoName) {
		return appInfos.get(appInfoName);
	}

	/** The text of the annotation, or null. */
	public String lookupOrchestraAppInfo(String appInfoName) {
		AppInfo info = appInfos.get(appInfoName);
		return info != null ? info.getContent() : null;
	}

	public boolean hasOrchestraAnnotation(String appInfoName) {
		return appInfos.containsKey(appInfoName);
	}

	public boolean hasOrchestraAnnotation(String appInfoName, String value) {
		return value.equals(lookupOrchestraAppInfo(appInfoName));
	}

	@Override
	public String toString() {
		return id;
	}
}
