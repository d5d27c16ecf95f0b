/*
 * Entity for an IP-number range held as a start and an end number, both declared attributes;
 * validate checks nothing, so either bound may be null.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An IP address range and the city it is assigned to.
 */
public class CityWhoIsIP extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Boxed Long, so an unset bound stays null rather than zero.
	 */
	private Long endIpNum;
	private Long startIpNum;

	private static final String[] attributeNames = {
		"endIpNum",
		"startIpNum"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getEndIpNum() {
		return endIpNum;
	}

	public void setEndIpNum(Long endIpNum) {
		this.endIpNum = endIpNum;
	}

	public Long getStartIpNum() {
		return startIpNum;
	}

	public void setStartIpNum(Long startIpNum) {
		this.startIpNum = startIpNum;
	}
}
