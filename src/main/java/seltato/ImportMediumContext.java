/*
 * Wizard context for browsing import media. It builds the three pages by id, runs the two server
 * searches and keeps the state the pages share. The search page stores the chosen dates and ids,
 * calls searchImportMediums and later stores the medium the user selected. The record page then
 * reads that medium and calls searchImportConts with its id. Both searches send a request through
 * the admin context's port. When the server answers with a nonzero status or the call throws, they
 * show the status through that context.
 */
package seltato;

import java.util.Date;
import java.util.List;

import welroren.secpki.bo.ImportCont;
import welroren.secpki.bo.ImportMedium;
import welroren.secpki.bo.ReqGetImportContList;
import welroren.secpki.bo.ReqGetImportMediumList;

/**
 * Managed die Daten, die für die Suche nach Importierten Medien notwendig sind.
 * 
 *
 */
public class ImportMediumContext extends WizardContext {

    /**
     * Set by the search page when it validates, and read by the record page to choose which
     * records to load.
     */
    private ImportMedium selectedMedium;
    private Integer idFrom;
    private Integer idTo;
    private Date dateFrom;
    private Date dateTo;
    
    /**
     * Holds the last successful medium search, which stays across page changes so the search page
     * can show the earlier results when it is entered again.
     */
    private ImportMedium[] searchResults;


    @Override
    public WizardPage createPage( final String id ) {
        WizardPage page= null;
        // A null id has to be caught here because a switch on a null String throws
        // NullPointerException; ids that match no case fall through the switch and also return
        // null.
        if( null == id ) {
            return page;
        }
        
        switch( id ) {
        case "AdminMainMenu":
            page= (WizardPage)createMainMenu();
            break;
        case "SearchImportMedium":
            page = createSearchPage( id );
            // Module and page names are set on the page after the factory method has built it.
            page.setModuleName( "sigimport" );
            page.setPageName( "SearchImportMedium" );
            break;
        case "ViewImportMedium":
            page = createContPage( id );
            page.setModuleName( "sigimport" );
            page.setPageName( "ViewImportMedium" );
            break;
        }
        
        return page;
    }  
    
    
    
    /**
     * The parent context must be an AdminContext, or the cast throws; this context is passed along
     * to the main menu factory.
     */
    protected MainMenuPage createMainMenu() {
        AdminContext context=
            (AdminContext)getContext();
        
        return (MainMenuPage)context.createMainMenuPage( this ); 
    }


    /**
     * The order matters: the wizard context is set before init because the page's init reads it to
     * find the processing context. The navigation ids set here must match the cases in createPage.
     */
    public WizardPage createSearchPage( final String contextName ) {
        final ImportMediumSearchPanel page= new ImportMediumSearchPanel();
        page.setWizardContext( this );
        page.init();
        page.setPageTitle( "Importmedium Hauptmenü" );
        page.setMenuPage( "AdminMainMenu" );
        page.setNextPage( "ViewImportMedium" );
        page.setPreviousPage( null );
        
        return page;
    }
    
    
    /**
     * Built the same way as the search page; the previous page is the search page, and with no
     * next page this is the last step.
     */
    public WizardPage createContPage( final String contextName ) {
        final ImportContListPanel page= new ImportContListPanel();
        page.setWizardContext( this );
        page.init();
        page.setPageTitle( "Akte anzeigen" );
        page.setMenuPage( "AdminMainMenu" );
        page.setNextPage( null );
        page.setPreviousPage( "SearchImportMedium" );
        
        return page;
    }
    
    
    public ImportMedium[] searchImportMediums( final Date dateFrom,
                                               final Date dateTo,
                                               final Integer idFrom,
                                               final Integer idTo ) {
        try {
            // Dates and ids go into the request unchanged, so null bounds are sent as null.
            final ReqGetImportMediumList message= new ReqGetImportMediumList();
            
            message.setDateFrom( dateFrom );
            message.setDateTo( dateTo );
            message.setIdFrom( idFrom );
            message.setIdTo( idTo );
            
            // The port comes from the enclosing AdminContext; a status code of 0 counts as
            // success.
            final ImportMediumListResponse response=
                ((AdminContext)getContext()).getPort().getImportMediumList( (ReqGetImportMediumList)(Object)message );
            
            // On a nonzero status or an exception searchResults is left as it was, so the method
            // returns what the last successful search stored, or null if no search has succeeded
            // yet.
            if( 0 != response.getStatusCode() ) {
                ((AdminContext)getContext()).showStatus( response.getStatusCode(),
                                                   response.getStatusMsg(),
                                                   true );
            } else {
                final List<ImportMedium> imediums= response.getImportMediums();
                if( null != imediums ) {
                    // A missing list is stored as an empty array, so callers see zero results
                    // rather than null.
                    searchResults= imediums.toArray( new ImportMedium[0] );
                } else {
                    searchResults= new ImportMedium[0];
                }
            }
        } catch( Exception e ) {
            ((AdminContext)getContext()).showStatus( -1, e.getMessage(), true );
            Logger.logException( e );
        }

        return searchResults;
    }
    
    
    /**
     * Unlike searchImportMediums, nothing is cached: the result goes straight to the caller, where
     * null means failure and an empty array means no records.
     */
    public ImportCont[] searchImportConts( final int mediumID ) {
        try {
            final ReqGetImportContList message= new ReqGetImportContList();
            
            message.setImportMediumId( mediumID );
            
            final ImportContListResponse response=
                ((AdminContext)getContext()).getPort().getImportContList( (ReqGetImportContList)(Object)message );
            
            if( 0 != response.getStatusCode() ) {
                ((AdminContext)getContext()).showStatus( response.getStatusCode(),
                                       response.getStatusMsg(),
                                       true );
                return null;
            }
            
            final List<ImportCont> conts= response.getImportConts();
            if( null == conts ) {
                // Keine Liste geliefert: leeres Array
                return new ImportCont[0]; 
            }
            
            return conts.toArray( new ImportCont[0] );

        } catch( Exception e ) {
            ((AdminContext)getContext()).showStatus( -1, e.getMessage(), true );
            Logger.logException( e );
        }

        // Reached only after an exception, which has already been shown and logged.
        return null;
    }

    
    
    public Date getDateFrom() {
        return dateFrom;
    }
    
    public void setDateFrom( final Date dateFrom ) {
        this.dateFrom= dateFrom;
    }
    
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo( final Date dateTo ) {
        this.dateTo= dateTo;
    }
    
    public void setIdTo( final Integer idTo ) {
        this.idTo= idTo;
    }
    
    public void setIdFrom( final Integer idFrom ) {
        this.idFrom= idFrom;
    }


    public void setSelectedMedium( final ImportMedium selectedMedium ) {
        this.selectedMedium= selectedMedium;
    }
    
    public ImportMedium getSelectedMedium() {
        return selectedMedium;
    }
    
    
    public ImportMedium[] getSearchResults() {
        return searchResults;
    }
}
