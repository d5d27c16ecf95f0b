/*
 * Renders the component catalog page from HTML fragments; it supports only GET and produces no
 * data. getTemplateBuilder loads twenty templates in a fixed order, the catalog pattern first and
 * then the signature-portal config and the individual component patterns. Each one is appended to
 * the first, so the page shows the sections in that order. executeGet leaves resultMap untouched,
 * and POST and PUT are rejected.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class ComponentCatalogResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return methodsGet;
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // The first loaded builder is the one returned; every later fragment is appended to it, so
        // reordering these lines reorders the page.
        StringBuilder template = loadTemplate("pattern/pattern_componentcatalog.html");
        template.append(loadTemplate("signatureportal/signatureportal_signature_spconfig.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_formbuildercanvas.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_dialog.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_busyspinner.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_collapsible.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_dynamic_rows.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_inputhelper.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_filterui.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_inputlookup.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_sortablelist.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_annotation.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_header_search.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_draggable.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_notification.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_modal.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_content_elements.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_tabcontainer.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_docviewer.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_datetimepicker.html"));
        return template;
    }

    /**
     * GET needs no permission check or data here; the whole response comes from
     * getTemplateBuilder.
     */
    @Override
    protected void executeGet(AppContext context, Connection connection) {
        
    }

    @Override
    protected void executePost(AppContext context, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext context, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }
    
    
    
}
