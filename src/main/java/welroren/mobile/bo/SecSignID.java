/*
 * Holds one account record: the user name, the password with its salt, the TOTP secret and clock
 * drift, links to a user and an organization, counters and dates for freezing and cancelling,
 * restore codes with their transaction and time window, a deletion grace period, and
 * terms-of-service data. validate requires the user name, priority code, user id, test flag,
 * freeze and cancel counts, pass icon index and organization id. Five more getters return
 * userName, and three return the inherited id. setPasswordChangeDate truncates to whole seconds
 * before storing the token invalidation date, and toString prints the user name when there is one.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class SecSignID extends Entity
{
    private static final long serialVersionUID = 20250322001L;
    /**
     * Thirty-three names; defAttributes returns this same array on every call, so a change to it
     * would show in every instance.
     */
    private static final String[] attributeNames = { "UserName", "dateCreated", "PriorityCode",
            "UserIdId", "Password", "Salt", "resetPassword", "totpSecret", "totpClockDrift", "loginTypeId",
            "isTestAccount", "isTempAccount", "importedFrom", "FreezeCount", "lastFreezeDate", "PassIconIndex",
            "FrozenIconIndex", "cancelCount", "lastCancelDate", "userOriginTypeId", "userOriginDetail",
            "restoreCode", "resetRestoreCode", "ephemrlRestoreCode", "restoreTransactId",
            "restoreStartDate", "restoreExpireDate", "pwdTknInvalidDate", "orgId",
            "dltGracePeriodDate", "dltGracePeriodDura", "tosVersion", "tosDate" };
    private String userName;
    private String password;
    private String salt;
    /**
     * The Boolean and Date fields are wrappers and may be null; among the flags, validate requires
     * only isTestAccount.
     */
    private Boolean resetPassword;
    /**
     * totpSecret and the password fields are not checked by validate and may stay null.
     */
    private String totpSecret;
    private Long totpClockDrift;
    /**
     * loginTypeId and tosVersion are optional numbers, with no range check here.
     */
    private Integer loginTypeId;
    private String priorityCode;
    /**
     * userIdId is required by validate and is also what getUserId returns.
     */
    private Long userIdId;
    private Boolean isTestAccount;
    private String importedFrom;
    /**
     * freezeCount, passIconIndex and cancelCount are required by validate; frozenIconIndex and the
     * two last dates may stay null.
     */
    private Integer freezeCount;
    private Date lastFreezeDate;
    private Integer passIconIndex;
    private Integer frozenIconIndex;
    private Integer cancelCount;
    private Date lastCancelDate;
    private String restoreCode;
    private Boolean isTempAccount;
    private String ephemrlRestoreCode;
    private String restoreTransactId;
    /**
     * restoreStartDate and restoreExpireDate are stored as given; this class does not compare them
     * with each other.
     */
    private Date restoreStartDate;
    private Date restoreExpireDate;
    private Date pwdTknInvalidDate;
    /**
     * orgId is required by validate and is the last of its null checks.
     */
    private Long orgId;
    /**
     * dltGracePeriodDate and dltGracePeriodDura are separate fields, and no code here derives one
     * from the other.
     */
    private Date dltGracePeriodDate;
    private Long dltGracePeriodDura;
    private Long tosVersion;
    private String resetRestoreCode;
    private String userOriginDetail;
    private Date tosDate;
    /** Whether the user data of the SecSign ID is exported to the BBS system. */
    private Boolean bbsExportActive;

    /* (non-Javadoc)
     * @see seltato.Entity#validate()
     */
    @Override
    public void validate() throws LookupException
    {
        // UserName and PriorityCode go to the inherited mandatory check and the three restore
        // strings to the optional one, each with 100 as the third argument; these run before the
        // null checks below.
        checkMandatoryString( "UserName", getUserName(), 100 );
        checkMandatoryString( "PriorityCode", getPriorityCode(), 100 );
        checkOptionalString( "RestoreCode", getRestoreCode(), 100 );
        checkOptionalString( "EphemrlRestoreCode", getEphemrlRestoreCode(), 100 );
        checkOptionalString( "RestoreTransactId", getRestoreTransactId(), 100 );
        // The remaining required fields are only checked for null, in this order; the first null
        // throws MISSING_VALUE naming that field, so a record missing both UserIdId and orgId
        // reports UserIdId.
        if( getUserIdId() == null )
            throw new LookupException( this, "UserIdId", BoErrorType.MISSING_VALUE );
        if( getIsTestAccount() == null )
            throw new LookupException( this, "isTestAccount", BoErrorType.MISSING_VALUE );
        // The counters and the pass icon index must be set even when zero: a null count fails
        // while 0 passes.
        if( getFreezeCount() == null )
            throw new LookupException( this, "FreezeCount", BoErrorType.MISSING_VALUE );
        if( getPassIconIndex() == null )
            throw new LookupException( this, "PassIconIndex", BoErrorType.MISSING_VALUE );
        if( getCancelCount() == null )
            throw new LookupException( this, "CancelCount", BoErrorType.MISSING_VALUE );
        if( getOrgId() == null )
            throw new LookupException( this, "orgId", BoErrorType.MISSING_VALUE );
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * The name of the SecSign ID; the same as {@link #getUserName()}.
     */
    @Override
    public String getName()
    {
        return userName;
    }

    /**
     * The name of the SecSign ID; the same as {@link #getUserName()}.
     */
    public String getIdName()
    {
        return userName;
    }

    /**
     * The name of the SecSign ID; the same as {@link #getUserName()}.
     */
    public String getSecSignIdName()
    {
        return userName;
    }

    /**
     * The name of the SecSign ID; the same as {@link #getUserName()}.
     */
    public String getSecSignId()
    {
        return userName;
    }

    /**
     * The name of the SecSign ID; the same as {@link #getUserName()}.
     */
    public String getUsername()
    {
        return userName;
    }

    /**
     * The database id of the SecSign ID; the same as {@link #getId()}.
     */
    public Long getSecSignIdId()
    {
        return getId();
    }

    /** The same as {@link #getId()}. */
    public Long getDbId()
    {
        return getId();
    }

    /** The same as {@link #setId(Long)}. */
    public void setSecSignIdId(Long id)
    {
        // Delegates to the inherited setId, the same id that getSecSignIdId, getDbId and
        // getUserIdentifier read through getId.
        setId(id);
    }

    /**
     * Records a password change: password tokens issued before it are no longer valid. A token's
     * issue time has whole seconds, so the change is kept in whole seconds too: a token issued in
     * the second of the change stays valid.
     */
    public void setPasswordChangeDate(Date date)
    {
        // Integer division drops the milliseconds: a time of 5789 ms becomes 5789 / 1000 * 1000 =
        // 5000 ms. For times before 1970 the division rounds toward zero, so -1500 ms becomes
        // -1000 ms. A null date throws NullPointerException. A new Date is stored, so later
        // changes to the argument do not reach this object.
        this.pwdTknInvalidDate = new Date(date.getTime() / 1000 * 1000);
    }

    /** When the user confirmed the terms of service. */
    public void setTosConfirmDate(Date date)
    {
        // Writes the same field as setTosDate, storing the given Date without the whole-second
        // truncation that setPasswordChangeDate applies.
        this.tosDate = date;
    }

    /**
     * The database id of the SecSign ID; the same as {@link #getId()}.
     */
    public Long getUserIdentifier()
    {
        return getId();
    }

    /**
     * The id of the user the SecSign ID belongs to; the same as {@link #getUserIdId()}.
     */
    public Long getUserId()
    {
        return userIdId;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getSalt()
    {
        return salt;
    }

    public void setSalt(String salt)
    {
        this.salt = salt;
    }

    public Boolean getResetPassword()
    {
        return resetPassword;
    }

    public void setResetPassword(Boolean resetPassword)
    {
        this.resetPassword = resetPassword;
    }

    public String getTotpSecret()
    {
        return totpSecret;
    }

    public void setTotpSecret(String totpSecret)
    {
        this.totpSecret = totpSecret;
    }

    public Long getTotpClockDrift()
    {
        return totpClockDrift;
    }

    public void setTotpClockDrift(Long totpClockDrift)
    {
        this.totpClockDrift = totpClockDrift;
    }

    public String getPriorityCode()
    {
        return priorityCode;
    }

    public void setPriorityCode(String priorityCode)
    {
        this.priorityCode = priorityCode;
    }

    public Long getUserIdId()
    {
        return userIdId;
    }

    public void setUserIdId(Long userIdId)
    {
        this.userIdId = userIdId;
    }

    public Integer getLoginTypeId()
    {
        return loginTypeId;
    }

    public void setLoginTypeId(Integer loginTypeId)
    {
        this.loginTypeId = loginTypeId;
    }

    public Boolean getIsTestAccount()
    {
        return isTestAccount;
    }

    public void setIsTestAccount(Boolean isTestAccount)
    {
        this.isTestAccount = isTestAccount;
    }

    public void setImportedFrom( String importedFrom )
    {
        this.importedFrom = importedFrom;
    }

    public String getImportedFrom() {
        return importedFrom;
    }

    public Integer getFreezeCount()
    {
        return freezeCount;
    }

    public void setFreezeCount( Integer freezeCount )
    {
        this.freezeCount = freezeCount;
    }

    public Integer getPassIconIndex()
    {
        return passIconIndex;
    }

    /**
     * The parameter is named iconIndex; it sets passIconIndex, which validate requires, not
     * frozenIconIndex.
     */
    public void setPassIconIndex( Integer iconIndex )
    {
        this.passIconIndex = iconIndex;
    }

    public Integer getFrozenIconIndex()
    {
        return frozenIconIndex;
    }

    public void setFrozenIconIndex( Integer frozenIconIndex )
    {
        this.frozenIconIndex = frozenIconIndex;
    }

    public Date getLastFreezeDate()
    {
        return lastFreezeDate;
    }

    /**
     * The freeze and cancel dates are stored as the given Date object, whereas
     * setPasswordChangeDate builds a new one.
     */
    public void setLastFreezeDate( Date lastFreezeDate )
    {
        this.lastFreezeDate = lastFreezeDate;
    }

    public Integer getCancelCount()
    {
        return cancelCount;
    }

    public void setCancelCount( Integer cancelCount )
    {
        this.cancelCount = cancelCount;
    }

    public Date getLastCancelDate()
    {
        return lastCancelDate;
    }

    public void setLastCancelDate( Date lastCancelDate )
    {
        this.lastCancelDate = lastCancelDate;
    }

    public String getRestoreCode()
    {
        return restoreCode;
    }

    public void setRestoreCode( String restoreCode )
    {
        this.restoreCode = restoreCode;
    }

    public Boolean getIsTempAccount()
    {
        return isTempAccount;
    }

    public void setIsTempAccount( Boolean isTempAccount )
    {
        this.isTempAccount = isTempAccount;
    }

    public String getRestoreTransactId()
    {
        return restoreTransactId;
    }

    public void setRestoreTransactId( String transactId )
    {
        this.restoreTransactId = transactId;
    }

    public String getEphemrlRestoreCode()
    {
        return ephemrlRestoreCode;
    }

    public void setEphemrlRestoreCode( String ephemrlRestoreCode )
    {
        this.ephemrlRestoreCode = ephemrlRestoreCode;
    }

    public Date getRestoreStartDate()
    {
        return restoreStartDate;
    }

    public void setRestoreStartDate( Date restoreStartDate )
    {
        this.restoreStartDate = restoreStartDate;
    }

    public Date getRestoreExpireDate()
    {
        return restoreExpireDate;
    }

    public void setRestoreExpireDate( Date restoreExpireDate )
    {
        this.restoreExpireDate = restoreExpireDate;
    }

    public Date getPwdTknInvalidDate()
    {
        return pwdTknInvalidDate;
    }

    public void setPwdTknInvalidDate( Date pwdTknInvalidDate )
    {
        // Stores the date as given, milliseconds included; setPasswordChangeDate writes the same
        // field rounded down to whole seconds.
        this.pwdTknInvalidDate = pwdTknInvalidDate;
    }

    public Long getOrgId()
    {
        return orgId;
    }

    public void setOrgId( Long orgId )
    {
        this.orgId = orgId;
    }

    /**
     * @return the dltGracePeriodDate
     */
    public Date getDltGracePeriodDate()
    {
        return dltGracePeriodDate;
    }

    /**
     * @param dltGracePeriodDate the dltGracePeriodDate to set
     */
    public void setDltGracePeriodDate( Date dltGracePeriodDate )
    {
        this.dltGracePeriodDate = dltGracePeriodDate;
    }

    /**
     * @return the dltGracePeriodDura
     */
    public Long getDltGracePeriodDura()
    {
        return dltGracePeriodDura;
    }

    /**
     * @param dltGracePeriodDura the dltGracePeriodDura to set
     */
    public void setDltGracePeriodDura( Long dltGracePeriodDura )
    {
        this.dltGracePeriodDura = dltGracePeriodDura;
    }

    public Long getTosVersion()
    {
        return tosVersion;
    }

    public void setTosVersion( Long tosVersion )
    {
        this.tosVersion = tosVersion;
    }

    public String getResetRestoreCode()
    {
        return resetRestoreCode;
    }

    public void setResetRestoreCode( String resetRestoreCode )
    {
        this.resetRestoreCode = resetRestoreCode;
    }

    public String getUserOriginDetail()
    {
        return userOriginDetail;
    }

    /**
     * The parameter is named userOriginHint, but the value goes to userOriginDetail.
     */
    public void setUserOriginDetail( String userOriginHint )
    {
        this.userOriginDetail = userOriginHint;
    }

    public Date getTosDate()
    {
        return tosDate;
    }

    public void setTosDate( Date tosDate )
    {
        this.tosDate = tosDate;
    }

    public Boolean getBbsExportActive()
    {
        return bbsExportActive;
    }

    public void setBbsExportActive( Boolean bbsExportActive )
    {
        this.bbsExportActive = bbsExportActive;
    }

    /* (non-Javadoc)
     * @see seltato.Entity#defAttributes()
     */
    @Override
    public String[] defAttributes()
    {
        // Returns the shared attributeNames array itself, not a copy.
        return attributeNames;
    }

    /** 
     * Returns the user name as created in the object. 
     * @see java.lang.Object#toString() 
     **/
    @Override
    public String toString()
    {
        // When userName is null, the parent's toString is used instead, so a record that is not
        // yet named still prints something.
        if( userName != null )
            return userName;
        return super.toString();
    }
}
