package seltato;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.ImportMedium;

/**
 * TableModel für die Anzeige importierter Medien.
 *
 */
class ImportMediumTableModel extends AbstractTableModel {

    /**
     * Column order must match the case numbers in getValueAt and getColumnClass, indices 0 to 7.
     */
    private final String[] columnNames = {"Medium",
                                          "Prüfbeginn",
                                          "Prüfende",
                                          "Inhalt OK",
                                          "Akten",
                                          "Akten OK",
                                          "Akten fehlerhaft",
                                          "Exportverz."};

    /**
     * Starts as an empty array, and setMediums never stores null, so getRowCount returns 0 before
     * any data arrives.
     */
    private ImportMedium[] mediums = new ImportMedium[0];
    
    /**
     * Setzt die anzuzeigenden Daten.
     * 
     * @param mediums Importierte Medien.
     */
    public void setMediums( final ImportMedium[] mediums ) {
        // Old rows are reported deleted using the old length, before the array is replaced. For an
        // empty array no event is fired, since the range 0..-1 would be invalid.
        if( this.mediums.length > 0 ) {
            fireTableRowsDeleted( 0, this.mediums.length - 1);
        }
        // Null is stored as an empty array so the row count stays 0.
        if( null == mediums ) {
            this.mediums= new ImportMedium[0];
        } else {
            this.mediums= mediums;
        }
        if( this.mediums.length > 0 ) {
            fireTableRowsInserted( 0, this.mediums.length - 1);
        }
        
    }

    /**
     * Liefert den Namen der Spalte
     * 
     * @param column Spaltennummer.
     * 
     * @return Name.
     */
    @Override
    public String getColumnName( final int column ) {
        return columnNames[column];
    }
    
    /**
     * Liefert die Anzahl der Zeilen.
     * 
     * @return Anzahl aktuell geladener Zeilen.
     */
    @Override
    public int getRowCount() {
        return mediums.length;
    }
    
    /**
     * Liefert die Anzahl der Spalten.
     * 
     * @return Anzahl.
     */
    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }
    
    /**
     * Liefert den Wert in einer bestimmten Zelle.
     * 
     * @param rowIndex Zeilennummer.
     * @param columnIndex Spaltennummer.
     * 
     * @return Wert.
     */
    @Override
    public Object getValueAt( final int rowIndex, final int columnIndex ) {
        final ImportMedium medium= mediums[rowIndex];
        
        if( null == mediums ) {
            return "error";
        }
        
        // The formatter is only built for the two date columns. It is created on each call with a
        // day.month.year hour:minute pattern on a 24-hour clock.
        SimpleDateFormat sdf= null;
        if( columnIndex == 1 || columnIndex == 2 ) {
            // Für die Spalten 'Prüfbeginn' und 'Prüfende'
            sdf= new SimpleDateFormat( "dd.MM.yyyy HH:mm",
                                       Locale.US );
        }
        
        switch( columnIndex ) {
        case 0:
            // Medium
            return medium.getImpMediumName();
        case 1:
            // Prüfbeginn
            Date d = medium.getVerifyStart();
            // A missing date shows an empty cell instead of reaching sdf.format.
            if( null == d ) {
                return "";
            }
            return sdf.format( d );
        case 2:
            // Prüfende.
            d = medium.getVerifyEnd();
            if( null == d ) {
                return "";
            }
            return sdf.format( d );
        case 3:
            // Inhalt OK
            return medium.getContentcheck();
        case 4:
            // Akten
            return medium.getVorgangCnt();
        case 5:
            // Akten OK
            return medium.getVorgangOkCnt();
        case 6:
            // Akten fehlerhaft
            return medium.getVorgangNotOkCnt();
        case 7:
            // Exportverzeichnis
            return medium.getExportDir();

        }
        // Column indices outside 0..7 yield an empty string.
        return "";
    }
  
    
    /**
     * Liefert die verwendete Klasse für die Darstellung der Spaltenwerte.
     * 
     * @param columnIndex Spaltennummer.
     * 
     * @return Klasse.
     */
    @Override
    public Class<?> getColumnClass( final int columnIndex ) {
        // JTable picks default renderers by class: Boolean shows a checkbox and Integer is
        // right-aligned. The date columns are already formatted text, so they report String.
        switch( columnIndex ) {
        case 0:
        case 1:
        case 2:
            return String.class;
        case 3:
            return Boolean.class;
        case 4:
        case 5:
        case 6:
            return Integer.class;
        case 7:
            return String.class;
        }
        return String.class;
    }
    
    /** 
     * Liefert das importierte Medium einer Zeile.
     * 
     * @param rowIndex Zeilennummer.
     * 
     * @return Medium.
     */
    public ImportMedium getMediumAt(final int rowIndex) {
        // The index is used directly on the array, so it must be a model row index in
        // 0..getRowCount()-1.
        return mediums[rowIndex];

    }
}
