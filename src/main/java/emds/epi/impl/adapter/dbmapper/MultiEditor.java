/*
 * Operations of an editor holding several named documents, one of them current.
 */
package emds.epi.impl.adapter.dbmapper;

public interface MultiEditor {

  public String removeCurrentDocument();
  public String saveCurrentDocument();
  public void selectDocument(String documentName);
  public void addDocument(String name, String extension, String content);
}
