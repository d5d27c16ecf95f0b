/*
 * Translates between numeric workflow access types, their display names and their short string
 * keys, and reads the type from a step's access map; it also loads all WorkflAccessType rows. Ids
 * run from 1 (none) to 7. getAccessTypeKey and getAccessTypeId are inverses on that range, so 3
 * maps to "sms" and back to 3. Every fallback lands on 1: unknown ids give the key "none", and
 * null or unknown keys give id 1.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflAccessType;

public class WorkflowAccessTypeDao extends BusinessLogic<WorkflAccessType> {

    /**
     * Used only for display: an id outside 1 to 7 is not mapped to none but shown with its number,
     * so 9 gives "unknown workflow access type (9)".
     */
    public static String getAccessTypeName(int accessTypeId) {
        switch (accessTypeId) {
            case 1:
                return "none";
            case 2:
                return "OTP via mail";
            case 3:
                return "OTP via SMS";
            case 4:
                return "SecSign ID 2FA";
            case 5:
                return "Password";
            case 6:
                return "eID";
            case 7:
                return "eID with SignUp";
            default:
                return "unknown workflow access type (" + accessTypeId + ")";
        }
    }

    @NotNull
    public List<WorkflAccessType> findAll(Connection conn) throws SQLException {
        return loadAll(conn);
    }

    /**
     * Id 1 and any unknown id share the key "none". So 1 and 42 both give "none", which
     * getAccessTypeId turns back into 1.
     */
    public static String getAccessTypeKey(int accessType) {
        switch (accessType) {
            case 2:
                return "mail";
            case 3:
                return "sms";
            case 4:
                return "secsignid";
            case 5:
                return "password";
            case 6:
                return "eid";
            case 7:
                return "eidsgup";
            default:
        }

        return "none";
    }

    /**
     * There is no case for "none"; it falls through to the default 1 like any unknown key.
     */
    public static int getAccessTypeId(String accessTypeKey) {
        if (accessTypeKey == null) {
            return 1;
        }
        switch (accessTypeKey) {
            case "mail":
                return 2;
            case "sms":
                return 3;
            case "secsignid":
                return 4;
            case "password":
                return 5;
            case "eid":
                return 6;
            case "eidsgup":
                return 7;
        }
        return 1;
    }

    /**
     * The access type id of a step's access map, shaped like the "auth" map of a step: its
     * "accesstype" id when that is a number, else the id of its "method" key. A null map gives
     * the "none" type (1).
     */
    public static int fromMethodAccess(Map<String, Object> access) {
        if (access == null) {
            return 1;
        }
        // A numeric value wins even when a method is also present, so {accesstype: 3, method:
        // "mail"} gives 3, and intValue truncates 2.9 to 2. A string "3" is not a Number and falls
        // back to the method key. A non-string method such as 42 gives 1.
        Object accessType = access.get("accesstype");
        if (accessType instanceof Number) {
            return ((Number) accessType).intValue();
        }
        Object method = access.get("method");
        return getAccessTypeId(method instanceof String ? (String) method : null);
    }

    /**
     * Returns true if the given access type ID is set and is not the "none" type (1).
     */
    public static boolean isRestricted(Long accessTypeId) {
        return accessTypeId != null && !accessTypeId.equals(1L);
    }

    /**
     * Same test as isRestricted: null and 1 give false, while 4 gives true.
     */
    public static boolean hasRestriction(Long accessTypeId) {
        return isRestricted(accessTypeId);
    }

    public WorkflowAccessTypeDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WorkflAccessType newBo() {
        return new WorkflAccessType();
    }
}
