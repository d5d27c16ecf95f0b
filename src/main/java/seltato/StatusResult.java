/*
 * Holds a status code, or, when built without one, a code-602 CodedException with catalog text
 * 94000101 that checkError rethrows while getCode stays 0.
 */
package seltato;

public class StatusResult {
	
	private int code;
	private CodedException error;
	
	public StatusResult(int code) {
		this.code = code;
	}
	
	public StatusResult() {
		error = new CodedException(602, MessageCatalog.getText(94000101));
	}
	
    protected void checkError() throws CodedException {
    	if(null != error) throw error;
    }

	public int getCode() {
		return code;
	}
}
