/*
 * Data holder on the seltato Entity base with an orgId, a name, German and English titles and an
 * orderby value. It keeps no id field of its own: getCntngntUserTypeId and getTypeId both hand
 * back the inherited Entity id, and toString prints the fields followed by that id.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class CntngntUserType extends Entity {
	private static final long serialVersionUID = 20250715001L;
	
	protected Long orgId; 
	protected String titleGerman;
	protected String titleEnglish;
	protected String name;
	protected Long orderby;

    /**
     * The order here differs from declaration order, with name coming before the titles; toString
     * follows declaration order instead.
     */
    private static final String ATTR_NAMES[] = {
    	"orgId", "name", "titleGerman", "titleEnglish", "orderby"};
    
    @Override
    public String[] defAttributes() {
	    return ATTR_NAMES;
    }

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Returns getId() rather than a field, so it always reads the same value as the inherited id
	 * at that moment.
	 */
	public Long getCntngntUserTypeId() {
		return getId();
	}

	public Long getTypeId() {
		return getCntngntUserTypeId();
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public Long getOrderby() {
		return orderby;
	}

	public void setOrderby(Long orderby) {
		this.orderby = orderby;
	}

	public String getTitleGerman() {
		return titleGerman;
	}

	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	public String getTitleEnglish() {
		return titleEnglish;
	}

	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CntngntUserType{");
		sb.append("orgId=").append(orgId);
		sb.append(", titleGerman='").append(titleGerman).append('\'');
		sb.append(", titleEnglish='").append(titleEnglish).append('\'');
		sb.append(", name='").append(name).append('\'');
		sb.append(", orderby=").append(orderby);
		sb.append(", id=").append(id);
		sb.append('}');
		return sb.toString();
	}
}
