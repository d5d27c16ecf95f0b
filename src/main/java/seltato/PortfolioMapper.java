package seltato;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Turns portfolios into the maps of the JSON responses.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.STATELESS)
public class PortfolioMapper {

    /**
     * Puts the attributes of the portfolio (byte arrays left out) into the target map and returns
     * it, so that a caller can pass an ordered map to keep the attribute order.
     */
    @NotNull
    public Map<String, Object> toMap(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> target) {
        // Keys already in target are overwritten by the portfolio's attributes; other keys stay.
        target.putAll(BusinessLogic.boToMap(portfolio));
        return target;
    }

    /**
     * Adds the state of the process of the portfolio to the map: status, status message and error
     * message.
     */
    public void addProcessDetails(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> target) {
        // These three keys overwrite values of the same name already in the map.
        target.put("portfoliostatus", portfolio.getPortfolioStatus());
        target.put("portfoliostatusmsg", portfolio.getPortfolioStatusMsg());
        target.put("portfolioerrormsg", portfolio.getPortfolioErrorMsg());
    }
}
