package emds.epi.impl.adapter.database.boadapter;

/**
 * The trigger scripts of a table element: run before a row changes, after it was entered and
 * before the element is left. A relation table may be named as subject.
 */
public class TriggerScript extends BoScript {
    /**
     * The name of the relation table the scripts work on, or null.
     */
    private String subjectName;

    /**
     * Each of the three scripts may be null or blank, and hasText treats both as no script.
     */
    private String beforeText;

    private String afterText;

    private String leaveText;

    /**
     * Constructor which does initialization.
     * 
     * @param id
     *            the id of the corresponding XML element
     * @param objectName
     *            the name of the corresponding context
     * @param subjectName
     *            the name of the relation table or null
     * @param beforeText
     *            the script run before a change
     * @param afterText
     *            the script run after enter
     * @param leaveText
     *            the script run before leave
     */
    public TriggerScript(String id, String objectName, String subjectName, String beforeText, String afterText,
            String leaveText) {
        super(id, objectName);
        // Unlike the three texts, the subject has no setter and stays as constructed.
        this.subjectName = subjectName;
        this.beforeText = beforeText;
        this.afterText = afterText;
        this.leaveText = leaveText;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getBeforeText() {
        return beforeText;
    }

    public void setBeforeText(String beforeText) {
        this.beforeText = beforeText;
    }

    public String getAfterText() {
        return afterText;
    }

    public void setAfterText(String afterText) {
        this.afterText = afterText;
    }

    public String getLeaveText() {
        return leaveText;
    }

    public void setLeaveText(String leaveText) {
        this.leaveText = leaveText;
    }

    /**
     * {@inheritDoc}
     * 
     * @see emds.epi.impl.adapter.database.boadapter.BoScript#hasText()
     */
    @Override
    public boolean hasText() {
        // The element counts as scripted if any one of the three scripts has non-blank text.
        return hasText(beforeText) || hasText(afterText) || hasText(leaveText);
    }

    private static boolean hasText(String text) {
        // Null and whitespace-only text count as no script.
        return (text != null) && (text.trim().length() > 0);
    }
}
