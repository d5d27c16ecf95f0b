/*
 * Wraps a JTable around its default DefaultTableModel, with helpers to add columns and rows and to
 * clear rows, plus a renderer that makes chosen rows italic or bold. One editable flag decides
 * editability for every cell. Row styles live in the renderer keyed by row index and are not
 * attached to the row data, so removing rows leaves the styles at their old indices.
 */
package seltato;

import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class StyledTable extends JTable {

  protected boolean editable = true;
  protected StyleRenderer renderer = new StyleRenderer();
  protected DefaultTableModel model;

  public StyledTable() {
    super();
    // The no-argument JTable constructor creates a DefaultTableModel, which makes this cast hold.
    this.model = (DefaultTableModel)this.getModel();
    // Registered for both String and Object, so columns of either class use the style renderer.
    this.setDefaultRenderer(String.class, renderer);
    this.setDefaultRenderer(Object.class, renderer);
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public boolean isEditable() {
    return this.editable;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return isEditable();
  }

  public void addColumn(Object columnName) {
    this.model.addColumn(columnName);
  }

  public void addColumns(Object[] columnNames) {
    if (columnNames == null)
      return;
    for (Object columnName : columnNames)
      this.addColumn(columnName);
  }

  /**
   * Removes from the last row down, so each index still refers to an existing row; an empty table
   * does nothing.
   */
  public void clearRows() {
    for (int r = this.getRowCount()-1; r >= 0; r--) {
      this.removeRow(r);
    }
  }

  public void removeRow(int row) {
    this.model.removeRow(row);
  }

  /**
   * Null is ignored, and a length other than the column count throws, e.g. three columns and two
   * values.
   */
  public void addRow(Object[] rowValues) {
    if (rowValues == null)
      return;
    if (rowValues.length != this.getColumnCount()) {
      throw new ArrayIndexOutOfBoundsException("can't insert row items cause of array-length: "+rowValues.length+" != "+this.getColumnCount());
    }
    this.model.addRow(rowValues);
  }

  public void setRowStyle(int row, char[] style) {
    this.renderer.setRowStyle(row, style);
  }

  /**
   * On an empty table this stores the style under -1, which no rendered row uses.
   */
  public void setLastRowStyle(char[] style) {
    this.setRowStyle(this.getRowCount()-1, style);
  }

  /**
   * One instance is shared by all cells of String and Object columns.
   */
  public class StyleRenderer extends DefaultTableCellRenderer {
    private HashMap rowStyles = new HashMap();
    private HashMap cellStyles = new HashMap();
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
      // The super call resets the font to the table's font, so a bold row does not carry over into
      // the next cell painted by this shared component.
      final Component ret = super.getTableCellRendererComponent(table, value, selected, focused, row, column);
      final char[] rowStyle = (char[])this.rowStyles.get(row);
      if (rowStyle != null) {
        final Font f = ret.getFont();
        // Only the first char is read: i adds italic and b adds bold to the current style,
        // anything else changes nothing, and an empty array throws.
        if (rowStyle[0] == 'i') {
          ret.setFont(new Font(f.getName(), f.getStyle() | Font.ITALIC, f.getSize()));
        } else if (rowStyle[0] == 'b') {
          ret.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize()));
        }
      }
      return ret;
    }
    public void setRowStyle(int row, char[] style) {
      this.rowStyles.put(row, style);
    }
  }
}
