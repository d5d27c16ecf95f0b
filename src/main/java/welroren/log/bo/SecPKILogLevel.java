/*
 * Holds one row of log settings tied to a server id: a maximum log level, a JDBC debug level and
 * an active flag. It persists these with a description and change date, and prints as its
 * description.
 */
package welroren.log.bo;

import seltato.Entity;

public class SecPKILogLevel extends Entity {

	private static final long serialVersionUID = 100007L;

	protected Long secPKIServerId;
	protected Integer maxLogLevel;
	protected Integer jdbcDebugLevel;
	protected Boolean active;

	/**
	 * The description and dateChanged attributes have no fields declared in this class, and the
	 * names are written in lower camel case here.
	 */
	private static final String[] attributeNames = { "description", "secPKIServerId", "maxLogLevel", "jdbcDebugLevel", "active", "dateChanged" };

	public SecPKILogLevel() {
	}

	@Override
    public String[] defAttributes() {
		return attributeNames;
	}

	public void setSecPKIServerId(Long secPKIServerId) {
		this.secPKIServerId = secPKIServerId;
	}

	public Long getSecPKIServerId() {
		return secPKIServerId;
	}

	public Integer getMaxLogLevel() {
		return maxLogLevel;
	}

	public void setMaxLogLevel(Integer maxLogLevel) {
		this.maxLogLevel = maxLogLevel;
	}

	public Integer getJdbcDebugLevel() {
		return jdbcDebugLevel;
	}

	public void setJdbcDebugLevel(Integer jdbcDebugLevel) {
		this.jdbcDebugLevel = jdbcDebugLevel;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	@Override
    public String toString() {
		return getDescription();
	}
}
