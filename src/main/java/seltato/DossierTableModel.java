/*
 * Presents an array of SignedDocument objects as a three-column Swing table: running number from
 * 1, description and selection flag. Rows are read straight from the array given to the
 * constructor. clear() drops the array, after which getRowCount reports zero rows.
 * pickUnsignedIndex picks a random entry that is not yet selected.
 */
package seltato;

import java.util.LinkedList;
import java.util.Random;

import javax.swing.table.AbstractTableModel;

/**
 * DossierTableModel
 */
class DossierTableModel extends AbstractTableModel {

	private SignedDocument[] dossiers;

	private AuthDialog fileNames;

	public DossierTableModel(SignedDocument[] dossiers, AuthDialog fileNames) {
		this.dossiers = dossiers;
		this.fileNames = fileNames;
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Nr."; //$NON-NLS-1$
		case 1:
			return "Name"; //$NON-NLS-1$
		case 2:
			return MessageCatalog.getMessageText(24020022);
		default:
			return "-"; //$NON-NLS-1$
		}
	}

	@Override
	public int getRowCount() {
		return (null != dossiers) ? dossiers.length : 0;
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		SignedDocument d = dossiers[rowIndex];
		if (null == d) {
			return "error"; //$NON-NLS-1$
		}
		switch (columnIndex) {
		case 0:
			return rowIndex + 1;
		case 1:
			return d.getDescription();
		case 2:
			return d.isSelected();
		default:
			return "Error"; //$NON-NLS-1$
		}
	}

	/**
	 *
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return Integer.class;
		case 1:
			return String.class;
		case 2:
			return Boolean.class;
		default:
			return null;
		}
	}

	/**
	 * Liefert einen zufälligen Index eines nicht ausgewählten Eintrags, sonst -1.
	 */
	public int pickUnsignedIndex() {
		// Random draw without replacement: each pass picks one of the i remaining candidate
		// indices, returns it if unselected, otherwise removes it, so every index is tested at
		// most once and -1 means all are selected; e.g. with three entries where 0 and 2 are
		// selected, the loop returns 1 as soon as 1 is drawn.
		LinkedList<Integer> l = new LinkedList<Integer>();
		for (int i = 0; i < dossiers.length; i++) {
			l.add(Integer.valueOf(i));
		}
		Random r = new Random();
		for (int i = dossiers.length; i > 0; i--) {
			int j = r.nextInt(i);
			int n = l.get(j);
			if (!dossiers[n].isSelected()) {
				return n;
			}
			l.remove(j);
		}
		return -1;
	}

	public void clear() {
		dossiers = null;
	}

}
