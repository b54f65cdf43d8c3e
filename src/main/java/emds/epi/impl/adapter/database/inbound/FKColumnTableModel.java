/*
 * Table model for editing foreign-key assignments, with one row per FKAssignment and two columns
 * holding the parent and the detail ColumnDefinition. setFkColumnModel copies the given list into
 * a new list, but the FKAssignment objects themselves are shared, so edits made through
 * changeRowValue change the caller's objects. Adding and deleting rows act on the copy and fire
 * the matching row events.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;
import emds.util.BaseTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple table model for assigning foreign keys from parent to detail tables
 */
public class FKColumnTableModel extends BaseTableModel {

    List<FKAssignment> assignmentList = null;

    public FKColumnTableModel() {
        
        addColumnDefinition("Parent column", String.class);
        addColumnDefinition("Detail column", String.class);
    }

    public void setFkColumnModel(List<FKAssignment> assignmentList) {

        this.assignmentList = new ArrayList<FKAssignment>();
        this.assignmentList.addAll(assignmentList);
        this.fireCompleteChanged();

    }
    public List<FKAssignment> getAssignments() {
        return assignmentList;
    }
    
    public int getRowCount() {
        return assignmentList.size();
    }
    
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }


    public void changeRowValue(int rowIndex, int columnIndex, Object value) {
        
        // The value must be a ColumnDefinition; column 0 sets the parent and column 1 the detail,
        // and any other index changes nothing.
        ColumnDefinition col = (ColumnDefinition)value;
        
        FKAssignment assignment = assignmentList.get(rowIndex);
        if (columnIndex==0) {
            assignment.setParentColumn(col);
        }
        if (columnIndex==1) {
            assignment.setDetailColumn(col);
        }
    }

    /**
     * Returns null when no list is set or the row is past the end; any column other than 0 returns
     * the detail column.
     */
    public Object getValueAt(int row, int column) {
        if (assignmentList ==null || row >= assignmentList.size()) {
            return null;
        } 
        if (column == 0) {
            return assignmentList.get(row).getParentColumn();
        } else {
            return assignmentList.get(row).getDetailColumn();
        }
        
    }

    /**
     * Appends an empty assignment at the end and reports its index, e.g. row 3 for a list of 3.
     */
    public void addNewRow() {
        int rowIndex = assignmentList.size();
        assignmentList.add(rowIndex,new FKAssignment());
        this.fireRowCreated(rowIndex);
    }
    
    public void deleteRow(int index) {
        assignmentList.remove(index);
        this.fireRowDeleted(index);
        
    }


}
