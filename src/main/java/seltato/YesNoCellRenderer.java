package seltato;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Zellen-Renderer für die Dossier-Tabellen. Boolesche Werte werden als Text aus dem Meldungskatalog angezeigt, alle anderen Werte über ihre
 * Textdarstellung.
 */
class YesNoCellRenderer extends JLabel implements TableCellRenderer {

	public YesNoCellRenderer(boolean leftAligned, int fontSize) {
		super();
		// Opaque is required so the background colours set below are actually painted.
		setOpaque(true);
		Font f = new Font("Dialog", Font.PLAIN, fontSize);
		setHorizontalAlignment(leftAligned ? JLabel.LEFT : JLabel.CENTER);
		setFont(f);
	}

	/**
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A negative row index denotes a header cell, which gets the header colours.
		if (row < 0) {
			setBackground(table.getTableHeader().getBackground());
			setForeground(table.getTableHeader().getForeground());
		} else if (isSelected) {
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		} else {
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}
		// A single label renders every cell, so on a null value the text of the previously
		// rendered cell is cleared.
		if (null != value) {
			if (value instanceof Boolean) {
				boolean b = (Boolean) value;
				if (b) {
					setText(MessageCatalog.getText(91000011));
				} else {
					setText(MessageCatalog.getText(91000012));
				}
			} else {
				setText(value.toString());
			}
		} else {
			setText("");
		}
		return this;
	}

} // end: Cell-Renderer
