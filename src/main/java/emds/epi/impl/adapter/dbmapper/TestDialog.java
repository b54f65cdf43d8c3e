/*
 * Shows a demo dialog holding a name field, a description field and a MultiEditorPane. Three
 * methods can lay out the same components: a FormLayout built row by row, a FormLayout with fixed
 * cells, and a TableLayout. The components live in static fields, so main must create them before
 * calling a layout method. main then uses the table layout, adds two sample documents, packs the
 * dialog and shows it.
 */
package emds.epi.impl.adapter.dbmapper;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TestDialog 
{
  /**
   * Passed to the MultiEditorPane at construction; main creates it empty.
   */
  private static Map<String, DBMapperScript> scriptMap;
  private static JTextField name;
  private static JTextField description;
  private static MultiEditorPane multiEditor;

  private static void initFormBuilderLayout(JDialog dialog) {
    // Columns are a right-aligned label, a 4dlu gap and a growing field. No rows are given because
    // DefaultFormBuilder appends a row for each append call.
    FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);

    builder.setDefaultDialogBorder();
    
    builder.append("Name",        name);
    builder.append("Description", description);
    builder.appendSeparator("Scripts");
    // Spans all three columns, so the editor lies below the separator at full width.
    builder.append(multiEditor, 3);
    Container contentPane = builder.getPanel();
    dialog.setContentPane(contentPane);
  }
  
  private static void initFormLayout(JDialog dialog) {
    // Rows 1 and 3 hold the fields, rows 2 and 4 are gaps, and row 5 grows, so the editor takes
    // the cells from 1,5 across three columns.
    FormLayout layout = new FormLayout(
                              "right:pref, 4dlu, fill:pref:grow", 
                              "pref, 4dlu, pref, 10dlu, fill:pref:grow"); 
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);

    builder.setDefaultDialogBorder();
    
    CellConstraints cc = new CellConstraints();
    CellConstraints lc = new CellConstraints();
    builder.add(new JLabel     ("Name"),         lc.xy (1, 1),
                name,                            cc.xy (3, 1));
    builder.add(new JLabel     ("Description"),  lc.xy (1, 3),
                description,                     cc.xy (3, 3));
    builder.add(multiEditor,      cc.xyw(1, 5, 3));
    dialog.setContentPane(builder.getContainer());
  }
  
  private static void initTableLayout(JDialog dialog) {
    // Columns 0 and 3 are 4-pixel borders, so labels go in column 1 and fields in the filling
    // column 2.
    double[] cols = {4, TableLayout.PREFERRED, TableLayout.FILL, 4};
    // Rows 0 and 4 are borders; rows 1 and 2 hold the fields and row 3 fills the rest with the
    // editor.
    double[] rows = {4, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 4};
    TableLayout layout = new TableLayout(cols, rows);
    layout.setHGap(4);
    layout.setVGap(4);
    Container contentPane = dialog.getContentPane();
    contentPane.setLayout(layout);
    contentPane.add(new JLabel ("Name"),         "1,1");
    contentPane.add(name,                        "2,1");
    contentPane.add(new JLabel ("Description"),  "1,2");
    contentPane.add(description,                 "2,2");
    // Spans columns 1 to 2 in row 3.
    contentPane.add(multiEditor,                 "1,3, 2,3");
  }
  
  public static void main(String[] args) 
  {
    scriptMap = new HashMap<String, DBMapperScript>();
    Font scriptFont = new Font("Courier", Font.PLAIN, 12);
    name = new JTextField(10);
    description = new JTextField(30);
    multiEditor = new MultiEditorPane(scriptMap, scriptFont);
    JDialog dialog = new JDialog();
    // Closing the dialog disposes it instead of only hiding it.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // Only initTableLayout is used; the layout must be set before documents are added and the
    // dialog is packed.
    initTableLayout(dialog);
    
    multiEditor.addDocument("file1", "CMD", "# file 1\n");
    multiEditor.addDocument("file2", "CMD", "# file 2\n# for test\n");

    // Sizes the dialog to the preferred sizes of its components after the documents are in place.
    dialog.pack();
    dialog.setVisible(true);

  }
}
