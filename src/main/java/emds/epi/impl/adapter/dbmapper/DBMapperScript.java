package emds.epi.impl.adapter.dbmapper;

/**
 * A named script of the DB mapper: the command script ("CMD"), an SQL script ("SQL") or a mapping
 * script ("MCF", or the upper-cased extension of an imported file).
 */
public class DBMapperScript {

    /**
     * The name and type are fixed at construction; only the content can change.
     */
    private String name;
    private String type;
    private String content;

    public DBMapperScript(String name, String type, String content) {
        this.name = name;
        this.type = type;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /**
     * This replaces the script text and keeps its name and type.
     */
    public void setContent(String content) {
        this.content = content;
    }
}
