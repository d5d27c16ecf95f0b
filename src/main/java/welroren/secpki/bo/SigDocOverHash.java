package welroren.secpki.bo;

import seltato.BinaryData;
import seltato.Entity;
import seltato.LookupException;

/**
 * A node of a hash tree over the hashes of signed documents (level, position and hash). One dummy row,
 * written with the first org, stands for "no over hash": signed hashes not yet in a tree point at it.
 */
public class SigDocOverHash extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * NULL_OVERHASH_ID is the same Long as DUMMY_ID (0), so "no over hash" points at a real row
	 * and not at null. Changing DUMMY_ID moves both.
	 */
	private Integer algorithmRef;
	private BinaryData hash;
	private String idName;
	private Integer level;
	private Long orgId;
	private Integer position;
	private Long total;
	private Integer type;

	/**
	 * parentId and dateCreated are listed as attributes, but this class declares no field for
	 * them.
	 */
	private static final String[] attributeNames = {
		"algorithmRef",
		"hash",
		"idName",
		"level",
		"orgId",
		"position",
		"total",
		"type",
		"parentId",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only the length of idName is checked; level, position and hash may be null as far as
		// this validate goes.
		checkMaxLength("idName", idName, 255);
	}

	public Integer getAlgorithmRef() {
		return algorithmRef;
	}

	public void setAlgorithmRef(Integer algorithmRef) {
		this.algorithmRef = algorithmRef;
	}

	public BinaryData getHash() {
		return hash;
	}

	public void setHash(BinaryData hash) {
		this.hash = hash;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Long getTotal() {
		return total;
	}

	public void setTotal(Long total) {
		this.total = total;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/** the id of the dummy row */
	public static final Long DUMMY_ID = Long.valueOf(0L);
	/** the over hash id of a signed hash that is not in a hash tree yet: the dummy row */
	public static final Long NULL_OVERHASH_ID = DUMMY_ID;
}
