package welroren.secpki.bo;

import seltato.Entity;

public class EmailSignUserId extends Entity {

	private static final long serialVersionUID = 100006L;
    private static final String[] attributeNames = {
    	"fromAddress",
    	"signUserIdId"
    };
    public String[] defAttributes() { return attributeNames ; }
    /**
     * The key is the pair fromAddress and signUserIdId, not a generated id.
     */
    public String getKeyAttributes() { return "fromAddress,signUserIdId" ; }
	public boolean isTracked() { return false ; }
    public boolean hasGeneratedId() { return false ; }
	private Long signUserIdId;
	

	public void setSignUserIdId(Long signUserIdId) {
		this.signUserIdId = signUserIdId;
	}

	public Long getSignUserIdId() {
		return signUserIdId;
	}
	

}
