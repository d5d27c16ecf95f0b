/*
 * Builds a ProtocolFactory from a copy of a source portfolio, set to type 33 and stamped with the
 * reference date and session user. The factory also gets the organisation's workflow
 * configuration, the protocol configuration from WorkflowProtocolConfigService2, and the injected
 * repository and connection.
 */
package seltato;

import java.sql.Connection;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowProtocolUtilFactory implements ProtocolUtilFactory {
    @Injectable
    private AppContext protocolRepository;

    @Injectable
    private Connection connection;

    @Injectable
    private WorkflowConfigService2 contextService;

    @Injectable
    private WorkflowProtocolConfigService2 protConfService;


    @Override
    public ProtocolFactory createProtocolUtil(@NotNull Long orgId, @NotNull Long sessionUserId, WorkflPortfolio sourcePortfolio, Date refDate) throws ErrorCodeException {
        // A null orgId or sessionUserId throws NullPointerException before any portfolio is
        // copied.
        Objects.requireNonNull(orgId, "Can not getProtocolUtilForInvalidation: orgId is null");
        Objects.requireNonNull(sessionUserId, "Can not getProtocolUtilForInvalidation: sessionUserId is null");

        // The setters below act on the object copyBo returns, not on sourcePortfolio itself.
        WorkflPortfolio newPortfolio = BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).copyBo(sourcePortfolio);
        newPortfolio.setPortfolioType(33);
        // The sign mode comes from toStatusGroup with the same 33 set as the type, so changing one
        // literal without the other would make them disagree.
        newPortfolio.setPortfolioSignMode(WorkflPfStatusDao.toStatusGroup(33));
        newPortfolio.setDateCreated(refDate);
        newPortfolio.setCreatedBy(sessionUserId);

        WorkflProtConf protConf = getProtConf(orgId);
        //noinspection UnnecessaryLocalVariable
        ProtocolFactory protUtil = new ProtocolFactory
                (newPortfolio,
                        contextService.getWorkflowConfig(orgId),
                        protConf,
                        protocolRepository,
                        connection);

        return protUtil;
    }

    @Override
    public WorkflProtConf getProtConf(Long orgId) throws ErrorCodeException {
        return protConfService.getProtocolConfig(orgId);
    }
}
