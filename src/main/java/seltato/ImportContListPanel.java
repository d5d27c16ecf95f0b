/*
 * Wizard page that lists the records found on one import medium. The owning ImportMediumContext
 * creates the page, sets itself as the wizard context and then calls init. init places a medium
 * label, a table inside a scroll pane, a status label and an arrow image at fixed pixel positions.
 * Each call to enterPage installs a fresh ImportContTableModel and starts a background thread.
 * That thread reads the selected medium from the context, asks the context for that medium's
 * records, fills the model and reports the count in the status label.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import welroren.secpki.bo.ImportCont;
import welroren.secpki.bo.ImportMedium;

public class ImportContListPanel extends WideLayoutPanel {


    /**
     * Replaced on every enterPage, so rows from an earlier visit are dropped before the load
     * thread refills the table.
     */
    private ImportContTableModel contTableModel;

    private JLabel mediumLabel = new JLabel();

    private JLabel statusLabel = new JLabel();

    private ImageLabel arrowIcon = new ImageLabel();

    private JScrollPane scrollPane = new JScrollPane();

    private JTable contTable = new JTable();
    
    
    /**
     * super.init runs first; initPageComponents reads getWizardContext(), which createContPage sets
     * before init.
     */
    @Override
    public void init() {
        super.init();
        
        initPageComponents();
    }
    
    
    private final void initPageComponents() {

        // With no layout manager, each child appears only where its own setBounds call puts it, so
        // every component added below needs explicit bounds.
        setLayout( null );
        setBackground( new Color( 241, 245, 245 ) );
        setSize( 630, 507 );
        mediumLabel.setToolTipText( "" );
        mediumLabel.setVerifyInputWhenFocusTarget( true );
        mediumLabel.setText( ".." );
        scrollPane.setBounds( new Rectangle( 15, 70, 595, 386 ) );
        add( mediumLabel );
        mediumLabel.setForeground( Color.black );
        mediumLabel.setFont( new Font( "Dialog", 1, 12 ) );
        mediumLabel.setBounds( 15, 30, 400, 24 );
        statusLabel.setText( "Es wurden noch keine Dokumente gesucht." );
        statusLabel.setForeground( Color.black );
        statusLabel.setFont( new Font( "Dialog", 0, 12 ) );
        statusLabel.setBounds( new Rectangle( 133, 462, 400, 24 ) );
        add( arrowIcon );
        arrowIcon.setBounds( 0, 36, 13, 11 );
        add( scrollPane, null );
        add( statusLabel );
        
        // The table goes into the viewport so that it scrolls inside the 595 by 386 pixel area set
        // on the scroll pane.
        scrollPane.getViewport().add( contTable, null );
        
        // The wizard context must already be set here; the processing context it supplies lets the
        // arrow label load its image resource.
        final ProcessingContext processingContext = getWizardContext().getEnvironment().getProcessingContext();
        
        arrowIcon.setProcessingContext( processingContext );
        arrowIcon.setImage( "gfx/pfeil.gif" );
    }
    
    
    
    
    @Override
    public void leavePage() {
        defaultLeave();
    }
    

    
    
    @Override
    public void enterPage() {

        // A new model per entry means the table is empty while the load thread runs.
        contTableModel= new ImportContTableModel();
        contTable.setModel( contTableModel );

        // Loading runs on its own thread, so enterPage returns before the remote search has
        // finished.
        ImportContLoadThread contLoadThread = new ImportContLoadThread();
        contLoadThread.start();
    }

    
    
    public ImportMediumContext getContext() {
        return (ImportMediumContext)super.getWizardContext();
    }

    

    /**
     * Performs one load: it shows a wait cursor, fetches the selected medium's records through the
     * context and restores the default cursor at the end.
     */
    class ImportContLoadThread extends Thread {
        
        @Override
        public void run() {

            ImportContListPanel.this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

            statusLabel.setText( "Es werden die Information über importierte Akten gelesen." );

            ImportMediumContext context = getContext();
            // The medium is the one the search page's validatePage stored in the context; its id
            // selects which records are loaded.
            ImportMedium medium = context.getSelectedMedium();
            mediumLabel.setText( "Import-Medium " + medium.getImpMediumName() );
            
            // Akten des Mediums laden:
            ImportCont[] conts= context.searchImportConts( medium.getId().intValue() );
            // searchImportConts returns null after a nonzero server status or an exception, and an
            // empty array when the server sent no list; on null the table keeps its empty model.
            if( null != conts ) {
                contTableModel.setConts( conts );
                String msg;
                // Exactly one record gets the singular text; zero records and two or more records
                // both use the counted plural text, for example "0" or "5".
                if( conts.length == 1 ) {
                    msg= "Es wurde eine Akte auf dem Import-Medium gefunden.";
                } else { 
                    msg= "Es wurden "+ conts.length + " Akten auf dem Import-Medium gefunden.";
                }
                
                statusLabel.setText( msg );
                
            } else {
                statusLabel.setText( "Es wurden keine Akten auf dem Import-Medium gefunden." );
            }
            

            ImportContListPanel.this.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        }
    };
}
