/*
 * Split pane with a sorted list of script names on the left and one text area on the right that
 * shows the selected script's document. Each name maps to a StyledDocument in documents and to a
 * DBMapperScript in the map passed in by the caller. Selecting a list entry first writes the text
 * area back into the script that was shown, then swaps in the new document. currentScriptName
 * records which script the text area shows and is null when none is shown.
 */
package emds.epi.impl.adapter.dbmapper;

import java.awt.Font;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

public class MultiEditorPane extends JSplitPane implements MultiEditor {

  static final long serialVersionUID = 0;

  private DefaultListModel scriptListModel;
  private JList scriptList;

  private JTextArea scriptPane;
  private Map<String,StyledDocument> documents;
  /**
   * The caller's map. addDocument adds entries to it; removeCurrentDocument drops only the list
   * entry and the document, and the script stays here.
   */
  private Map<String,DBMapperScript> scriptMap;

  private String currentScriptName;
  
  private DefaultEditorKit editorKit = new DefaultEditorKit();

  public MultiEditorPane(Map<String,DBMapperScript> scripts, Font font) {
    super(JSplitPane.HORIZONTAL_SPLIT,false);

    scriptMap = scripts;
    documents = new HashMap<String,StyledDocument>();

    scriptListModel = new DefaultListModel();
    scriptList = new JList(scriptListModel);
    scriptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    scriptList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent selectionEvent) {
        // Intermediate events during a drag are ignored, so each finished selection change is
        // handled once.
        if (selectionEvent.getValueIsAdjusting()) {
          return;
        }

        int index = scriptList.getSelectedIndex();
        if (index < 0) {
          return;
        }
    
        String scriptName = (String) scriptListModel.get(index);
        // Storing has to come first, because showScript overwrites currentScriptName with the new
        // name.
        storeChangedDocument();
        showScript(scriptName);
      }
    });

    JScrollPane listScrollPane = new JScrollPane(scriptList);
    setLeftComponent(listScrollPane);

    scriptPane = new JTextArea();
    scriptPane.setLineWrap(false);
    scriptPane.setFont(font);

    JScrollPane scriptScrollPane = new JScrollPane(scriptPane);
    setRightComponent(scriptScrollPane);

    setDividerLocation(0.2);
  }

  private void storeChangedDocument() {
    if (currentScriptName == null) {
      return;
    }

    DBMapperScript script = scriptMap.get(currentScriptName);
    String content = scriptPane.getText();
    script.setContent(content);
  }

  /**
   * The name must be present in both documents and scriptMap. The new document's text is copied
   * into its script as soon as the document is shown.
   */
  private void showScript(String scriptName) {
    StyledDocument document = documents.get(scriptName);
    scriptPane.setDocument(document);
    String content = scriptPane.getText();
    DBMapperScript script = scriptMap.get(scriptName);
    script.setContent(content);
    currentScriptName = scriptName;
  }

  @Override
  public void selectDocument(String documentName) {
    if (documentName != null) {
      scriptList.setSelectedValue(documentName,true);
    } else {
      // A null name clears the selection.
      scriptList.setSelectedValue(null,true);
    }
  }

  @Override
  public String removeCurrentDocument() {
    int index = scriptList.getSelectedIndex();
    if (index < 0) {
      return null;
    }

    String result = (String) scriptListModel.remove(index);
    // When the last entry is removed, the text area is cleared and no script is current.
    if (scriptListModel.isEmpty()) {
      scriptPane.setText("");
      currentScriptName = null;
    } else {
      // The selection moves to the entry that now sits at the removed index, or to the first entry
      // if the removed entry was last. With three entries, removing index 2 selects index 0. This
      // selection fires the listener, which still stores the text area into the removed name's
      // script before it shows the new one.
      if (index >= scriptListModel.size()) {
        index = 0;
      }
      scriptList.setSelectedIndex(index);
    }

    documents.remove(result);
    return result;
  }

  @Override
  public String saveCurrentDocument() {
    storeChangedDocument();
    return currentScriptName;
  }

  /**
   * Keeps the list sorted by String.compareTo. With [a, c], inserting b lands at index 1 and d is
   * appended at 2; a name equal to an existing entry goes before it.
   */
  private void insertInSortOrder(String name) {

    // Find the first entry not sorting before the new name; append if there is none.

    int index = scriptListModel.size();
    for (int i = 0; i < scriptListModel.size(); i++) {
      String value = (String) scriptListModel.get(i);

      if (value.compareTo(name) >= 0) {
        index = i;
        break;
      }
    }

    scriptListModel.insertElementAt(name,index);
  }

  @Override
  public void addDocument(String documentName, String type, String content) {
    DBMapperScript newScript = new DBMapperScript(documentName,type,content);

    try {
      scriptMap.put(documentName,newScript);

      StyledDocument document = new DefaultStyledDocument();
      StringReader reader = new StringReader(content);
      // The content is loaded as plain text into a fresh document through the editor kit.
      editorKit.read(reader,document,0);

      documents.put(documentName,document);
      insertInSortOrder(documentName);
    } catch (Exception e) {}
  }
}
