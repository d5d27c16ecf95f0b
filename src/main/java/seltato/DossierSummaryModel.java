package seltato;

import javax.swing.table.AbstractTableModel;

/**
 * DossierSummaryModel
 *
 */
class DossierSummaryModel extends AbstractTableModel {

	// Liste der Dossiers
	private DirectoryEntry[] dossiers;

	// Spaltentitel
	private String[] columnNames = {
		MessageCatalog.getText(10010007),
		MessageCatalog.getText(24100007),
		MessageCatalog.getText(24100006),
		MessageCatalog.getText(24010004),
		MessageCatalog.getText(24100005),
		MessageCatalog.getText(24040004)
	};

	// Obergrenze der erforderlichen Signaturen pro Dossier
	private int pageLimit;

	// Text für eine einzelne Signatur
	private String singularLabel;

	// Text für mehrere Signaturen
	private String pluralLabel;

	/**
	 * Erzeugt ein neues {@link DossierSummaryModel}.
	 *
	 * @param pageLimit
	 *            Obergrenze der erforderlichen Signaturen pro Dossier
	 * @param dossiers
	 *            Dossiers, für die Fortschrittsanzeigen aufgebaut werden sollen
	 * @param signatureLabelSingular
	 *            Text für eine einzelne Signatur
	 * @param columnName
	 *            Titel der vierten Spalte
	 * @param signatureLabelPlural
	 *            Text für mehrere Signaturen
	 */
	public DossierSummaryModel(int pageLimit, DirectoryEntry[] dossiers, String signatureLabelSingular, String columnName, String signatureLabelPlural) {
		super();
		this.pageLimit = pageLimit;
		this.dossiers = dossiers;
		this.singularLabel = signatureLabelSingular;
		this.pluralLabel = signatureLabelPlural;
		// columnNames is an instance field, so replacing entry 3 changes only this model.
		this.columnNames[3] = columnName;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public int getRowCount() {
		// Must not be called after clear(), which sets dossiers to null.
		return dossiers.length;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		DirectoryEntry f = dossiers[rowIndex];
		if (null == f) {
			return "error"; //$NON-NLS-1$
		}
		int pages = f.getPages().length;
		// Required signatures are capped at pageLimit; e.g. 12 pages with limit 5 give "3 von 5",
		// and a count of 1 uses the singular label.
		int nPages = Math.min(pages, this.pageLimit);
		switch (columnIndex) {
		case 0:
			return rowIndex + 1;
		case 1:
			return f.getDirectory().getName();
		case 2:
			return f.getDescription();
		case 3:
			// Unlike column 4, this column shows the uncapped page count.
			return f.getPages().length;
		case 4:
			return f.getSignatureCount()
					+ " von "
					+ nPages + " " + ((nPages == 1)
							? singularLabel
							: pluralLabel);
		default:
			// Column 5 (and any higher index) is true once the signature count reaches the capped
			// number; this matches isDone.
			return (f.getSignatureCount() >= nPages) ? true : false;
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
			return String.class;
		case 3:
			return Integer.class;
		case 4:
			return String.class;
		case 5:
			return Boolean.class;
		default:
			return null;
		}
	}

	public DirectoryEntry getDossier(int rowIndex) {
		return dossiers[rowIndex];
	}

	public boolean allDone() {
		for (int i = 0; i < dossiers.length; i++) {
			if (!(isDone(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean isDone(int i) {
		// Indices past the end count as done, so an empty list makes allDone return true.
		if (i < dossiers.length) {
			DirectoryEntry dir = dossiers[i];
			int s = dir.getSignatureCount();
			if (s < pageLimit) {
				return (s >= dir.getPages().length);
			}
			return true;
		}
		return true;
	}

	public void clear() {
		dossiers = null;
	}

}
