package welroren.user.bo;

import java.util.LinkedHashMap;

/**
 * The user groups a user is member of, by their id, as kept in the session cache.
 */
public class UserGroupMap extends LinkedHashMap<Long, UserGroup> {

    /**
     * As a LinkedHashMap it iterates in the order the groups were put in, not by id.
     */
    private static final long serialVersionUID = 20250101001L;
}
