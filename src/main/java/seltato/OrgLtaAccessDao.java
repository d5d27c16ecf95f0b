package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.secpki.bo.CertificateConf;
import welroren.secpki.bo.OrgLTAAccess;

/**
 * DAO for the org LTA access table: maps recipients to org ids and resolves an org's public LTA
 * org through its certificate config.
 */
public class OrgLtaAccessDao extends BusinessLogic<OrgLTAAccess> {

    public OrgLtaAccessDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected OrgLTAAccess newBo() {
        return new OrgLTAAccess();
    }

    /**
     * Fetches orgIDs by recipients. For each org entry in the table, the recipients strings are split up.
     * As soon as at least one recipients string equals one of the given recipients, the org id of the
     * org is added to the set. By that way a org without recipients is never added to the set.
     *
     * @param recipientsSplit Recipients to test, compared case-insensitively.
     * @param con             The JDBC connection to the database.
     * @return Set with orgids.
     * @throws SQLException Error while reading the database.
     */
    public Set<Long> findOrgIdsByRecipients(final Set<String> recipientsSplit, final Connection con) throws SQLException {
        // A null set returns an empty set before any database access. Elements must not be null,
        // because each one is lowercased.
        if (recipientsSplit == null) {
            return Collections.emptySet();
        }

        // The whole table is loaded and matched in memory, so the cost grows with the number of
        // rows, not with the number of recipients.
        final List<OrgLTAAccess> allAccess = loadAll(con);
        if (allAccess.isEmpty()) {
            return Collections.emptySet();
        }

        // Lowercasing the input once lets each stored recipient be matched with a single set
        // lookup.
        final Set<String> lowerCaseRecipients = recipientsSplit.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        final Set<Long> retVal = new HashSet<>();
        for (final OrgLTAAccess access : allAccess) {
            final String value = access.getRecipients();

            if (value == null || value.isEmpty()) {
                continue;
            }
            final String[] splitted = StringUtils.split(value, ';');
            if (splitted == null || splitted.length < 1) {
                continue;
            }
            for (final String recipient : splitted) {
                if (lowerCaseRecipients.contains(recipient.trim().toLowerCase())) {
                    retVal.add(access.getOrgId());
                    // One match is enough for an org, so its remaining recipients are not checked.
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Returns the org that is configured for public LTA access in the certificate config of the given org.
     *
     * @param orgId Is he id of that org which is the config org of the searched org.
     * @param con   The JDBC connection to the database.
     * @return The org for which the org with id {@code orgId} has configured public LTA access.
     * <br /> {@code null} if there is no such org.
     * @throws StatusException Error while reading the certificate configuration.
     * @throws SQLException Any exception during database processing.
     */
    public Org getOrg(final @NotNull Long orgId, final Connection con) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get org for public LTA access. Config org ID is null.");

        // getConfig substitutes a default config when the org has none, so certConf is never null
        // here.
        final CertificateConf certConf = BusinessLogicRegistry.getInstance(CertificateConfDao.class).getConfig(orgId, con);
        final String orgShortName = certConf.getOrgShortNameLTA();
        // If no LTA short name is configured, there is no public LTA org and the result is null.
        if (StringUtils.isNullOrEmpty(orgShortName)) {
            return null;
        }

        return BusinessLogicRegistry.getInstance(OrgDao.class).getOrgByShortName(con, orgShortName);
    }

    /**
     * Delete the orgLtaAccess entry for the given orgId.
     *
     * @param orgId Id of the org for which the orgLtaAccess should be deleted.
     * @param con The JDBC connection to the database.
     * @return Number of deleted entries in orgLtaAccess table.
     *
     * @throws StatusException Error while creating query criteria.
     * @throws SQLException Error while deleting the orgLtaAccess object.
     */
    public long deleteByOrgId(@NotNull final Long orgId, final Connection con) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot delete org LTA access entry. OrgId is null.");

        // The example carries only orgId, so every row of that org is deleted. The return value
        // counts them, and 0 means there was nothing to delete.
        final OrgLTAAccess orgLTAAccess = new OrgLTAAccess();
        orgLTAAccess.setOrgId(orgId);
        return deleteBoCount(orgLTAAccess, con);
    }
}
