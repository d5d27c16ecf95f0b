/*
 * Archives email signature conditions. convertToHistory copies each condition into a new history
 * record, and saveAll stores those copies in one DAO batch. deleteByOrgId removes every history
 * row of an organisation through an example object carrying only its orgId.
 */
package seltato;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignConHist;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailSignConHistServiceImpl implements EmailSignConHistService {

    @Injectable
    private EmailSignConHistDao2 emailSignConHistDao;

    /**
     * Copies the id, orgId, user id (as condition user id), condition index and signature mode
     * into a fresh record. A null condition throws NullPointerException.
     */
    public EmailSignConHist convertToHistory(@NotNull EmailSignCon signCon) {
        Objects.requireNonNull(signCon);
        final EmailSignConHist emailSignConHist = new EmailSignConHist();
        emailSignConHist.setEmailSignConId(signCon.getId());
        emailSignConHist.setOrgId(signCon.getOrgId());
        emailSignConHist.setConditionUserId(signCon.getUserId());
        emailSignConHist.setConditionIndex(signCon.getConditionIndex());
        emailSignConHist.setSignatureMode(signCon.getSignatureMode());
        return emailSignConHist;
    }

    @Override
    public void saveAll(@Nullable List<EmailSignCon> signConList) throws DataAccessException {
        // A null list is ignored, while an empty list still goes to the DAO as an empty batch.
        if (signConList == null) {
            return;
        }
        final List<EmailSignConHist> historyList = signConList.stream()
                .map(this::convertToHistory)
                .collect(Collectors.toList());
        emailSignConHistDao.saveAll(historyList);
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(orgId, "Can not delete all EmailSignConHist objects for null orgId");
        final EmailSignConHist emailSignConHist = new EmailSignConHist();
        emailSignConHist.setOrgId(orgId);
        try {
            return emailSignConHistDao.delete(emailSignConHist);
        } catch (final DataAccessException e) {
            throw new StatusException("Could not delete EmailSignConHist objects for orgId " + orgId, e);
        }
    }
}
