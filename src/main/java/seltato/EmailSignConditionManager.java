/*
 * Manages an organization's e-mail signing conditions. replaceConditions copies the current rows,
 * sorted by index, to a history service, deletes them and stores the new list.
 * findConditionsSorted reads the stored rows back in index order. findCondition builds a single
 * condition from server configuration instead of stored rows. deleteByOrgId removes every row of
 * an organization.
 */
package seltato;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;

/**
 * {@link EmailSignConService} implementation.
 *
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailSignConditionManager implements EmailSignConService {

    /**
     * Reads, deletes and saves the stored EmailSignCon rows through example objects.
     */
    @Injectable
    private EmailSignConDao2 conditionDao;
    /**
     * Receives the previous conditions before replaceConditions deletes them.
     */
    @Injectable
    private EmailSignConHistService conditionService;
    /**
     * Source of the server-wide SMTP sign settings that findCondition reads.
     */
    @Injectable
    private ConfigProvider configService;

    @Override
    public List<EmailSignCon> replaceConditions(@NotNull List<EmailSignTO> conditions, @NotNull Long orgId, @NotNull Long userId)
            throws DaoException, BoException, StatusException {
        Objects.requireNonNull(conditions, "Can not update condition list: list is null");
        Objects.requireNonNull(orgId, "Can not update condition list: orgId is null");
        Objects.requireNonNull(userId, "Can not update condition list: userIdId is null");
        // Entries with a null or empty e-mail address are dropped before indexing, so they leave
        // no gap in the indexes.
        List<EmailSignTO> nonEmpty = conditions.stream()
                .filter(condition -> !StringUtils.isNullOrEmpty(condition.getEmailAddress()))
                .collect(Collectors.toList());
        // Indexes run consecutively from 0 in the filtered order: for [a, empty, b], a gets 0 and
        // b gets 1. Each entry also gets the caller's orgId and userId.
        List<EmailSignCon> result = IntStream.range(0, nonEmpty.size())
                .mapToObj(i -> {
                    EmailSignCon cond = nonEmpty.get(i).toEmailSignCon();
                    cond.setConditionIndex(i);
                    cond.setOrgId(orgId);
                    cond.setUserId(userId);
                    return cond;
                })
                .collect(Collectors.toList());
        // An example holding only orgId matches every condition of the organization, so the delete
        // below removes the whole old list. The history copy must be taken before that delete,
        // because afterwards findConditionsSorted would find nothing to archive.
        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);
        // Create EmailSignConHist for old values
        conditionService.saveAll(findConditionsSorted(orgId));
        // Delete old values from EmailSignCon
        conditionDao.delete(con);
        // Add new values to EmailSignCon
        conditionDao.saveAll(result);
        return result;
    }

    @Override
    public List<EmailSignCon> findConditionsSorted(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "Can not get sorted list: orgId is null");
        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);
        // Sorting by conditionIndex returns the list in the order that replaceConditions assigned.
        con.setOrderBy("conditionIndex ASC");
        return conditionDao.findMatching(con);
    }

    @Nullable
    @Override
    public EmailSignCon findCondition(Long orgId) {
        // Stored conditions are not consulted here; the result comes only from server
        // configuration, and orgId is copied in without a check, null included.
        ServerOptions options = configService.getConfig();
        String signCondition = options.getSmtpSignCondition();
        boolean includeSigInPdf = options.isSmtpSignIncludeSigInPdf();
        // When no sign condition is configured, the method returns no condition, so callers must
        // handle null.
        if (StringUtils.isNullOrEmpty(signCondition)) {
            return null;
        }
        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);
        con.setSignCondition(signCondition);
        con.setConditionIndex(1);
        // Signature mode is 4 when the configuration asks to include the signature in PDFs,
        // otherwise 0.
        con.setSignatureMode(includeSigInPdf ? 4 : 0);
        return con;
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(orgId, "Can not delete all EmailSignCon objects for null orgId");
        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);
        // The delete's long result is returned as is, and a DaoException becomes a StatusException
        // that carries the orgId.
        try {
            return conditionDao.delete(con);
        } catch (DaoException daoException) {
            throw new StatusException(
                    "Could not delete EmailSignCon objects for orgId " + orgId, daoException);
        }
    }

}
