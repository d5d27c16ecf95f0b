/*
 * Holds signature bytes as a stored entity, with an algorithm reference, a creation time, a
 * reference id and the id of a root hash row. The attribute list also names parentId and
 * dateCreated, which have no fields here, while condition is held on the object but not listed.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A signature over the root hash of a hash tree of signed documents.
 */
public class SigDocOverSig extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Integer algorithmRef;
	/**
	 * An instance of the same class, passed on to setSelectListPattern whenever it is set.
	 */
	private SigDocOverSig condition;
	private byte[] content;
	private Date createdAt;
	private Long referenceId;
	private Long rootHashId;

	private static final String[] attributeNames = {
		"algorithmRef",
		"content",
		"createdAt",
		"referenceId",
		"rootHashId",
		"parentId",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Empty, so no field is required or length-checked.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Integer getAlgorithmRef() {
		return algorithmRef;
	}

	public void setAlgorithmRef(Integer algorithmRef) {
		this.algorithmRef = algorithmRef;
	}

	public SigDocOverSig getCondition() {
		return condition;
	}

	public void setCondition(SigDocOverSig condition) {
		this.condition = condition;
		// Called even for null, so clearing the condition also passes null to
		// setSelectListPattern.
		setSelectListPattern(condition);
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public Long getRootHashId() {
		return rootHashId;
	}

	public void setRootHashId(Long rootHashId) {
		this.rootHashId = rootHashId;
	}
}
