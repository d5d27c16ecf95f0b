/*
 * Turns live email encryption conditions into history records and stores or removes them through
 * the history DAO. saveAll maps each condition with convertToHistory before one batch save.
 * deleteByOrgId removes an organisation's history rows through an example object that carries only
 * its orgId.
 */
package seltato;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailEncrConHist;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailEncrConHistServiceImpl implements EmailEncrConditionStore {

    @Injectable
    private EmailEncrConHistDao2 emailEncrConHistDao;

    /**
     * Builds a fresh history record on each call. The condition's id becomes the reference to it,
     * and its user id becomes the condition user id. A null condition throws NullPointerException.
     */
    public EmailEncrConHist convertToHistory(@NotNull EmailEncrCon con) {
        Objects.requireNonNull(con);
        final EmailEncrConHist emailEncrConHist = new EmailEncrConHist();
        emailEncrConHist.setEmailEncrConId(con.getId());
        emailEncrConHist.setOrgId(con.getOrgId());
        emailEncrConHist.setConditionUserId(con.getUserId());
        emailEncrConHist.setConditionIndex(con.getConditionIndex());
        emailEncrConHist.setHistoryIndex(con.getHistoryIndex());
        return emailEncrConHist;
    }

    @Override
    public void saveAll(@Nullable List<EmailEncrCon> conList) throws DaoException {
        // A null list is accepted and saves nothing, while an empty list still reaches the DAO as
        // an empty batch.
        if (conList == null) {
            return;
        }
        final List<EmailEncrConHist> historyList = conList.stream()
                .map(this::convertToHistory)
                .collect(Collectors.toList());
        emailEncrConHistDao.saveAll(historyList);
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(orgId, "Can not delete all EmailEncrConHist objects for null orgId");
        final EmailEncrConHist emailEncrConHist = new EmailEncrConHist();
        emailEncrConHist.setOrgId(orgId);
        try {
            return emailEncrConHistDao.delete(emailEncrConHist);
        } catch (final DataAccessException e) {
            throw new StatusException("Could not delete EmailEncrConHist objects for orgId " + orgId, e);
        }
    }
}
