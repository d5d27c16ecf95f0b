package seltato;

/**
 * {@link ConfigProvider} implementation: the server options of the running context.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class ConfigProviderImpl implements ConfigProvider {

    @Injectable
    private AppContext context;

    @Override
    public ServerOptions getConfig() {
        // Asked on every call; nothing is cached here.
        return context.getServerOptions();
    }
}
