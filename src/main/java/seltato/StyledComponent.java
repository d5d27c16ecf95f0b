package seltato;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import welroren.common.GeneralOptions;

/**
 * A table of objects, one row each, whose columns are the readable properties of the class of
 * the rows. Rows may be checkable, so the user marks the ones to work on.
 */
public class StyledComponent extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTable table = new JTable();

    private final JScrollPane scrollPane = new JScrollPane(table);

    private final RowModel model = new RowModel();

    /** The window that owns the dialogs of the table. */
    private Frame owner;

    /**
     * @param name the name of the table
     */
    public StyledComponent(String name) {
        super(new BorderLayout());
        setName(name);
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(scrollPane, BorderLayout.CENTER);
    }

    public void setBorderColor(Color color) {
        scrollPane.setBorder(BorderFactory.createLineBorder(color));
    }

    public void setForegroundColor(Color color) {
        table.setForeground(color);
    }

    /**
     * @param color the colour of the column headers and of the selected row
     */
    public void setAccentColor(Color color) {
        table.getTableHeader().setBackground(color);
        table.setSelectionBackground(color);
    }

    /**
     * Sets up the columns for the rows of the given class, without rows.
     *
     * @param options  the settings; their language and region format the dates
     * @param rowClass the class of the rows
     * @param owner    the window that owns the dialogs of the table
     * @throws StatusException if the properties of the class cannot be read
     */
    public void initTable(GeneralOptions options, Class<?> rowClass, Frame owner) throws StatusException {
        initTable(options, rowClass, owner, false);
    }

    /**
     * @param sortable true to let the user sort the rows by a click on a column header
     * @see #initTable(GeneralOptions, Class, Frame)
     */
    public void initTable(GeneralOptions options, Class<?> rowClass, Frame owner, boolean sortable) throws StatusException {
        this.owner = owner;
        List<PropertyDescriptor> columns = new ArrayList<PropertyDescriptor>();
        try {
            // Stopping at Object.class leaves out getClass, so it gets no column.
            BeanInfo info = Introspector.getBeanInfo(rowClass, Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                // Write-only properties have nothing to show and get no column; columns keep the
                // order the introspector returns.
                if (null != pd.getReadMethod()) {
                    columns.add(pd);
                }
            }
        } catch (IntrospectionException e) {
            throw new StatusException("Cannot read the properties of " + rowClass.getName() + ": " + e.getMessage());
        }
        // Without options the default locale of the JVM formats the dates.
        Locale locale = null == options ? Locale.getDefault() : new Locale(options.getLanguage(), options.getRegion());
        model.setColumns(columns, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale));
        // With sorting on, view and model row indexes differ, so every index from the table is
        // converted before it is used on rows.
        table.setAutoCreateRowSorter(sortable);
    }

    /**
     * @return the window that owns the dialogs of the table
     */
    public Frame getOwner() {
        return owner;
    }

    /**
     * @param editable true to let the user change the values of the properties that can be set
     */
    public void setEditable(boolean editable) {
        // No event is fired; isCellEditable reads the flag at each edit, so the change counts from
        // the next edit.
        model.editable = editable;
    }

    /**
     * @param checkable true to show a first column in which the user marks rows
     */
    public void setCheckable(boolean checkable) {
        model.checkable = checkable;
        // A structure event is needed because adding or removing the check column shifts every
        // column index by one.
        model.fireTableStructureChanged();
    }

    public void clearRows() {
        model.rows.clear();
        // rows and checked stay the same length, index for index; every change to one list changes
        // the other.
        model.checked.clear();
        model.fireTableDataChanged();
    }

    /**
     * Shows the given objects in place of the rows shown; null shows none.
     */
    public void setRows(List<?> rows) {
        model.rows.clear();
        model.checked.clear();
        if (null != rows) {
            for (Object row : rows) {
                model.rows.add(row);
                model.checked.add(Boolean.FALSE);
            }
        }
        model.fireTableDataChanged();
    }

    public void addRow(Object row) {
        model.rows.add(row);
        model.checked.add(Boolean.FALSE);
        // The new row is last in the model, so both indexes are size - 1; e.g. a third row gives
        // 2, 2.
        model.fireTableRowsInserted(model.rows.size() - 1, model.rows.size() - 1);
    }

    /**
     * @return all rows, in the order they were given
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getAllRows() {
        // A copy, so changing the returned list leaves the table unchanged; the cast is unchecked
        // and a wrong T fails only when an element is read.
        return new ArrayList<T>((List<T>) model.rows);
    }

    /**
     * @return the marked rows of a checkable table, else the selected row
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectedRows() {
        List<T> selected = new ArrayList<T>();
        // In a checkable table only the marks count; the selected row is ignored.
        if (model.checkable) {
            for (int i = 0; i < model.rows.size(); i++) {
                if (Boolean.TRUE.equals(model.checked.get(i))) {
                    selected.add((T) model.rows.get(i));
                }
            }
        } else if (null != getSelectedElement()) {
            selected.add((T) getSelectedElement());
        }
        return selected;
    }

    /**
     * @return the row selected in the table, null if none is
     */
    public Object getSelectedElement() {
        int viewRow = table.getSelectedRow();
        // The view index is converted because a sorted table shows the rows in another order than
        // rows holds them.
        return viewRow < 0 ? null : model.rows.get(table.convertRowIndexToModel(viewRow));
    }

    /**
     * Marks all rows of a checkable table, else selects all rows.
     */
    public void selectAll() {
        if (model.checkable) {
            for (int i = 0; i < model.checked.size(); i++) {
                model.checked.set(i, Boolean.TRUE);
            }
            model.fireTableDataChanged();
        } else {
            table.selectAll();
        }
    }

    /**
     * Scrolls the table so the row of the given index is shown.
     */
    public void scrollToRow(int row) {
        // Indexes out of range, including -1, are ignored; row is a model index and is converted
        // to the view.
        if (0 <= row && row < model.rows.size()) {
            Rectangle cell = table.getCellRect(table.convertRowIndexToView(row), 0, true);
            table.scrollRectToVisible(cell);
        }
    }

    /**
     * The rows and their values, read through the properties of the class of the rows.
     */
    private static class RowModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private final List<Object> rows = new ArrayList<Object>();

        private final List<Boolean> checked = new ArrayList<Boolean>();

        private List<PropertyDescriptor> columns = new ArrayList<PropertyDescriptor>();

        private DateFormat dateFormat;

        private boolean editable;

        private boolean checkable;

        void setColumns(List<PropertyDescriptor> columns, DateFormat dateFormat) {
            this.columns = columns;
            this.dateFormat = dateFormat;
            fireTableStructureChanged();
        }

        /**
         * When shown, the check column is column 0 and shifts the properties by one; e.g. with
         * checkable on, column 3 shows property 2.
         */
        private int offset() {
            return checkable ? 1 : 0;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.size() + offset();
        }

        @Override
        public String getColumnName(int column) {
            return column < offset() ? "" : columns.get(column - offset()).getDisplayName();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            if (column < offset()) {
                return Boolean.class;
            }
            Class<?> type = columns.get(column - offset()).getPropertyType();
            // Only boolean properties report Boolean, so the table draws check boxes for them;
            // every other type is Object.
            return Boolean.class == type || boolean.class == type ? Boolean.class : Object.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The check column can always be changed, even when editable is false.
            return column < offset() || (editable && null != columns.get(column - offset()).getWriteMethod());
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (column < offset()) {
                return checked.get(row);
            }
            try {
                Object value = columns.get(column - offset()).getReadMethod().invoke(rows.get(row));
                // Dates are shown as text in the format of the table; toPropertyType parses such
                // text back on an edit.
                return value instanceof Date && null != dateFormat ? dateFormat.format((Date) value) : value;
            } catch (ReflectiveOperationException e) {
                // A failing getter logs and shows an empty cell rather than breaking the painting
                // of the table.
                Logger.logException(e);
                return null;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column < offset()) {
                checked.set(row, Boolean.TRUE.equals(value));
            } else {
                try {
                    PropertyDescriptor pd = columns.get(column - offset());
                    pd.getWriteMethod().invoke(rows.get(row), toPropertyType(value, pd.getPropertyType()));
                } catch (ReflectiveOperationException | IllegalArgumentException | ParseException e) {
                    // A bad value or failing setter is logged and the old value stays; the update
                    // event below still fires, so the cell redraws.
                    Logger.logException(e);
                }
            }
            fireTableCellUpdated(row, column);
        }

        private Object toPropertyType(Object value, Class<?> type) throws ParseException {
            // Values that are not text pass unchanged, such as the Boolean from a check box.
            if (!(value instanceof String) || String.class == type) {
                return value;
            }
            if (Date.class == type && null != dateFormat) {
                return dateFormat.parse((String) value);
            }
            // Without an editor the text is passed on; if the setter wants another type, invoke
            // throws IllegalArgumentException, which setValueAt logs.
            PropertyEditor editor = PropertyEditorManager.findEditor(type);
            if (null == editor) {
                return value;
            }
            // setAsText may throw IllegalArgumentException for text the type cannot take, e.g.
            // "abc" for an int; setValueAt catches it.
            editor.setAsText((String) value);
            return editor.getValue();
        }
    }
}
