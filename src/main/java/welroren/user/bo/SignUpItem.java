/*
 * Describes one field of a sign-up form for a sign-up configuration (signUpConfId): the column
 * name, its index, an alias, an optional preset value and three Boolean flags. SignUpConf reads
 * forUserName and mandatoryColumn through Boolean.TRUE.equals, so a null flag counts as false
 * there; validate requires only signUpConfId and columnName.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * An item of a sign-up form: the column (e.g. "email") a new user fills in, its position, whether
 * it is mandatory or part of the user name, and an optional preset value.
 */
public class SignUpItem extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Boolean immutable;
    private String presetValue;
    /**
     * The name SignUpConf collects for both its user-name list and its mandatory list, so a null
     * here would show up as a null entry in those arrays.
     */
    private String columnName;
    /**
     * Not used to order the lists in SignUpConf, which keep the order of its signUpItems list.
     */
    private Integer columnIndex;
    /**
     * Null and false are treated alike by SignUpConf, e.g. three items with this flag true, null
     * and false yield one mandatory name.
     */
    private Boolean mandatoryColumn;
    private Boolean forUserName;
    private Long signUpConfId;
    private String columnAlias;

    private static final String[] attributeNames = {"immutable", "presetValue", "columnName", "columnIndex", "mandatoryColumn", "forUserName", "signUpConfId", "columnAlias"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("signUpConfId", signUpConfId);
        checkRequired("columnName", columnName);
    }

    public Boolean getImmutable() {
        return immutable;
    }

    public void setImmutable(Boolean immutable) {
        this.immutable = immutable;
    }

    public String getPresetValue() {
        return presetValue;
    }

    public void setPresetValue(String presetValue) {
        this.presetValue = presetValue;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Integer getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Integer columnIndex) {
        this.columnIndex = columnIndex;
    }

    public Boolean getMandatoryColumn() {
        return mandatoryColumn;
    }

    public void setMandatoryColumn(Boolean mandatoryColumn) {
        this.mandatoryColumn = mandatoryColumn;
    }

    public Boolean getForUserName() {
        return forUserName;
    }

    public void setForUserName(Boolean forUserName) {
        this.forUserName = forUserName;
    }

    public Long getSignUpConfId() {
        return signUpConfId;
    }

    public void setSignUpConfId(Long signUpConfId) {
        this.signUpConfId = signUpConfId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}
