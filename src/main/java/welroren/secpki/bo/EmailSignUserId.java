/*
 * Maps a sender address to a signing user id record as a plain pair. The pair is the key, no id is
 * generated and isTracked returns false. validate is not overridden here.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class EmailSignUserId extends Entity {

	private static final long serialVersionUID = 100006L;
    private static final String[] attributeNames = {
    	"fromAddress",
    	"signUserIdId"
    };
    public String[] defAttributes() { return attributeNames ; }
    public String getKeyAttributes() { return "fromAddress,signUserIdId" ; }
	public boolean isTracked() { return false ; }
    public boolean hasGeneratedId() { return false ; }
	private String fromAddress;
	private Long signUserIdId;
	

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setSignUserIdId(Long signUserIdId) {
		this.signUserIdId = signUserIdId;
	}

	public Long getSignUserIdId() {
		return signUserIdId;
	}
	

}
