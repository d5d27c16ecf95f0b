/*
 * Swing table model that shows one card reader per row in eight columns and writes edits from the
 * first three columns back into the CardReader objects. Reader types are looked up by id in a map
 * that setReaderTypes fills, so the type column shows "<?>" until the matching type is loaded.
 * setReaders replaces the reader array as a whole and fires a full data change, while a single
 * edit fires only a cell update.
 */
package seltato;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.CardReaderType;

class CardReaderTableModel extends AbstractTableModel {
	/**
	 * Column order here must match the case numbers in getValueAt, setValueAt, isCellEditable and
	 * getColumnClass.
	 */
	private static final String[] columnNames = new String[] { //
	"Aktiv", "Typ", "Port", "Karte", "UserID", "PIN", "Bereit", "Aktiviert" };

	private CardReader[] readers = new CardReader[0];
	private HashMap<Long, CardReaderType> typesById = new HashMap<Long, CardReaderType>();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");

	public CardReaderTableModel() {

	}

	/**
	 * Types are added or overwritten by id and never removed, so repeated calls merge into the
	 * map.
	 */
	public void setReaderTypes(CardReaderType[] rt) {
		if (null != rt) {
			for (CardReaderType t : rt) {
				typesById.put(t.getSecPkiServerId(), t);
			}
		}

	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return readers.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		CardReader r = getReader(rowIndex);
		if (null == r) {
			return "error";
		}
		switch (columnIndex) {
		case 0:
			return r.getActive();

		case 1:
			final Long typeId = r.getCardReaderTypeId();
			CardReaderType t = typesById.get(typeId);

			if (null == t) {
				return "<?>";
			}

			// The type cell holds the type paired with the reader's PC/SC name, and setValueAt
			// accepts the same kind of value back.
			return new ReaderTypeChoice(t, r.getPcscReaderName());

		case 2:

			Integer port = r.getPort();
			if (port == null)
				return null;
			// A port of 0 shows as an empty cell, the same as having no port.
			if (port.intValue() == 0)
				return null;
			return port;

		case 3:
			return r.isCardInserted();

		case 4:
			return r.getOwnerUserId();

		case 5:
			return r.isPinVerified();

		case 6:
			return r.isEnabled();

		case 7:
			final Date date = r.getActivationDate();
			if (null == date) {
				return "";
			}
			return dateFormat.format(date);

		default:
			return "<>";
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		final CardReader r = getReader(rowIndex);

		if (null == r) {
			return;
		}

		switch (columnIndex) {
		case 0:
			r.setActive((Boolean) aValue);
			break;

		case 1:
			if (aValue instanceof ReaderTypeChoice) {
				ReaderTypeChoice rtm = (ReaderTypeChoice) aValue;
				r.setCardReaderTypeId(rtm.getReaderType().getSecPkiServerId());
				r.setPcscReaderName(rtm.getName());
			} else {
				// Any other value must be a String holding a typed reader name: a leading
				// "PC/SC:", as made by ReaderTypeChoice.toString, is cut off and the rest trimmed,
				// so "PC/SC: Reader A" becomes "Reader A", and the type id is set to 9.
				String name = (String) aValue;
				final String prefixPcsc = "PC/SC:";
				if (name.startsWith(prefixPcsc)) {
					name = name.substring(prefixPcsc.length());
				}
				name = name.trim();
				r.setCardReaderTypeId(9L);
				r.setPcscReaderName(name);
			}
			break;

		case 2:
			r.setPort((Integer) aValue);
			break;

		default:
			break;
		}
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		CardReader r = getReader(rowIndex);
		if (null == r) {
			return false;
		}

		if (columnIndex < 2) {
			return true;
		}

		if (columnIndex == 2) {
			// Port is editable only when the type id is not 9, the id setValueAt assigns to typed
			// PC/SC names; a null type id throws here.
			return r.getCardReaderTypeId().intValue() != 9;
		}
		return false;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return Boolean.class;

		case 1:
			return CardReaderType.class;

		case 2:
			return Integer.class;

		case 3:
			return Boolean.class;

		case 4:
			return Long.class;

		case 5:
			return Boolean.class;

		case 6:
			return Boolean.class;
			
		case 7:
			return String.class;

		}
		return null;
	}

	/**
	 * An out-of-range row throws ArrayIndexOutOfBoundsException instead of returning null, so the
	 * null checks in callers only catch null entries.
	 */
	public CardReader getReader(int row) {
		return readers[row];
	}

	public void setReaders(CardReader[] cr) {
		// The array is kept as passed, so later changes to its entries appear in the table.
		this.readers = cr;
		fireTableDataChanged();
	}
}
