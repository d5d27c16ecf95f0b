package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Page that loads no page data.
 */
public class SignaturePortalEmptyPage extends SignaturePortalBasePage {

    /**
     * Uses ActionConstants.SUPPORTED instead of the base set. No base pageData keys are loaded.
     */
    @Override
    protected Set<Integer> getSupportedIds() {
        return ActionConstants.SUPPORTED;
    }

    // Template methods

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadPageData(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // nothing to do
    }
}
