/*
 * A SecPKIResponse carrying a single string value, set through setValue and read through getValue;
 * it is null until set.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class StringResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;
    private String value;

    public StringResponse() { }
    
    public StringResponse(int code,
                          String message) {
       super(code,
             message);
    }
    
    public void setValue(String s) {
       value = s;
    }

    public String getValue() {
        return value;
    }
}
