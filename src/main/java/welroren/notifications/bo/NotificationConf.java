/*
 * Keeps notification settings for one user in one organisation, together with the times the e-mail
 * and periodic jobs last ran. The entity is identified by the pair orgId and userId instead of an
 * id column, and it is not versioned.
 */
package welroren.notifications.bo;

import java.util.Date;

import seltato.Entity;

public class NotificationConf extends Entity {

	private static final long serialVersionUID = 20241010002L;
	
 	private final static String[] attributeNames = {
			"orgId",
			"userId",
			"lastEmailJobRun",
			"lastPeriodicJob",
			"userSettings",
	};

	private Long orgId;	

	private Long userId;	

	private Date lastEmailJobRun;	

	private Date lastPeriodicJob;	
	
	private String userSettings;
	
	public NotificationConf() {
		super();
	}

	/**
	 * The argument order differs from the attribute order: the settings come third, then the
	 * periodic-job time, then the e-mail-job time. These three have no setters, so this
	 * constructor is the only way shown to fill them.
	 */
	public NotificationConf(Long orgId, Long userId,String userSettings,Date lastPeriodicJobRun,Date lastEmailJobRun) {
	
	    super();

	    this.orgId = orgId;
		this.userId = userId;
		this.userSettings = userSettings;
		this.lastPeriodicJob = lastPeriodicJobRun;
		this.lastEmailJobRun = lastEmailJobRun;
		
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Long getUserId() {
		return userId;
	}

	@Override
	public String getKeyAttributes() {
		return "orgId,userId";
	}
	
	@Override
	public boolean hasIdColumn() {
		return false;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	public Date getLastEmailJobRun() {
		return lastEmailJobRun;
	}

	public String getUserSettings() {
		return userSettings;
	}
	
	public Date getLastPeriodicJob() {
		return lastPeriodicJob;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

}
