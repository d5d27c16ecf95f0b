/*
 * Describes a message that asks mobile app users to update, aimed at one device type and
 * optionally at one language. It holds a minimum app build and a minimum OS value, a flag that
 * blocks all use, the message bytes and an enabled flag. validate guards saving, and toString
 * renders the record through lookups that turn the OS value, language id and device type into
 * readable names.
 */
package welroren.mobile.bo;

import seltato.LookupException;
import seltato.AppUpdateMsgDao;
import seltato.Entity;
import seltato.LanguageDao;

import welroren.bo.BoErrorType;

public class AppUpdateMsg extends Entity {

    private static final long serialVersionUID = 20191118001L;

    private Long minAllowedBuild;
    private Long minAllowedOS;
    private Long languageId;
    private Long mobileDeviceTypeId;
    private Boolean blockAll;
    private byte[] msgText;
    private Boolean enabled;

    private static final String[] attributeNames = {"minAllowedBuild", "minAllowedOS", "languageId", "mobileDeviceTypeId", "blockAll", "msgText", "enabled"};

    public AppUpdateMsg() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Either threshold may be missing, but not both; a message with only minAllowedOS set
        // passes. languageId is never checked, so a message may apply to every language.
        if ((getMinAllowedBuild() == null) && (getMinAllowedOS() == null)) {
            throw new LookupException(this, "minAllowedBuild and minAllowedOS", BoErrorType.REQUIRED);
        }

        if (getMobileDeviceTypeId() == null) {
            throw new LookupException(this, "mobileDeviceTypeId", BoErrorType.REQUIRED);
        }

        if (getMsgText() == null) {
            throw new LookupException(this, "msgText", BoErrorType.REQUIRED);
        }

        if (getEnabled() == null) {
            throw new LookupException(this, "enabled", BoErrorType.REQUIRED);
        }

        if (getBlockAll() == null) {
            throw new LookupException(this, "blockAll", BoErrorType.REQUIRED);
        }
    }

    public Long getMinAllowedBuild() {
        return minAllowedBuild;
    }

    public void setMinAllowedBuild(Long minAllowedBuild) {
        this.minAllowedBuild = minAllowedBuild;
    }

    public Long getMinAllowedOS() {
        return minAllowedOS;
    }

    public void setMinAllowedOS(Long minAllowedOS) {
        this.minAllowedOS = minAllowedOS;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public Long getMobileDeviceTypeId() {
        return mobileDeviceTypeId;
    }

    public void setMobileDeviceTypeId(Long mobileDeviceTypeId) {
        this.mobileDeviceTypeId = mobileDeviceTypeId;
    }

    public Boolean getBlockAll() {
        return blockAll;
    }

    public void setBlockAll(Boolean blockAll) {
        this.blockAll = blockAll;
    }

    public byte[] getMsgText() {
        return msgText;
    }

    public void setMsgText(byte[] msgText) {
        this.msgText = msgText;
    }

    /**
     * Decodes the bytes with the platform default charset, so the same stored text can read
     * differently on hosts with other defaults; msgText must be set, or the constructor call fails
     * with a NullPointerException.
     */
    public String getMsgTextString() {
        return new String(getMsgText());
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns an empty string when no OS minimum is set, which keeps toString from failing on a
     * null value.
     */
    public String getMinAllowedOSDescription() {
        if (minAllowedOS == null) {
            return "";
        }
        // intValue keeps only the low 32 bits of the Long before it is formatted by
        // AppUpdateMsgDao.ipv4ToString.
        return AppUpdateMsgDao.ipv4ToString(getMinAllowedOS().intValue());
    }

    /**
     * The language code is looked up only when a language id is set, but mobileDeviceTypeId and
     * msgText are unboxed or decoded without a null check, so call this only on a record that has
     * passed validate.
     */
    @Override
    public String toString() {
        return "[MinAllowedBuild:" + getMinAllowedBuild() + " MinAllowedOS:" + getMinAllowedOS() + " " + getMinAllowedOSDescription() +
                " Language:" + getLanguageId() + " " + ((getLanguageId() != null) ? LanguageDao.idToLanguageCode(getLanguageId().intValue()) : "") +
                " OSType:" + MobileDeviceType.deviceTypeName(getMobileDeviceTypeId().intValue()) + " (" + getMobileDeviceTypeId() + ")" +
                " BlockAll:" + getBlockAll() + " Enabled:" + getEnabled() +
                " Msg:" + getMsgTextString() + "]";
    }
}
