package emds.epi.impl.adapter.dbmapper;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class TabbedEditorPane extends JTabbedPane implements MultiEditor
{
	  static final long serialVersionUID = 0L;
  private Map<String, DBMapperScript> scriptMap;
  private String currentScriptName;
  private JTextArea currentPane;
  private Font font;

  public TabbedEditorPane(Map<String, DBMapperScript> scripts, Font font)
  {
    this.scriptMap = scripts;
    this.font = font;
    setMinimumSize(new Dimension(50, 50));
    setMaximumSize(new Dimension(200, 100));
  }

  /**
   * Save the current document.
   * 
   * @return the name of the current document, or null if none is shown.
   */
  @Override
public String saveCurrentDocument()
  {
    // The text of the tab that is showing is written back into its DBMapperScript before the name
    // is returned. With no tab active, nothing is written and null is returned.
    storeChangedDocument();
    return this.currentScriptName;
  }

  /**
   * Remove the current document.
   * 
   * @return the title of the removed document, or null if no tab is selected.
   */
  @Override
public String removeCurrentDocument()
  {
    int index = getSelectedIndex();
    if (index < 0) return null;
    String title = getTitleAt(index);
    // The tab is removed, but its script stays in scriptMap. A removed tab's component is not
    // hidden, so it stops being the current document here.
    remove(index);
    if (title.equals(this.currentScriptName))
    {
      this.currentScriptName = null;
      this.currentPane = null;
    }
    return title;
  }

  /**
   * Select the document with the given name.
   * 
   * @param documentName
   *          the name of the document to select.
   */
  @Override
public void selectDocument(String documentName)
  {
    int tabCount = getTabCount();
    for (int index = 0; index < tabCount; index++)
    {
      String title = getTitleAt(index);
      // The tab titles are the document names, and only the first tab with a matching title is
      // selected.
      if (title.equals(documentName))
      {
        setSelectedIndex(index);
        break;
      }
    }
  }

  /**
   * Editor text reaches the script map only here: on save, and when a tab's component is hidden as
   * another tab is selected.
   */
  private void storeChangedDocument()
  {
    if (this.currentScriptName == null) return;
    DBMapperScript script = this.scriptMap.get(this.currentScriptName);
    String content = this.currentPane.getText();
    script.setContent(content);
  }

  /**
   * Adds a new document.
   * 
   * @param documentName
   *          the name of the document.
   * @param type
   *          the type of the document.
   * @param content
   *          the content of the document.
   */
  @Override
public void addDocument(final String documentName, String type, String content)
  {
    DBMapperScript newScript = new DBMapperScript(documentName, type, content);
    // A document name that is already there replaces the previous script in the map, while a
    // second tab is still added.
    this.scriptMap.put(documentName, newScript);

    final JTextArea tabTextPane = new JTextArea();
    tabTextPane.setFont(this.font);
    tabTextPane.setLineWrap(false);
    tabTextPane.setText(content);
    JScrollPane scriptScrollPane = new JScrollPane(tabTextPane);
    scriptScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scriptScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scriptScrollPane.addComponentListener(new ComponentAdapter()
    {
      @Override
	public void componentShown(ComponentEvent e)
      {
        // The current script is tracked through the visibility of the scroll pane. Shown makes it
        // current, and hidden stores its text and then clears it.
        TabbedEditorPane.this.currentScriptName = documentName;
        TabbedEditorPane.this.currentPane = tabTextPane;
      }

      @Override
	public void componentHidden(ComponentEvent e)
      {
        TabbedEditorPane.this.storeChangedDocument();
        TabbedEditorPane.this.currentScriptName = null;
        TabbedEditorPane.this.currentPane = null;
      }
    });
    addTab(documentName, scriptScrollPane);
  }
}
