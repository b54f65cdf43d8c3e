package emds.epi.impl.adapter.database.boadapter;

/**
 * Describes how to find some attribute value from a referenced BO.
 */
public class LookupStatement extends BoScript {
    /**
     * The name of the attribute in this BO for which the lookup statement will be used.
     */
    private String attributeName;

    /**
     * The name of the BO in which the keys are used.
     */
    private String referencedObject;

    /**
     * The select statement. For a one column key it could look like<br>
     * select ACITEMS_ID from AMT_ACITEMS where ACCESSIONNUMBER = ?.
     */
    private String text;

    /**
     * Constructor which does initialization.
     * 
     * @param id
     *            the id of the corresponding XML element
     * @param objectName
     *            the name of the corresponding context
     * @param attributeName
     *            the name of the attribute in this BO for which the lookup statement will
     *            be used
     * @param referencedObject
     *            the name of the BO in which the keys are used
     * @param text
     *            the select statement
     */
    public LookupStatement(String id, String objectName, String attributeName, String referencedObject, String text) {
        super(id, objectName);
        this.attributeName = attributeName;
        this.referencedObject = referencedObject;
        this.text = text;
    }

    /**
     * Gets the name of the attribute for which this lookup statement is used.
     * 
     * @return name of attribute in bo
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Gets the name of the referenced BO.
     * 
     * @return the BO name
     */
    public String getReferencedObject() {
        return referencedObject;
    }

    /**
     * Gets the statement text.
     * 
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the statement text.
     * 
     * @param text
     *            the statement
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * {@inheritDoc}
     * 
     * @see emds.epi.impl.adapter.database.boadapter.BoScript#hasText()
     */
    @Override
    public boolean hasText() {
        // Text made only of whitespace counts as having no text.
        return (text != null) && (text.trim().length() > 0);
    }
}
