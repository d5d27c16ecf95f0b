/*
 * Loads a workflow portfolio by ID for an organisation. It checks a session cache (only when the
 * session is active), then a request cache, then the DAO. Only portfolios with a bulk sign group
 * ID are read from or stored in the session cache, while every portfolio loaded from the DAO goes
 * into the request cache. The short overload always allows cache use.
 */
package seltato;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowPortfolioService4 {
    @Injectable
    private WorkflPortfolioDao portfolioRepository;

    public WorkflPortfolio getPortfolio(Long orgId, Long portfolioId, @Nullable SecSignSession session) throws ErrorCodeException {
        return getPortfolio(orgId, portfolioId, true, session);
    }

    /**
     * useCache false skips both cache reads, but the loaded portfolio is still written to the
     * caches afterwards.
     */
    public WorkflPortfolio getPortfolio(Long orgId, Long portfolioId, boolean useCache, @Nullable SecSignSession session) throws ErrorCodeException {
        if (portfolioId == null) {
            throw new ErrorCodeException("Cannot get workflow portfolio. Workflow portfolio ID is null.", 400);
        }

        Cache portfolioCache = CacheManager.getInstance().requestCache(getClass(), Long.class, WorkflPortfolio.class);
        Cache sessionCache = null;
        if (session != null && session.isActive()) {
            sessionCache = CacheManager.getInstance().sessionCacheFor(getClass(), session, Long.class, WorkflPortfolio.class);
        }

        if(useCache && sessionCache != null){
            // A session entry without a bulk sign group ID is passed over, and the request cache
            // or the DAO decides instead.
            if(sessionCache.get(portfolioId) != null && ((WorkflPortfolio) sessionCache.get(portfolioId)).getBulkSignGroupId() != null){
                return (WorkflPortfolio) sessionCache.get(portfolioId);
            }
        }

        // A cache hit returns without the orgId check below, which runs only on portfolios loaded
        // from the DAO.
        if(useCache && portfolioCache.get(portfolioId) != null){
            return (WorkflPortfolio) portfolioCache.get(portfolioId);
        }
        WorkflPortfolio portfolio;
        try {
            portfolio = portfolioRepository.findByKey(portfolioId);
        } catch (DaoException e) {
            throw new ErrorCodeException("Workflow portfolio with ID '" + portfolioId + "' could not be found.", e);
        }
        if (portfolio == null) {
            throw new ErrorCodeException("Workflow portfolio with ID '" + portfolioId + "' could not be found.");
        } else if (!SoapRequestUtils.numericEquals(portfolio.getOrgId(), orgId)) {
            throw new ErrorCodeException("Cannot get portfolio with ID '" + portfolioId + ".", 403);
        }
        portfolioCache.put(portfolioId, portfolio);
        // sessionCache is non-null only if the session was active earlier, but isActive is asked
        // again before storing.
        if(sessionCache != null && session.isActive() && portfolio.getBulkSignGroupId() != null){
            sessionCache.put(portfolioId, portfolio);
        }
        return portfolio;
    }
}
