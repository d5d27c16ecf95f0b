/*
 * Holds a counter for each hash type id and reset date, tied to a licence. The pair of
 * SigDocHashTypeId and DateReset forms the key instead of a generated id, and isTracked returns
 * false. validate requires all four values, and this class exposes only getters.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class HashCount extends Entity {

	private static final long serialVersionUID = 20191209001L;
	private Long sigDocHashTypeId;
	private Integer counter ;                       
	private Date dateReset ;
	private Long licenceId;
	
	private static final String[] attributeNames = {
		"SigDocHashTypeId",
		"Counter" ,
		"DateReset" ,
		"LicenceId"
	};

	public String[] defAttributes() { return attributeNames; }
	/**
	 * Two rows with the same hash type id and different reset dates have distinct keys.
	 */
	public String getKeyAttributes() { return "SigDocHashTypeId,DateReset" ; }
	public boolean hasGeneratedId() { return false ; }
	public boolean isTracked() { return false ; }



	@Override
	public void validate() throws LookupException {
		if ( getSigDocHashTypeId() == null )
			throw new LookupException(this, "SigDocHashTypeId", BoErrorType.REQUIRED) ;
		// Counter must be non-null; a value of zero passes.
		if ( getCounter() == null )
			throw new LookupException(this, "Counter", BoErrorType.REQUIRED) ;
		if ( getDateReset() == null )
			throw new LookupException(this, "DateReset", BoErrorType.REQUIRED) ;
		if ( getLicenceId() == null )
			throw new LookupException(this, "LicenceId", BoErrorType.REQUIRED) ;
	}



	public Long getSigDocHashTypeId() {
		return sigDocHashTypeId;
	}

	
	public Integer getCounter() {
		return counter;
	}

	
	public Date getDateReset() {
		return dateReset;
	}

	
	public Long getLicenceId() {
		return licenceId;
	}

}
