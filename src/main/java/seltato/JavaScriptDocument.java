/*
 * Serves a JavaScript resource as a template page and keeps a ReplacementState for each pattern in
 * a server-wide cache, so later requests know whether placeholder replacement or translation still
 * changes anything. The constructor marks files as cachable by their name. getTemplate and
 * loadPattern then either load the raw resource into the pattern field or return the cached
 * pattern text, translated while the state expects it. fillPlaceholders adds login session data,
 * the preview flag and the redirect URL, records whether any placeholder was found, and strips
 * bracket patterns using the session's permission set.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class contains javascript templates of the portals.
 * For every request the templates need to be analyzed to find the placeholders. Non-found placeholders don't need to
 * be searched during request handling. Documents without placeholders to replace can be cached.
 */
public class JavaScriptDocument extends HtmlTemplatePage {
    /**
     * Set from the file name in the constructor. When true, the raw resource is served and the
     * document reports itself cacheable, whatever the replacement state.
     */
    private boolean cachable;
    /**
     * Raw resource loaded on the unprocessed path; it stays null on the processed path, where the
     * text comes from the pattern cache instead.
     */
    private HttpResponse pattern;
    /**
     * Shared by every instance for the same pattern, so what one request learns about replacements
     * applies to later requests.
     */
    private ReplacementState state;

    public JavaScriptDocument(SecSignIdWebServer request, String htmlPattern, Connection connection) {
        super(request, htmlPattern, connection);
        String fileName = StringUtils.getFileName(htmlPattern);
        cachable = !fileName.startsWith("secsignid_") && !fileName.equals("custom.js")
                && !fileName.equals("login_index.js") && !fileName.startsWith("login_localBundle_");
        this.state = this.loadState();
    }

    private final ReplacementState loadState() {
        // computeIfAbsent creates a state with both flags true the first time a pattern is seen,
        // so the first request for a non-cachable file takes the processed path.
        return CacheManager.getInstance()
                .getOrCreateServerCache(JavaScriptDocument.class, String.class, ReplacementState.class)
                .computeIfAbsent(this.getHtmlPattern(), (key) -> new ReplacementState());
    }

    /**
     * True, meaning the raw resource is served, when the file is cachable or when both shared
     * flags have been cleared; a non-cachable file with a fresh state gives false.
     */
    private final boolean needsProcessing() {
        return this.cachable || !this.state.needsProcessing();
    }

    @Override
    public boolean isCacheable() {
        return this.needsProcessing();
    }

    @Override
    protected StringBuilder loadPattern(String pattern) {
        // Stores the loaded resource in the pattern field for getTemplate and returns null; a load
        // failure is logged and leaves the field as it was.
        if (this.needsProcessing()) {
            try{
                this.pattern = WebServer.loadResource(pattern, this.getOrganizationId(), true);
            } catch (Exception e) {
                Logger.logException(e, "Cannot get pattern '" + pattern + "'");
            }
            return null;
        } else {
            StringBuilder content = this.loadPatternCached(pattern, false);
            // Translation runs only while earlier requests saw it change the text.
            if (this.state.replacedLocalizedTags) {
                int before = content.length();
                content = AppContext.getInstance().getTheme(this.getOrganizationId())
                        .translateTemplate(content, this.getLanguage());
                int after = content.length();
                // Change is judged by length alone: for example, 1200 characters before and 1200
                // after clears the flag for every later request on this pattern.
                this.state.replacedLocalizedTags = before != after;
            }

            return content;
        }
    }

    @Override
    public HttpResponse getTemplate() {
        // Repeats the needsProcessing test. It loads the raw resource at most once per instance,
        // and on the processed path it returns null.
        if ((this.cachable || !this.state.needsProcessing()) && this.pattern == null) {
            this.loadPattern(this.htmlPattern);
        }
        return this.pattern;
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        super.fillPlaceholders(html);
        AbstractServerSession serverSession = this.getSession();
        // The login session is considered only for patterns whose name contains "login".
        boolean isLogin = this.htmlPattern.contains("login");
        boolean isPreview = "preview".equals(this.request.getParameter("v"));
        AuthSession2 authSession = serverSession != null ? serverSession.getAuthSession() : null;
        String currentLoginParam = null;
        if (isLogin && authSession != null) {
            // Only unexpired auth sessions in state 7, 1 or 3 fill the login parameter; otherwise
            // it stays null and is written as the text "null".
            if (authSession.getState() != 7 && authSession.getState() != 1 && authSession.getState() != 3) {
                Logger.logInfo("Found authentication session in server session object with state " + SecSignIdStateResponse.describeState(authSession.getState()) + " (" + authSession.getState() + "). Therefore will not insert auth session into html template.");
            } else {
                Date expiry = authSession.getExpiryTime();
                if ((new Date()).compareTo(expiry) < 0) {
                    String prefix = this.buildAuthSessionQuery(authSession);
                    String iconData = null;
                    if (authSession.getIconData() != null) {
                        // Icon data is Base64-decoded and read as UTF-8. If it is absent, string
                        // concatenation puts "authsessionicondata=null" into the parameter.
                        byte[] iconBytes = Base64Codec.decode(authSession.getIconData(), false);
                        iconData = new String(iconBytes, StandardCharsets.UTF_8);
                    }

                    currentLoginParam = prefix + "authsessionicondata=" + iconData;
                } else {
                    Logger.logInfo("Found authentication session in server session object which is expired at " + expiry + ". Therefore will not insert auth session into html template.");
                }
            }
        }

        // Skipped once an earlier request for this pattern found no placeholder at all.
        if (state.replacedPattern) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%ispreview%", String.valueOf(isPreview));
            replacements.put("%currentlogin_param%", String.valueOf(currentLoginParam));
            replacements.put("%redirect%", this.getRedirectUrl());
            replacements.put("%servicename_value%", "Acme Service");
            Set<String> replaced = new HashSet<>();
            StringUtils.replacePlaceholders(html, replacements, replaced, new HashSet<>(), false, false);
            // replaced collects only the placeholders actually found in html. An empty set clears
            // the shared flag, so later requests skip this step.
            boolean replacedAny = !replaced.isEmpty();
            if (replacedAny) {
                Logger.logVerbose("Found pattern to be replaced in javascript document '" + this.getHtmlPattern() + "'.");
            } else {
                Logger.logVerbose("Found no pattern to be replaced in javascript document '" + this.getHtmlPattern() + "'. Will add javascript to list of cachable javascript documents.");
            }

            this.state.replacedPattern = replacedAny;
        } else {
            Logger.logVerbose("No pattern replacements in javascript document '" + this.getHtmlPattern() + "'.");
        }

        // Uses the permission set that PermalinkPageHandler cached for this session, when one
        // exists, to remove bracket patterns.
        if (this.session != null) {
            PermalinkPageHandler.PermissionMap permissions =
                    CacheManager.getInstance().sessionCacheFor(PermalinkPageHandler.class, this.session, String.class, PermalinkPageHandler.PermissionMap.class)
                            .get("dataProcessRights-DeleteBracket-Set");
            if (permissions != null) {
                StringUtils.removeBracketPatterns(html, permissions.getPermissions());
            }
        }
    }

    /**
     * Records, for each pattern, whether placeholder replacement and translation still changed
     * anything. Both flags start true and are cleared by fillPlaceholders and loadPattern when
     * nothing changed.
     */
    static class ReplacementState {
        boolean replacedPattern = true;
        boolean replacedLocalizedTags = true;

        public ReplacementState() {
        }

        public boolean needsProcessing() {
            return this.replacedPattern || this.replacedLocalizedTags;
        }

        @Override
        public String toString() {
            return "(replacedPattern: " + this.replacedPattern + ", replacedLocalizedTags:" + this.replacedLocalizedTags + ")";
        }
    }
}
