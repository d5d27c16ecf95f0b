package welroren.secpki.bo;

import seltato.BinaryData;
import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Holds the hash value of an object related to a signed document hash.
 */
public class SigRelatedHash extends Entity implements Comparable<SigRelatedHash> {
    private static final long serialVersionUID = 20200617001L;
    private BinaryData relatedHash;
	private Long signedDocHashId;
	
    private static final String[] attributeNames = {
        "SigRelatedHash",
        "SignedDocHashID"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
	/**
	 * Checks the attributes of the SigRelatedHash object.
	 * Throws LookupException if one of the following conditions is true:
	 * relatedHash is null or relatedHash length is larger than 75
	 * 
	 * @throws LookupException 
	 */
	@Override
    public void check() throws LookupException {
		// A null BinaryData and a BinaryData whose bytes are null both count as missing and raise
		// MISSING_VALUE.
		boolean entriesMissing = null == getRelatedHash();

        if (!entriesMissing) {
            entriesMissing = null == getRelatedHash().getBytes();
        }
        
		if (entriesMissing) {
			throw new LookupException(this, "SigRelatedHash", BoErrorType.MISSING_VALUE);
		}
        // This is reached only when the bytes are non-null. The limit is 75 bytes, so 75 passes
        // and 76 fails. signedDocHashId is not checked.
        if (getRelatedHash().getBytes().length > 75) {
            throw new LookupException(this, "SigRelatedHash", BoErrorType.VALUE_TOO_LONG);
        }
    }
	
	/***** gets and sets *****/
	public BinaryData getRelatedHash() {
		return relatedHash;
	}

	public void setRelatedHash(BinaryData relatedHash) {
		this.relatedHash = relatedHash;
	}

	/**
	 * The same attribute as relatedHash, under the name of its column.
	 */
	public BinaryData getSigRelatedHash() {
		return relatedHash;
	}

	public void setSigRelatedHash(BinaryData relatedHash) {
		this.relatedHash = relatedHash;
	}

    public void setSignedDocHashId(Long signedDocHashId) {
        this.signedDocHashId = signedDocHashId;
    }

    public Long getSignedDocHashId() {
        return signedDocHashId;
    }

    /**
     * Orders by entity id alone; relatedHash and signedDocHashId play no part in the order.
     */
    @Override
    public int compareTo(SigRelatedHash oRelHash) {
        return getId().compareTo(oRelHash.getId());
    }
	
}
