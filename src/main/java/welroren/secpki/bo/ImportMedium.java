/*
 * Describes one import medium of an organization: its name, verification start and end, a content
 * check flag, counts of processes in total, ok and not ok, and an export directory. validate
 * requires orgId and the name. It limits both the name and the optional export directory to 255
 * characters. Only orgId has a setter here.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class ImportMedium extends Entity {

	private static final long serialVersionUID = 100009L;	
    private Long orgId;
    private String impMediumName;
    private Date verifyStart;
    private Boolean contentcheck;
    private Integer vorgangCnt;
    /**
     * No rule in this class ties the ok and not ok counts to the total.
     */
    private Integer vorgangOkCnt;
    private Integer vorgangNotOkCnt;
    private Date verifyEnd;
    private String exportDir;
    
    private static final String[] attributeNames = {
     	"OrgId",
    	"ImpMediumName",
    	"VerifyStart",
    	"Contentcheck",
    	"VorgangCnt",
    	"VorgangOKCnt",
    	"VorgangNotOKCnt",
    	"VerifyEnd",
    	"UserIdId",
    	"ExportDir",
    	"DerHashTree",
    	"HashesMoved"
    };
    public String[] defAttributes() { return attributeNames ; }

	@Override
	public void validate() throws LookupException {
		if ( getOrgId() == null )
		    throw new LookupException(this, "OrgId", BoErrorType.REQUIRED) ;
		String impMediumName =getImpMediumName();
		if ( impMediumName == null )
			throw new LookupException(this, "ImpMediumName", BoErrorType.REQUIRED) ;
		// A name of up to 255 characters passes; 256 gives TOO_LONG.
		if ( impMediumName.length() > 255 )
			throw new LookupException(this, "ImpMediumName", BoErrorType.TOO_LONG) ;
		String exportDir = getExportDir();
		// A null export directory is accepted; only one that is present is length-checked, against
		// the same 255 limit as the name.
		if ( exportDir != null && exportDir.length() > 255) {
			throw new LookupException(this, "ExportDir", BoErrorType.TOO_LONG) ;
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getImpMediumName() {
		return impMediumName;
	}

	public Date getVerifyStart() {
		return verifyStart;
	}

	public Boolean getContentcheck() {
		return contentcheck;
	}

	public Integer getVorgangCnt() {
		return vorgangCnt;
	}

	public Integer getVorgangOkCnt() {
		return vorgangOkCnt;
	}

	public Integer getVorgangNotOkCnt() {
		return vorgangNotOkCnt;
	}

	public Date getVerifyEnd() {
		return verifyEnd;
	}

	public String getExportDir() {
		return exportDir;
	}

}
