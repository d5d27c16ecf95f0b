/*
 * Static sample data for tests: a four-column header row with two person rows, and a two-column
 * header with one value row. Each value array lines up index by index with its header array.
 */
package seltato;

public class TestDataValues {


    private static final String[] columnHeaders= {
        "Vorname",
        "Nachname",
        "Firma",
        "E-Mail"
    }; 
    
    private static final String[] firstPersonValues= { 
        "Hans",
        "Mustermann",
        "Testfirma",
        "hans.mustermann@testfirma.de"
    }; 

    private static final String[] secondPersonValues= { 
        "Max",
        "Mustermann",
        "Testfirma GmbH",
        "hans.mustermann@testfirma.com"
    }; 
    
    private static final String[] shortHeaders= {
        "Firma",
        "E-Mail"
    };
    
    private static final String[] shortValues= {
        "Testfirma",
        "hans.mustermann@testfirma.de"
    };
    
}
