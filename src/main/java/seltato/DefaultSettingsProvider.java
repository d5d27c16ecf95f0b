/*
 * Supplies the settings object for the current request's session, caching a single
 * PortfolioCollector under this provider's interface in that session cache.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class DefaultSettingsProvider implements SettingsProvider {

    @Injectable
    private SecSignSession cache;

    /**
     * Provide "settings" for Portfolio class.
     *
     * @return portfolio settings
     */
    @Override
    @NotNull
    public PortfolioCollector getSettings() {
        // The fixed key 0L holds the only entry, and a new PortfolioCollector is built with its
        // no-argument constructor when that key has none.
        return CacheManager.getInstance().sessionCacheFor(SettingsProvider.class, cache, Long.class, PortfolioCollector.class)
                .getOrCompute(0L, PortfolioCollector::new);
    }
}
