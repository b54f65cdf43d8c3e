// Stand-in for the platform's reading of a message type: builds the type tree (RootElementDef) from
// the type's XML schema with Xerces' XML Schema API, with the xs:appinfo annotations (each element
// below xs:appinfo is one AppInfo) and the identity constraints (xs:key, xs:unique, xs:keyref).
package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.File;
import java.io.StringReader;
import emds.mapping.expr.PathExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSIDCDefinition;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class SchemaReader {

	private final Map<XMLElementDef, XSElementDeclaration> declarations = new LinkedHashMap<XMLElementDef, XSElementDeclaration>();

	/** The xpath of each xs:field of each identity constraint, as the schema writes it, by the constraint's name. */
	private final Map<String, List<String>> fieldPaths = new HashMap<String, List<String>>();

	private SchemaReader(Document schema) {
		NodeList fields = schema.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			fieldPaths.computeIfAbsent(((Element) field.getParentNode()).getAttribute("name"), n -> new ArrayList<String>())
					.add(field.getAttribute("xpath"));
		}
	}

	/** The tree of the schema's global element of the given name (or of its first one). */
	public static RootElementDef read(File schemaFile, String rootName) throws EpiBaseException {
		XSModel model = new XMLSchemaLoader().loadURI(schemaFile.toURI().toString());
		if (model == null)
			throw new ConfigurationException("cannot read the schema " + schemaFile);
		XSNamedMap elements = model.getComponents(XSConstants.ELEMENT_DECLARATION);
		XSElementDeclaration rootDecl = null;
		for (int i = 0; i < elements.getLength(); i++) {
			XSElementDeclaration decl = (XSElementDeclaration) elements.item(i);
			if (rootDecl == null || decl.getName().equals(rootName))
				rootDecl = decl;
		}
		if (rootDecl == null)
			throw new ConfigurationException("the schema " + schemaFile + " declares no element");
		Document schema = parse(new InputSource(schemaFile.toURI().toString()));
		return new SchemaReader(schema).build(rootDecl, namespaces(schema));
	}

	private RootElementDef build(XSElementDeclaration rootDecl, BasicNamespaceContext namespaces) throws EpiBaseException {
		RootElementDef root = new RootElementDef(qname(rootDecl), namespaces);
		fill(root, rootDecl, 0);
		for (Map.Entry<XMLElementDef, XSElementDeclaration> e : declarations.entrySet())
			addKeys(e.getKey(), e.getValue());
		Map<String, ElementKey> keysByName = new HashMap<String, ElementKey>();
		List<ElementKey> allKeys = new ArrayList<ElementKey>();
		root.getAllKeys(allKeys);
		for (ElementKey key : allKeys)
			keysByName.put(key.getName(), key);
		for (Map.Entry<XMLElementDef, XSElementDeclaration> e : declarations.entrySet()) {
			XSNamedMap constraints = e.getValue().getIdentityConstraints();
			for (int i = 0; i < constraints.getLength(); i++) {
				XSIDCDefinition idc = (XSIDCDefinition) constraints.item(i);
				if (idc.getRefKey() != null && keysByName.containsKey(idc.getName()))
					keysByName.get(idc.getName()).setReferencedKey(keysByName.get(idc.getRefKey().getName()));
			}
		}
		return root;
	}

	private void fill(XMLElementDef def, XSElementDeclaration decl, int depth) throws EpiBaseException {
		declarations.put(def, decl);
		readAppInfos(def, decl.getAnnotations());
		XSTypeDefinition type = decl.getTypeDefinition();
		if (!(type instanceof XSComplexTypeDefinition))
			return;
		XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
		XSObjectList attributeUses = complexType.getAttributeUses();
		for (int i = 0; i < attributeUses.getLength(); i++) {
			XSAttributeUse use = (XSAttributeUse) attributeUses.item(i);
			def.attributes.add(new XMLAttributeDef(def, new QName(nonNull(use.getAttrDeclaration().getNamespace()),
					use.getAttrDeclaration().getName()), valueType(use.getAttrDeclaration().getTypeDefinition())));
		}
		if (complexType.getParticle() != null && depth < 20)
			addParticle(def, complexType.getParticle(), false, false, depth);
	}

	private void addParticle(XMLElementDef parent, XSParticle particle, boolean multiple, boolean optional, int depth)
			throws EpiBaseException {
		boolean many = multiple || particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 1;
		boolean opt = optional || particle.getMinOccurs() == 0;
		XSTerm term = particle.getTerm();
		if (term instanceof XSModelGroup) {
			XSModelGroup group = (XSModelGroup) term;
			XSObjectList particles = group.getParticles();
			for (int i = 0; i < particles.getLength(); i++)
				addParticle(parent, (XSParticle) particles.item(i), many, opt || group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE, depth);
		}
		else if (term instanceof XSElementDeclaration) {
			XSElementDeclaration decl = (XSElementDeclaration) term;
			XSTypeDefinition type = decl.getTypeDefinition();
			SimpleType valueType = type instanceof XSComplexTypeDefinition
					&& ((XSComplexTypeDefinition) type).getContentType() != XSComplexTypeDefinition.CONTENTTYPE_SIMPLE ? null : valueType(type);
			XMLElementDef child = new XMLElementDef(qname(decl), parent, valueType, many, opt, decl.getConstraintType() == XSConstants.VC_DEFAULT ? decl.getValueConstraintValue().getNormalizedValue() : null);
			parent.children.add(child);
			fill(child, decl, depth + 1);
		}
	}

	/** Puts each identity constraint of the declaration on the element its selector chooses. */
	private void addKeys(XMLElementDef owner, XSElementDeclaration decl) throws EpiBaseException {
		XSNamedMap constraints = decl.getIdentityConstraints();
		for (int i = 0; i < constraints.getLength(); i++) {
			XSIDCDefinition idc = (XSIDCDefinition) constraints.item(i);
			XMLElementDef target = (XMLElementDef) resolve(owner, idc.getSelectorStr());
			if (target == null)
				throw new ConfigurationException("selector of " + idc.getName() + " selects no element");
			List<PathExpression> fields = new ArrayList<PathExpression>();
			for (int f = 0; f < idc.getFieldStrs().getLength(); f++) {
				AttributeDef field = (AttributeDef) resolve(target, idc.getFieldStrs().item(f));
				if (field == null)
					throw new ConfigurationException("field of " + idc.getName() + " selects nothing");
				fields.add(new PathExpression(fieldPaths.get(idc.getName()).get(f), field));
			}
			String type = idc.getCategory() == XSIDCDefinition.IC_KEY ? "key"
					: idc.getCategory() == XSIDCDefinition.IC_UNIQUE ? "unique" : "keyref";
			target.keys.add(new ElementKey(idc.getName(), type, target, fields));
		}
	}

	/** Follows a relative path of element names (and a last "@attribute") from the element. */
	private static Object resolve(XMLElementDef from, String path) {
		Object current = from;
		for (String step : path.trim().replace(".//", "").split("/")) {
			step = step.trim();
			if (step.isEmpty() || step.equals("."))
				continue;
			String local = step.substring(step.indexOf(':') + 1);
			if (!(current instanceof XMLElementDef))
				return null;
			XMLElementDef element = (XMLElementDef) current;
			current = null;
			if (local.startsWith("@")) {
				for (AttributeDef attribute : element.attributes) {
					if (attribute.getSimpleName().equals(local.substring(1)))
						current = attribute;
				}
			}
			else {
				for (BaseContentDef child : element.children) {
					if (((XMLElementDef) child).getSimpleName().equals(local))
						current = child;
				}
			}
		}
		return current;
	}

	private static SimpleType valueType(XSTypeDefinition type) {
		if (type instanceof XSComplexTypeDefinition)
			type = ((XSComplexTypeDefinition) type).getSimpleType();
		if (!(type instanceof XSSimpleTypeDefinition))
			return SimpleTypes.STRING;
		switch (((XSSimpleTypeDefinition) type).getBuiltInKind()) {
		case XSConstants.BOOLEAN_DT:
			return SimpleTypes.BOOLEAN;
		case XSConstants.DECIMAL_DT:
			return SimpleTypes.DECIMAL;
		case XSConstants.INTEGER_DT:
		case XSConstants.NONNEGATIVEINTEGER_DT:
		case XSConstants.NONPOSITIVEINTEGER_DT:
		case XSConstants.POSITIVEINTEGER_DT:
		case XSConstants.NEGATIVEINTEGER_DT:
		case XSConstants.UNSIGNEDLONG_DT:
			return SimpleTypes.INTEGER;
		case XSConstants.LONG_DT:
		case XSConstants.UNSIGNEDINT_DT:
			return SimpleTypes.LONG;
		case XSConstants.INT_DT:
		case XSConstants.SHORT_DT:
		case XSConstants.BYTE_DT:
		case XSConstants.UNSIGNEDSHORT_DT:
		case XSConstants.UNSIGNEDBYTE_DT:
			return SimpleTypes.INT;
		case XSConstants.DOUBLE_DT:
			return SimpleTypes.DOUBLE;
		case XSConstants.FLOAT_DT:
			return SimpleTypes.FLOAT;
		case XSConstants.DATE_DT:
			return SimpleTypes.DATE;
		case XSConstants.TIME_DT:
			return SimpleTypes.TIME;
		case XSConstants.DATETIME_DT:
			return SimpleTypes.DATETIME;
		case XSConstants.DURATION_DT:
			return SimpleTypes.DURATION;
		case XSConstants.BASE64BINARY_DT:
			return SimpleTypes.BASE64BINARY;
		default:
			return SimpleTypes.STRING;
		}
	}

	private static void readAppInfos(XMLElementDef def, XSObjectList annotations) throws EpiBaseException {
		for (int i = 0; i < annotations.getLength(); i++) {
			String text = ((XSAnnotation) annotations.item(i)).getAnnotationString();
			Document doc = parse(new InputSource(new StringReader(text)));
			for (Node info = doc.getDocumentElement().getFirstChild(); info != null; info = info.getNextSibling()) {
				if (!"appinfo".equals(info.getLocalName()))
					continue;
				for (Node n = info.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Map<String, String> attributes = new LinkedHashMap<String, String>();
					NamedNodeMap attrs = n.getAttributes();
					for (int a = 0; a < attrs.getLength(); a++) {
						Attr attr = (Attr) attrs.item(a);
						if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))
							attributes.put(attr.getLocalName(), attr.getValue());
					}
					def.appInfos.put(n.getLocalName(), new AppInfo(n.getLocalName(), attributes, n.getTextContent().trim()));
				}
			}
		}
	}

	/** The prefixes that the schema element declares. */
	private static BasicNamespaceContext namespaces(Document schema) {
		BasicNamespaceContext result = new BasicNamespaceContext();
		NamedNodeMap attrs = schema.getDocumentElement().getAttributes();
		for (int a = 0; a < attrs.getLength(); a++) {
			Attr attr = (Attr) attrs.item(a);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))
				result.put(attr.getPrefix() == null ? "" : attr.getLocalName(), attr.getValue());
		}
		return result;
	}

	private static Document parse(InputSource source) throws EpiBaseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(source);
		}
		catch (Exception e) {
			throw new ConfigurationException("cannot read the schema", e);
		}
	}

	private static QName qname(XSElementDeclaration decl) {
		return new QName(nonNull(decl.getNamespace()), decl.getName());
	}

	private static String nonNull(String namespace) {
		return namespace != null ? namespace : "";
	}

	/** An XML attribute of an element. */
	private static final class XMLAttributeDef implements AttributeDef {

		private final XMLElementDef owner;
		private final QName name;
		private final SimpleType valueType;

		XMLAttributeDef(XMLElementDef owner, QName name, SimpleType valueType) {
			this.owner = owner;
			this.name = name;
			this.valueType = valueType;
		}

		@Override
		public String getId() {
			return owner.getId() + "/@" + name.getLocalPart();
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
		public SimpleType getValueType() {
			return valueType;
		}
	}
}
