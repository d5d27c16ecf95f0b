package seltato;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import welroren.bo.OrgConfig;

/**
 * Handler for a named server that builds the REST request handler for that
 * server name and resolves theme texts from a settings map.
 */

public class SamlIdpHandler extends SecSignIdWebServer {
    private String serverName;

    private static final Map<String, String> placeholderDefaults;

    static {

        // The default value for the server-version placeholder, shared by all instances.
        Map mapBuilder = new HashMap();
        mapBuilder.put("%secsignidserverversion%", "preview");

        placeholderDefaults = Collections.unmodifiableMap(mapBuilder);
    }

    public SamlIdpHandler(String serverName, ServerConnection securityContext, HttpRequest3 requestContext,
            RequestPath requestPath, Long orgId, AbstractServerSession sessionInfo) {
        super(securityContext, requestContext, requestPath, orgId, sessionInfo);
        this.serverName = serverName;

    }

    /**
     * The same unmodifiable map is returned on every call, so callers cannot change it.
     */
    @Override
    public Map<String, String> getExtraParameters() {
        return placeholderDefaults;
    }

    /**
     * Builds a request path from the normalized server name.
     */

    @Override
    public RequestPath getPath() {
        // A new path is built on every call from the normalized serverName, without query
        // parameters. The request path passed to the constructor is not used here.
        return new SamlContext(StringUtils.normalizePath(serverName), null);
    }

    /**
     * Creates the REST request handler whose class is found by the server name.
     * 
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     */

    public RestRequestHandler buildSamlHandler()
            throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // The handler class is chosen by serverName. Lookup and reflection failures pass straight
        // to the caller.
        return RestRequestFactory.createByName(RestRequestFactory.findRestClassName(serverName),
                getServerConnection(), getRequestContext(), getPath(), getOrgId(), getServerSession());
    }

    /**
     * Creates a theme that resolves its texts from the given settings.
     */

    public OrgTheme createSession(Map<String, ?> settings, OrgConfig config) {

        // The theme is bound to the session's organisation id.
        return new OrgSamlSession(getSessionOrgId(), settings, config);
    }

    /**
     * Theme that looks up texts in the settings map by locale and key.
     */

    private class OrgSamlSession extends OrgTheme {

        private Map<String, Object> settings;

        public OrgSamlSession(Long orgId, Map<String, ?> settings, OrgConfig config) {

            super(orgId);

            // The map is not copied, so later changes to it are seen by the theme.
            this.settings = (Map<String, Object>) settings;
            this.config = config;

        }

        @Override
        protected String resolveFromDatabase(Long errorCode, String locale, Connection conn,
                Supplier<String> defaultValueProducer) {

            // Without a reference name, the default is returned and the settings are not read.
            String reference = OrgThemeTextDao.nameForReference(config, errorCode);

            if (reference == null)
                return defaultValueProducer.get();

            return lookupValue(settings, reference, locale, defaultValueProducer);
        }

        @Override
        protected String resolveText(String key, String values, String locale) {
            // If the key is missing from the settings, the text falls back to the translation of
            // values.
            return lookupValue(settings, key, locale, () -> getTranslatedText(values, locale));
        }

        protected String lookupValue(Map<String, Object> map, String key, String locale,
                Supplier<String> defaultValueProducer) {
            // The layout is settings[locale][key]["value"]. A missing locale or key level returns
            // the default.
            Map referenceMap = MapValues.getMap(map, locale);

            if (referenceMap == null)
                return defaultValueProducer.get();

            Map entryMap = MapValues.getMap(referenceMap, key);

            if (entryMap == null)
                return defaultValueProducer.get();

            return MapValues.getString(entryMap, new String[] { "value" });
        }

    }

    /*
     * Request path
     */

    private class SamlContext extends RequestPath {

        protected SamlContext(String path, String params) {
            super(path, params);
        }

    }
}
