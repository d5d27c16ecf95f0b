/*
 * Wizard page where the user sets a date range, searches the server for import media and selects
 * one of them. init places labels, date fields, hidden id fields, a search button and a
 * single-selection result table at fixed positions. enterPage takes the dates and earlier results
 * from the shared ImportMediumContext, or fills in default dates when none are stored. The search
 * button starts a SearchThread that reads the fields, stores them in the context, runs the search
 * and fills the table. validatePage hands the selected medium to the context before the wizard
 * moves on to the record page.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.secpki.bo.ImportMedium;

/**
 * Suchseite für importierte Medien. Mit "Suchen" werden die importierten Medien
 * im gewählten Zeitraum gesucht.
 * 
 *
 */
public class ImportMediumSearchPanel extends WideLayoutPanel {


    /**
     * Recreated on each enterPage; its getMediumAt maps the selected table row back to a medium.
     */
    private ImportMediumTableModel tableModel;

    private JTextField idFromField = new JTextField();

    private JLabel searchLabel = new JLabel();

    private JLabel statusLabel = new JLabel();

    private JLabel idFromLabel = new JLabel();

    private ImageLabel arrowIcon = new ImageLabel();

    private JLabel dateFromLabel = new JLabel();

    private JLabel dateToLabel = new JLabel();

    private ImageButton searchButton = new ImageButton();

    private JLabel idToLabel = new JLabel();

    private JTextField idToField = new JTextField();

    private JScrollPane scrollPane = new JScrollPane();

    private JTable resultTable = new JTable();

    private DateInputField dateToField = new DateInputField();

    private DateInputField dateFromField = new DateInputField();
    
    
    /**
     * super.init runs first; initPageComponents reads getWizardContext(), which createSearchPage sets
     * before init.
     */
    @Override
    public void init() {
        super.init();
        initPageComponents();
    }
    
    
    private final void initPageComponents() {

        // With no layout manager, each component is positioned only by the setBounds calls that
        // follow.
        setLayout( null );
        setBackground( new Color( 241, 245, 245 ) );
        setSize( 630, 507 );
        searchLabel.setToolTipText( "" );
        searchLabel.setVerifyInputWhenFocusTarget( true );
        idFromField.setFont( new Font( "Dialog", 1, 12 ) );
        idFromField.setBounds( new Rectangle( 110, 86, 120, 21 ) );
        searchLabel.setText( "Importierte Medien suchen:" );
        idToLabel.setBounds( new Rectangle( 256, 84, 40, 24 ) );
        idToLabel.setFont( new Font( "Dialog", 0, 12 ) );
        idToLabel.setForeground( Color.black );
        idToLabel.setBackground( Color.black );
        idToLabel.setText( "bis:" );
        idToField.setBounds( new Rectangle( 294, 84, 120, 21 ) );
        idToField.setFont( new Font( "Dialog", 1, 12 ) );
        dateFromField.setAutoscrolls( false );
        scrollPane.setBounds( new Rectangle( 15, 84, 595, 365 ) );
        add( searchLabel );
        searchLabel.setForeground( Color.black );
        searchLabel.setFont( new Font( "Dialog", 1, 12 ) );
        searchLabel.setBounds( 15, 30, 400, 24 );
        statusLabel.setText( ".." );
        statusLabel.setForeground( Color.black );
        statusLabel.setFont( new Font( "Dialog", 0, 12 ) );
        statusLabel.setBounds( new Rectangle( 15, 463, 400, 24 ) );
        idFromLabel.setText( "Medien-ID von:" );
        idFromLabel.setBackground( Color.black );
        idFromLabel.setForeground( Color.black );
        idFromLabel.setFont( new Font( "Dialog", 0, 12 ) );
        idFromLabel.setBounds( new Rectangle( 15, 84, 95, 21 ) );
        add( arrowIcon );
        arrowIcon.setBounds( 0, 36, 13, 11 );
        dateFromLabel.setText( "Datum von:" );
        dateFromLabel.setBackground( Color.black );
        dateFromLabel.setForeground( Color.black );
        dateFromLabel.setFont( new Font( "Dialog", 0, 12 ) );
        dateFromLabel.setBounds( new Rectangle( 15, 57, 80, 21 ) );
        dateToLabel.setText( "bis:" );
        dateToLabel.setBackground( Color.black );
        dateToLabel.setForeground( Color.black );
        dateToLabel.setFont( new Font( "Dialog", 0, 12 ) );
        dateToLabel.setBounds( new Rectangle( 256, 57, 40, 24 ) );
        searchButton.setText( "Suchen" );
        // SearchButtonListener never reads this action command; it decides by the event source
        // instead.
        searchButton.setActionCommand( "Neuer Algorithmus" );
        searchButton.setContentAreaFilled( true );
        searchButton.setOpaque( true );
        searchButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        searchButton.setBackground( Color.lightGray );
        searchButton.setBounds( new Rectangle( 552, 57, 57, 18 ) );
        dateFromField.setBounds( new Rectangle( 110, 57, 120, 21 ) );
        add( dateFromLabel );
        add( dateToField );
        
        add( dateToLabel );
        add( dateFromField );
        add( idFromLabel );
        add( idFromField );
        add( idToLabel );
        add( idToField );
        add( searchButton );
        add( scrollPane );
        add( statusLabel );
        
        scrollPane.getViewport().add( resultTable );
        dateToField.setBounds( new Rectangle( 294, 57, 120, 21 ) );

        // Single selection lets validatePage rely on one selected row.
        this.resultTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // One listener instance watches the selection for the whole life of the page.
        resultTable.getSelectionModel().addListSelectionListener( new SelectionChangeListener() );
        
        // The id range fields are added but hidden; because they start empty, SearchThread passes
        // null for both id bounds.
        idFromLabel.setVisible( false );
        idToLabel.setVisible( false );
        idToField.setVisible( false );
        idFromField.setVisible( false );
        
        // This needs the wizard context, which createSearchPage sets before calling init.
        final ProcessingContext processingContext = getWizardContext().getEnvironment().getProcessingContext();

        // Bilder für den Suchen-Button
        searchButton.setProcessingContext( processingContext );
        searchButton.setImage( "gfx/b_suchen_off.gif" );
        searchButton.setRolloverImage( "gfx/b_suchen_on.gif" );
        
        arrowIcon.setProcessingContext( processingContext );
        arrowIcon.setImage( "gfx/pfeil.gif" );


        final SearchButtonListener searchAction = new SearchButtonListener();
        // Button clicks reach onSearchClicked through this listener.
        searchButton.addActionListener( searchAction );

    }
    
    
    
    
    @Override
    public void leavePage() {
        defaultLeave();
    }
    
    

    @Override
    public void enterPage() {
        beforeEnter();
        
        Date dateFrom = getContext().getDateFrom();
        Date dateTo = getContext().getDateTo();
        
        // gc starts at the current time and is shifted in place, so the two adjustments below
        // build on each other.
        final GregorianCalendar gc = new GregorianCalendar();
        gc.setTime( new Date() );

        Date defaultDate;
        if( null != dateFrom ) {
            defaultDate= dateFrom;
            dateFromField.setDate( defaultDate );
        } else {
            // Datum von vor 1 Tag als voreingestellter Wert:
            gc.add( Calendar.DAY_OF_MONTH, -1 );
            defaultDate= gc.getTime();
            dateFromField.setDate( defaultDate );
        }

        if( null != dateTo ) {
            defaultDate= dateTo;
            dateToField.setDate( defaultDate );
        } else {
            // Bis Datum heute + 1 Tag als voreingestellter Wert:
            gc.add( Calendar.DAY_OF_MONTH, 2 );
            // The +2 is applied to gc's current value. When dateFrom was defaulted, gc already
            // sits one day back, so from day N dateFrom becomes N-1 and dateTo N+1. When dateFrom
            // came from the context, gc was not moved and dateTo becomes N+2.
            defaultDate= gc.getTime();
            dateToField.setDate( defaultDate );
        }
        
        // A fresh model, filled from the context's stored results so that earlier results are
        // shown again after the user leaves and returns to the page.
        tableModel = new ImportMediumTableModel();
        resultTable.setModel( tableModel );
        String message;
        ImportMedium[] mediums = getContext().getSearchResults();
        tableModel.setMediums( mediums );
        // null means no search has stored results yet; an empty array from a finished search shows
        // a count of 0.
        if( null != mediums ) {
            message= "Es wurden "+ mediums.length + " importierte Medien in der Datenbank gefunden.";
        } else {
            message= "Es wurden noch keine Dokumente gesucht.";
        }
        statusLabel.setText( message );
    }
    
    
    
    @Override
    public boolean validatePage() {
        
        // With no row selected, a message dialog is shown and false is returned, which rejects
        // leaving the page.
        if( resultTable.getSelectedRowCount() < 1 ) {
            final MessageDialog dlg = new MessageDialog( (Frame)this.getOwnerWindow() , "Bitte wählen Sie per Mausklick ein importiertes Medium aus." );
            dlg.setVisible( true );
            return false;
        }
        
        // The view row index is used directly as the model index; no row sorter is installed on
        // this table.
        final ImportMedium selectedMedium= tableModel.getMediumAt( resultTable.getSelectedRow() );
        getContext().setSelectedMedium( selectedMedium );
        
        return true;
    }

    
    public ImportMediumContext getContext() {
        return (ImportMediumContext)super.getWizardContext();
    }
    
    
    /**
     * Performs one search off the caller's thread, with the button disabled and a wait cursor
     * shown while it runs.
     */
    class SearchThread extends Thread {
        
        @Override
        public void run() {

            ImportMediumSearchPanel.this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            searchButton.setEnabled( false );

            statusLabel.setText( "Es werden die Information über importierte Medien gelesen." );

            Integer from = null;
            String s= idFromField.getText();
            // Blank or whitespace-only text leaves the bound null; non-blank text for which
            // parseInteger returns null ends the run without searching.
            if( null != s && !s.trim().isEmpty() ) {
                from= parseInteger( s, "'ImportMediumID von'", idFromField );
                if( null == from ) {
                    return;
                }
            }
            
            Integer to = null;
            s= idToField.getText();
            if( null != s && !s.trim().isEmpty() ) {
                to= parseInteger( s, "'ImportMediumID bis'", idToField );
                if( null == to ) {
                    return;
                }
            }
            
            
            Date dateFrom = null;
            Date dateTo = null;
            // If reading a date throws, the exception is logged and the search goes on with what
            // was read. dateTo is read first, so a failure on dateFrom still keeps dateTo.
            try {
                dateTo= dateToField.getDate();
                dateFrom= dateFromField.getDate();
            } catch( Exception e ) {
                Logger.logException( e );
            }

            ImportMediumContext context= getContext();
            
            // Context-Werte erneuern:
            context.setIdFrom( from );
            context.setIdTo( to );
            context.setDateFrom( dateFrom );
            context.setDateTo( dateTo );
            
            
            // Suche ausführen:
            ImportMedium[] mediums= context.searchImportMediums( dateFrom, dateTo, from, to );
            
            // mediums is null only while no search has ever succeeded.
            if( null != mediums ) {
                tableModel.setMediums( mediums );
                
                String msg;
                // Exactly one medium gets the singular text; 0 and two or more use the count.
                if( mediums.length == 1 ) {
                    msg= "Es wurde ein importiertes Medium in der Datenbank gefunden.";
                } else { 
                    msg= "Es wurden "+ mediums.length + " importierte Medien in der Datenbank gefunden.";
                }
                
                statusLabel.setText( msg );
            } else {
                statusLabel.setText( "Es wurden keine importierten Medien in der Datenbank gefunden." );
            }
            
            
            searchButton.setEnabled( true );
            ImportMediumSearchPanel.this.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        }
    };
    
    
    /**
     * Filters by event source, so only clicks on searchButton start a search.
     */
    class SearchButtonListener implements ActionListener {
        
        @Override
        public void actionPerformed( final ActionEvent e ) {
            if( e.getSource() == searchButton ) {
                onSearchClicked( e );
            }
        }
    };
    



    /**
     * On every change of the result table's selection it updates whether the next step is enabled;
     * validatePage still checks for a selected row separately.
     */
    class SelectionChangeListener implements ListSelectionListener {

        @Override
        public void valueChanged( final ListSelectionEvent e ) {
            
            final int selectedRows= resultTable.getSelectedRowCount();
            setNextEnabled( selectedRows >= 0 );
        }
    };

    
    /**
     * Each click creates and starts a new SearchThread and returns at once.
     */
    final void onSearchClicked( final ActionEvent e ) {
        
        final SearchThread worker = new SearchThread();
        
        worker.start();
    }
}
