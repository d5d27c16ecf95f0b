package seltato;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.DuplCheckItem;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * The duplicate check of the ID profiles of an organisation: its configuration names the profile
 * columns (DuplCheckItem) whose values no two users of the organisation may share. A profile is
 * checked before it is created or changed.
 */
public class IdProfileService extends BusinessLogic<DuplCheckConf> {

    public IdProfileService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected DuplCheckConf newBo() {
        return new DuplCheckConf();
    }

    private BusinessLogic<DuplCheckItem> itemLogic() {
        // Binds the generic logic to DuplCheckItem. Each call builds a new instance.
        return new BusinessLogic<DuplCheckItem>(context, session) {
            @Override
            protected DuplCheckItem newBo() {
                return new DuplCheckItem();
            }
        };
    }

    /**
     * The duplicate check configuration of the organisation with its items, null when the check
     * is off.
     */
    public DuplCheckConf getConfig(Long orgId, Connection connection) throws SQLException, StatusException {
        DuplCheckConf example = new DuplCheckConf();
        example.setOrgId(orgId);
        // The check is off exactly when the organisation has no configuration row.
        List<DuplCheckConf> configs = findByExample(example, connection);
        if (configs.isEmpty()) {
            return null;
        }
        // When several configurations exist, only the first one found is used.
        DuplCheckConf config = configs.get(0);
        DuplCheckItem itemExample = new DuplCheckItem();
        itemExample.setDuplCheckConfId(config.getId());
        // Items are loaded separately by the configuration's id and attached to it.
        config.setDuplicateCheckItems(itemLogic().findByExample(itemExample, connection));
        return config;
    }

    /** The same as {@link #getConfig(Long, Connection)}. */
    public DuplCheckConf findConfig(Long orgId, Connection connection) throws SQLException, StatusException {
        return getConfig(orgId, connection);
    }

    public boolean isEnabledForOrg(Long orgId, Connection connection) throws SQLException, StatusException {
        DuplCheckConf example = new DuplCheckConf();
        example.setOrgId(orgId);
        // Enabled as soon as a configuration exists, even one without items. validate checks
        // nothing in that case.
        return !findByExample(example, connection).isEmpty();
    }

    /**
     * Removes the duplicate check configuration of the organisation with its items.
     */
    public void deleteConfig(Long orgId, Connection connection) throws SQLException, StatusException {
        DuplCheckConf example = new DuplCheckConf();
        example.setOrgId(orgId);
        BusinessLogic<DuplCheckItem> items = itemLogic();
        // The items of every configuration of the organisation go first, then the configurations
        // themselves.
        for (DuplCheckConf config : findByExample(example, connection)) {
            DuplCheckItem itemExample = new DuplCheckItem();
            itemExample.setDuplCheckConfId(config.getId());
            items.deleteBoCount(itemExample, connection);
        }
        deleteBoCount(example, connection);
    }

    public void insertConfig(DuplCheckConf config, Connection connection) throws SQLException, StatusException, BoException {
        insert(config, connection);
    }

    /**
     * Checks that no other user of the organisation has a profile with the same values in the
     * columns of the duplicate check.
     *
     * @param excludeUserIdId the user whose own profile is changed (null for a new profile)
     * @throws StatusException (status 29) if another user has such a profile
     */
    public void validate(IdProfile profile, Long excludeUserIdId, Long orgId, Connection connection)
            throws StatusException, SQLException {
        Objects.requireNonNull(profile, "Cannot check a missing ID profile for duplicates.");
        DuplCheckConf config = getConfig(orgId, connection);
        // Without a configuration or without items there is nothing to compare.
        if (config == null || config.getDuplicateCheckItems() == null || config.getDuplicateCheckItems().isEmpty()) {
            return;
        }
        IdProfile example = new IdProfile();
        List<String> columns = new ArrayList<>();
        try {
            for (DuplCheckItem item : config.getDuplicateCheckItems()) {
                Object value = getAttribute(profile, item.getColumnName());
                // A null or empty value is skipped only when the item says to ignore such values.
                // Otherwise it becomes part of the search.
                if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                    if (Boolean.TRUE.equals(item.getIgnoreNullValues())) {
                        continue;
                    }
                }
                // All checked columns go into one example, so only profiles matching every one of
                // them are found.
                setAttribute(example, item.getColumnName(), value);
                columns.add(item.getColumnName());
            }
        } catch (IllegalAccessException | InvocationTargetException | AnnotationFieldException e) {
            throw new StatusException("Cannot read the ID profile columns of the duplicate check: " + e.getMessage(), e);
        }
        // If every column was skipped, there is nothing to compare and no search is made.
        if (columns.isEmpty()) {
            return;
        }
        IdProfileDao profiles = new IdProfileDao(context, session);
        UserIdService2 users = new UserIdService2(context, session);
        for (IdProfile candidate : profiles.findByExample(example, connection)) {
            Long candidateUser = candidate.getUserIdId();
            // Profiles without a user, and the changed user's own profile, are not duplicates.
            if (candidateUser == null || candidateUser.equals(excludeUserIdId)) {
                continue;
            }
            UserId user = users.getUserId(candidateUser, connection);
            // A match counts only for a user of the same organisation. Users of other
            // organisations, or users not found, may share the values.
            if (user != null && Objects.equals(user.getOrgId(), orgId)) {
                throw new StatusException("Another user of the organization has an ID profile with the same " + columns + ".", 29);
            }
        }
    }

    /** The same as {@link #validate(IdProfile, Long, Long, Connection)}. */
    public void validateProfile(IdProfile profile, Long excludeUserIdId, Long orgId, Connection connection)
            throws StatusException, SQLException {
        validate(profile, excludeUserIdId, orgId, connection);
    }

    /**
     * Checks a new profile before the user is created with it.
     */
    public void createIdProfile(IdProfile profile, Long excludeUserIdId, Long orgId, Connection connection)
            throws StatusException, SQLException {
        validate(profile, excludeUserIdId, orgId, connection);
    }

    /** The same as {@link #createIdProfile(IdProfile, Long, Long, Connection)}. */
    public void save(IdProfile profile, Long excludeUserIdId, Long orgId, Connection connection)
            throws StatusException, SQLException {
        validate(profile, excludeUserIdId, orgId, connection);
    }

    /**
     * Checks a changed profile of the user.
     */
    public void storeProfile(IdProfile profile, Long userIdId, Long orgId, Connection connection)
            throws StatusException, SQLException {
        // The user's own id is excluded so that the stored version of the same profile does not
        // count as a duplicate.
        validate(profile, userIdId, orgId, connection);
    }
}
