/*
 * Immutable query holding an organisation id, a user id, a scope mode and at most one scope id
 * that fits that mode. Callers can only build it through the four static factories, and each
 * factory passes only its own id (none for ALL) to the private constructor. The constructor checks
 * the mode, validates the id combination, checks orgId and userId, and only then assigns the
 * fields, so an object with a mismatched mode and ids is never created. The getters return the
 * stored values unchanged, and the id getters that do not belong to the current mode return null.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContactDirEntryCollectorQuery {

    /**
     * Required: a null value makes the constructor throw NullPointerException, but only after the
     * mode and id checks have passed.
     */
    @NotNull private final Long orgId;

    @NotNull private final Long userId;

    /**
     * Set to DIRECTORY/GROUP/ENTRY, if the results should only include entries of the directory/group/only one specific entry.
     * {@link #directoryId}/{@link #groupId}/{@link #entryId} must not be null then.
     */
    @NotNull private final ContactDirEntryCollectorMode mode;

    /**
     * present, if only results of a specific directory should be returned.
     * Must be null if {@link #mode} is not DIRECTORY.
     */
    @Nullable private final Long directoryId;

    /**
     * present, if only results of a specific contact entry should be returned.
     * Must be null if {@link #mode} is not ENTRY.
     */
    @Nullable private final Long entryId;

    /**
     * present, if only results of a specific group Id should be returned.
     * Must be null if {@link #mode} is not GROUP.
     */
    @Nullable private final Long groupId;


    /**
     * Order matters: a null mode fails first with this class's own message, and validation runs
     * before any field is set. For example, createForGroup(1L, 2L, 7L) arrives here with
     * directoryId and entry null, groupId 7 and mode GROUP, and it passes.
     */
    private ContactDirEntryCollectorQuery(final @NotNull Long orgId, final @NotNull Long userId, final @Nullable Long directoryId, final @Nullable Long entry,
                                  final @Nullable Long groupId, final @NotNull ContactDirEntryCollectorMode modeToCheckAgainst) {
        mode = Objects.requireNonNull(modeToCheckAgainst, "ContactDirEntryCollectorQuery: mode must not be null");
        validateModeIds(directoryId, entry, groupId, modeToCheckAgainst);
        this.orgId = Objects.requireNonNull(orgId);
        this.userId = Objects.requireNonNull(userId);
        this.directoryId = directoryId;
        this.entryId = entry;
        this.groupId = groupId;
    }

    /**
     * The id the mode needs must be non-null, or NullPointerException is thrown; every other id
     * must be null, or IllegalArgumentException is thrown. ALL requires all three ids to be null.
     * For example, DIRECTORY with directory 5 and group 9 passes the first check and then fails on
     * the group check. The default branch throws for any mode without a case here, so it is not
     * reached with the four current constants.
     */
    private static void validateModeIds(@Nullable final Long directory, @Nullable final Long entry, @Nullable final Long group, @NotNull final ContactDirEntryCollectorMode mode) {
        Objects.requireNonNull(mode, "checkIfSetModeMatchesSetIds: mode must not be null");

        switch (mode) {
            case DIRECTORY:
                Objects.requireNonNull(directory, "DIRECTORY mode: directoryId must not be null");
                if (entry != null) throw new IllegalArgumentException("DIRECTORY mode: entryId must be null");
                if (group != null) throw new IllegalArgumentException("DIRECTORY mode: groupId must be null");
                break;
            case ENTRY:
                Objects.requireNonNull(entry, "ENTRY mode: entryId must not be null");
                if (directory != null) throw new IllegalArgumentException("ENTRY mode: directoryId must be null");
                if (group != null) throw new IllegalArgumentException("ENTRY mode: groupId must be null");
                break;
            case GROUP:
                Objects.requireNonNull(group, "GROUP mode: groupId must not be null");
                if (directory != null) throw new IllegalArgumentException("GROUP mode: directoryId must be null");
                if (entry != null) throw new IllegalArgumentException("GROUP mode: entryId must be null");
                break;
            case ALL:
                if (directory != null) throw new IllegalArgumentException("ALL mode: directoryId must be null");
                if (entry != null) throw new IllegalArgumentException("ALL mode: entryId must be null");
                if (group != null) throw new IllegalArgumentException("ALL mode: groupId must be null");
                break;
            default:
                throw new IllegalStateException("Unknown mode: " + mode);
        }
    }


    /**
     * All three ids are null, which is exactly what ALL mode requires.
     */
    @NotNull
    public static ContactDirEntryCollectorQuery createAll(@NotNull final Long orgId, @NotNull final Long userId) {
        return new ContactDirEntryCollectorQuery(orgId, userId, null, null, null,
                                             ContactDirEntryCollectorMode.ALL);
    }

    /**
     * A null entryId is rejected by validateModeIds with a NullPointerException that names ENTRY
     * mode.
     */
    @NotNull
    public static ContactDirEntryCollectorQuery createForEntry(@NotNull final Long orgId, @NotNull final Long userId, @NotNull final Long entryId) {
        return new ContactDirEntryCollectorQuery(orgId, userId, null, entryId, null,
                                             ContactDirEntryCollectorMode.ENTRY);
    }

    /**
     * A null directoryId is rejected with a NullPointerException that names DIRECTORY mode.
     */
    @NotNull
    public static ContactDirEntryCollectorQuery createForDirectory(@NotNull final Long orgId, @NotNull final Long userId, @NotNull final Long directoryId) {
        return new ContactDirEntryCollectorQuery(orgId, userId, directoryId, null, null,
                                             ContactDirEntryCollectorMode.DIRECTORY);
    }

    /**
     * A null groupId is rejected with a NullPointerException that names GROUP mode.
     */
    @NotNull
    public static ContactDirEntryCollectorQuery createForGroup(@NotNull final Long orgId, @NotNull final Long userId, @NotNull final Long groupId) {
        return new ContactDirEntryCollectorQuery(orgId, userId, null, null, groupId,
                                             ContactDirEntryCollectorMode.GROUP);
    }

    @NotNull
    public Long getOrgId() {
        return orgId;
    }

    @NotNull
    public Long getUserId() {
        return userId;
    }

    /**
     * Non-null exactly when the mode is DIRECTORY, as the constructor ensures.
     */
    @Nullable
    public Long getDirectoryId() {
        return directoryId;
    }

    /**
     * Non-null exactly when the mode is ENTRY.
     */
    @Nullable
    public Long getEntryId() {
        return entryId;
    }

    /**
     * Non-null exactly when the mode is GROUP.
     */
    @Nullable
    public Long getGroupId() {
        return groupId;
    }

    /**
     * Tells which id getter, if any, returns a value; for ALL, all three return null.
     */
    @NotNull
    public ContactDirEntryCollectorMode getMode() {
        return mode;
    }
}
