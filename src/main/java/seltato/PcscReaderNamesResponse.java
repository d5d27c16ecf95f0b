/*
 * A SecPKIResponse that adds PC/SC reader names to its status and message; both constructors leave
 * the names null until setReaderNames is called.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer with the names of the server's PC/SC card readers.
 */
public class PcscReaderNamesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    private String[] readerNames;

    public PcscReaderNamesResponse() {
    }

    public PcscReaderNamesResponse(int status, String message) {
        super(status, message);
    }

    public String[] getReaderNames() {
        return readerNames;
    }

    public void setReaderNames(String[] readerNames) {
        this.readerNames = readerNames;
    }
}
