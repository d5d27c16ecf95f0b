/*
 * Holds the hashes tied to one signed document, which are a document hash, a signature hash and an
 * optional timestamp hash, along with references to an algorithm, an organization, a document and
 * a hash type. check sets the rules for a row: a signature hash and an algorithm reference are
 * required, and each hash present may be at most 75 bytes. The transient returnId flag can switch
 * off the generated id that the superclass would otherwise report.
 */
package welroren.secpki.bo;

import seltato.BinaryData;
import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class SignedDocHash extends Entity {

    private static final long serialVersionUID = 100021L;
    private BinaryData docHash;
    private BinaryData sigHash;
    private BinaryData timestampHash;
    private Long overHashId;
    private Integer algorithmRef;
    private Long orgId;
    private Long dmsDocId;
    private Integer sigDocHashTypeId;

    /**
     * Ten names for eight fields; dateCreated and Counter have no field in this class.
     */
    private static final String[] attributeNames = {
        "DocHash",
        "DmsDocId",
        "SigHash",
        "TimestampHash",
        "OverHashId",
        "AlgorithmRef",
        "OrgId",
        "SigDocHashTypeID",
        "dateCreated",
        "Counter"
    };

    /**
     * Whether the insert of a new row returns its generated id; a row inserted without gets its
     * id later (SignedDocHashDao.assignMissingIds). Not stored.
     */
    private transient boolean returnId = true;

    public boolean isReturnId() {
        return returnId;
    }

    public void setReturnId(boolean returnId) {
        this.returnId = returnId;
    }

    @Override
    public boolean hasGeneratedId() {
        // Both conditions must hold: with returnId false this reports no generated id whatever the
        // superclass says, and with it true the superclass decides.
        return returnId && super.hasGeneratedId();
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * (non-Javadoc)
     *
     * @see seltato.Entity#check()
     */
    @Override
    public void check() throws LookupException {
        // check hash length
        if (getDocHash() != null) {
            // The document hash is optional; a missing wrapper or null bytes passes, and only a
            // length above 75 fails, so 75 bytes is accepted and 76 is not.
            byte[] docHash = getDocHash().getBytes();
            if (null != docHash && docHash.length > 75) {
                throw new LookupException(this, "DocHash", BoErrorType.VALUE_TOO_LONG);
            }
        }

        // A timestamp wrapper whose bytes are null counts as absent, not as an error, since this
        // hash is optional.
        boolean entriesMissing = null == getTimestampHash();

        if (!entriesMissing) {
            entriesMissing = null == getTimestampHash().getBytes();
        }
        // Reading the length is reached only when the bytes are known to be non-null, so it cannot
        // throw on an absent timestamp.
        if (entriesMissing == false && getTimestampHash().getBytes().length > 75) {
            throw new LookupException(this, "TimestampHash", BoErrorType.VALUE_TOO_LONG);
        }

        // The same flag is reused, now for the required signature hash, where absence is an error.
        entriesMissing = null == getSigHash();

        if (!entriesMissing) {
            entriesMissing = null == getSigHash().getBytes();
        }
        // A null wrapper and a wrapper with null bytes both give MISSING_VALUE; a 76-byte hash
        // gets past this test and fails on the length test below.
        if (entriesMissing) {
            throw new LookupException(this, "SigHash", BoErrorType.MISSING_VALUE);
        }
        if (getSigHash().getBytes().length > 75) {
            throw new LookupException(this, "SigHash", BoErrorType.VALUE_TOO_LONG);
        }

        // Tested last, so an object with an oversized hash reports that hash before a missing
        // algorithm reference.
        if (getAlgorithmRef() == null) {
            throw new LookupException(this, "AlgorithmRef", BoErrorType.MISSING_VALUE);
        }
    }

    /**
     * get & sets
     *
     */
    public BinaryData getDocHash() {
        return docHash;
    }

    public void setDocHash(BinaryData docHash) {
        this.docHash = docHash;
    }

    public BinaryData getSigHash() {
        return sigHash;
    }

    public void setSigHash(BinaryData sigHash) {
        this.sigHash = sigHash;
    }

    public BinaryData getTimestampHash() {
        return timestampHash;
    }

    public void setTimestampHash(BinaryData timestampHash) {
        this.timestampHash = timestampHash;
    }

    public Long getOverHashId() {
        return overHashId;
    }

    public void setOverHashId(Long overHashId) {
        this.overHashId = overHashId;
    }

    public Integer getAlgorithmRef() {
        return algorithmRef;
    }

    public void setAlgorithmRef(Integer algorithmRef) {
        this.algorithmRef = algorithmRef;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * @param dmsDocId the dmsDocId to set
     */
    public void setDmsDocId(Long dmsDocId) {
        this.dmsDocId = dmsDocId;
    }

    public Long getDmsDocId() {
        return dmsDocId;
    }

    public Integer getSigDocHashTypeId() {
        return sigDocHashTypeId;
    }

    public void setSigDocHashTypeId(Integer sigDocHashTypeId) {
        this.sigDocHashTypeId = sigDocHashTypeId;
    }
}
