/*
 * Table model that shows the containers of one imported medium, one row per ImportCont and one
 * column per entry of columnNames. setConts swaps the whole row array and notifies listeners, and
 * getValueAt and getColumnClass then read the current array by row and column index.
 */
package seltato;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.ImportCont;

/**
 * TableModel für die Anzeige der Akten eines importierten Mediums.
 *
 */
class ImportContTableModel extends AbstractTableModel {

    /**
     * Column order must match the case numbers in getValueAt and getColumnClass, indices 0 to 4.
     */
    private final String[] columnNames = {"Akte",
                                          "Prüfdatum",
                                          "Inhalt OK",
                                          "Dokumente",
                                          "Signaturen OK"};

    /**
     * Starts as an empty array, and setConts never stores null.
     */
    private ImportCont[] conts = new ImportCont[0];

    /**
     * Setzt die anzuzeigenden Akten.
     * 
     * @param conts Akten des Mediums.
     */
    public void setConts( final ImportCont[] conts ) {
        // Removal of the old rows is announced before the array is replaced and insertion of the
        // new rows after it, so an empty old or new array sends no event.
        if( this.conts.length > 0 ) {
            fireTableRowsDeleted( 0, this.conts.length - 1 );
        }
        if( null == conts ) {
            this.conts= new ImportCont[0];
        } else {
            // The caller's array is kept as it is, not copied.
            this.conts= conts;
        }
        if( this.conts.length > 0 ) {
            fireTableRowsInserted( 0, this.conts.length - 1 );
        }
    }

    @Override
    public String getColumnName( final int column ) {
        return columnNames[column];
    }

    @Override
    public int getRowCount() {
        return conts.length;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Object getValueAt( final int rowIndex, final int columnIndex ) {
        final ImportCont cont= conts[rowIndex];

        switch( columnIndex ) {
        case 0:
            // Akte
            return cont.getContentNumber();
        case 1:
            // Prüfdatum
            final Date d= cont.getVerifyDate();
            // A container without a check date shows an empty cell instead of a formatted date.
            if( null == d ) {
                return "";
            }
            return new SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.US ).format( d );
        case 2:
            // Inhalt OK
            return cont.getContentOk();
        case 3:
            // Dokumente
            return cont.getItemCnt();
        case 4:
            // Signaturen OK
            return cont.getItemSignOkCnt();
        }
        // Column indices beyond 4 fall through to an empty string rather than failing.
        return "";
    }

    @Override
    public Class<?> getColumnClass( final int columnIndex ) {
        switch( columnIndex ) {
        case 0:
            return Long.class;
        case 2:
            return Boolean.class;
        case 3:
        case 4:
            return Integer.class;
        }
        // Column 1, the check date, is text because getValueAt returns the formatted string or an
        // empty one.
        return String.class;
    }
}
