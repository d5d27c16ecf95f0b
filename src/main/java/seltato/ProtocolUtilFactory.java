/*
 * Contract for building a ProtocolFactory from an organisation, session user, source portfolio and
 * reference date, and for fetching an organisation's protocol configuration.
 */
package seltato;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

public interface ProtocolUtilFactory {
    ProtocolFactory createProtocolUtil(@NotNull Long orgId, @NotNull Long sessionUserId, WorkflPortfolio sourcePortfolio, Date refDate) throws ErrorCodeException;

    WorkflProtConf getProtConf(Long orgId) throws ErrorCodeException;
}
