package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowContext;

/**
 * Loads, lists, stores and deletes signature annotation configurations for an organization,
 * optionally narrowed to a workflow context. Reads go through InheritableConfigManager, whose
 * callbacks query the annotation DAO by example with the wrapper's org ID. When nothing is stored
 * or loading fails, defaultAnnotation builds an annotation with SigAnnotationBuilder, which the
 * single-type getters return instead. getAnnotationsByType combines the stored list with defaults
 * for every type in SigAnnotType.TYPES. Static helpers turn an annotation into its display size or
 * into a map with Base64-encoded images.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class SigAnnotationService {

    @Injectable
    private AppContext annotConfigStore;

    @Injectable
    private Connection connection;

    @Injectable
    private InheritableConfigManager dataAccess;

    public static SigAnnotationDao getAnnotationDao() {
        // Fetched from the repository registry on each call and cast to SigAnnotationDao.
        return (SigAnnotationDao) InheritableConfigManager.getRepository(SigAnnotation.class);
    }

    /**
     * Set on the query example in place of a context ID whenever no workflow context is given.
     */
    private static final String[] contextFilterFields = new String[]{"WorkflowContextId"};

    @NotNull
    public SigAnnotation getAnnotationForType(int sigAnnotType, @NotNull Long orgId) {
        // Passes a null context, so the query uses contextFilterFields instead of a context ID.
        return getAnnotationForType(sigAnnotType, null, orgId);
    }

    /** Same as {@link #getAnnotationForType(int, WorkflowContext, Long)}. */
    @NotNull
    public SigAnnotation getSetting(int sigAnnotType, WorkflowContext context, @NotNull Long orgId) {
        return getAnnotationForType(sigAnnotType, context, orgId);
    }

    @NotNull
    public SigAnnotation getAnnotationForType(int sigAnnotType, WorkflowContext context, @NotNull Long orgId) {
        SigAnnotation result = null;
        // SQL and status failures from the manager are logged and fall through to the default
        // built below.
        try {
            result = dataAccess.getConfig(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG,
                    (wrapper) -> {
                        try {
                            return queryAnnotation(sigAnnotType, context, wrapper.getOrgId());
                        } catch (SQLException | StatusException e) {
                            throw new SeltaToStateException("Could not load signature annotation for type " + sigAnnotType + ": " + e.getMessage(), e);
                        }
                    },
                    connection);
        } catch (SQLException | StatusException ex) {
            Logger.logException(ex, "Could not load the signature annotation config for type " + sigAnnotType + ". Will return default signature annotation config object.");
        }
        // Also covers a manager call that yields no result.
        if (result == null) {
            result = defaultAnnotation(sigAnnotType, context, orgId);
        }
        return result;
    }

    @NotNull
    private SigAnnotation queryAnnotation(int sigAnnotType, WorkflowContext context, @NotNull Long orgId) throws StatusException, SQLException {
        // A null orgId ends in a NullPointerException before any query is run.
        Objects.requireNonNull(orgId, "Cannot get signature annotation for type " + sigAnnotType + ". OrgId is null.");
        SigAnnotation exampleAnnot = new SigAnnotation();
        exampleAnnot.setOrgId(orgId);
        exampleAnnot.setTypeId(sigAnnotType);
        if (context != null) {
            exampleAnnot.setWorkflowContextId(context.getId());
        } else {
            exampleAnnot.setContextFilterFields(contextFilterFields);
        }
        List<SigAnnotation> annotations = getAnnotationDao().findByExample(exampleAnnot, connection);
        // No match yields a built default rather than null; with several matches the first one the
        // DAO returns is used.
        if (annotations.isEmpty()) {
            return defaultAnnotation(sigAnnotType, context, orgId);
        }
        return annotations.get(0);
    }

    public SigAnnotation loadAnnotation(@NotNull Long annotId, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        // Loads by ID through the manager, with no fallback to a default.
        return (SigAnnotation) dataAccess.getConfigById(annotId, orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, connection);
    }

    @NotNull
    public SigAnnotation defaultAnnotation(int sigAnnotType, WorkflowContext context, @NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot get default signature annotations for type. OrgId is null.");
        // A context of another org is rejected, so a default never carries a foreign context ID:
        // orgId 5 with a context of org 7 throws IllegalArgumentException.
        if (context != null && !Objects.equals(context.getOrgId(), orgId)) {
            throw new IllegalArgumentException("Cannot get signature annotations for org. The given context belongs to a different org.");
        }
        // The builder gets annotConfigStore and the connection and creates the annotation for
        // orgId and the given type.
        SigAnnotation annot = SigAnnotationBuilder.createAnnotation(orgId, sigAnnotType, annotConfigStore, connection);
        if (context != null) {
            annot.setWorkflowContextId(context.getId());
        }
        return annot;
    }

    public Map<Integer, SigAnnotation> getAnnotationsByType(@NotNull Long orgId, WorkflowContext context) throws SQLException, StatusException, ErrorCodeException {
        final List<SigAnnotation> annotations = listAnnotations(orgId, context);
        // Stored annotations win over defaults, and every type in SigAnnotType.TYPES missing from
        // the list gets a default.
        return mergeWithDefaults(annotations, context, orgId);
    }

    public List<SigAnnotation> listAnnotations(@NotNull Long orgId, WorkflowContext context) throws StatusException, SQLException, ErrorCodeException {
        Objects.requireNonNull(orgId, "Cannot get signature annotations for org. OrgId is null.");
        // Same guards as defaultAnnotation: a non-null orgId and a context of the same org.
        if (context != null && !Objects.equals(context.getOrgId(), orgId)) {
            throw new IllegalArgumentException("Cannot get signature annotations for org. The given context belongs to a different org.");
        }
        SigAnnotation exampleAnnot = new SigAnnotation();
        exampleAnnot.setOrgId(orgId);
        if (context != null) {
            exampleAnnot.setWorkflowContextId(context.getId());
        } else {
            exampleAnnot.setContextFilterFields(contextFilterFields);
        }
        return dataAccess.getConfigListByPattern(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, exampleAnnot, connection);
    }

    public void saveAnnotation(@NotNull SigAnnotation sigAnnotConfig, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        dataAccess.insertConfig(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, sigAnnotConfig, connection);
    }

    public void updateAnnotation(@NotNull Long orgId, @NotNull SigAnnotation annotConfig, @NotNull Long annotId) throws SQLException, StatusException, ErrorCodeException {
        dataAccess.updateConfigById(annotId, orgId, annotConfig, ConfigName.SIGNATURE_ANNOTATION_CONFIG, connection);
    }

    public long deleteAnnotation(@NotNull SigAnnotation annotConfigFilter, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException {
        Objects.requireNonNull(annotConfigFilter, "Cannot delete signature annotation. SigAnnotation is null.");
        // Matches are listed first so their dependent options can be removed by annotation ID
        // before the annotations themselves; with no match nothing is deleted and 0 is returned.
        final List<SigAnnotation> annots = dataAccess.getConfigListByPattern(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, annotConfigFilter, connection);
        if (annots.isEmpty()) {
            return 0;
        }
        WfPfAnnotOptionsDao annotOptionsDao = BusinessLogicRegistry.getInstance(WfPfAnnotOptionsDao.class);
        for (SigAnnotation annot : annots) {
            annotOptionsDao.deleteOptionBySigAnnotationId(annot.getId(), connection);
        }
        // Deletes with the same filter used for the lookup; the returned count comes from the
        // manager.
        return dataAccess.deleteConfigPattern(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, annotConfigFilter, connection);
    }

    public long deleteAnnotationsForOrg(@NotNull Long workflowCtxId, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException {
        final SigAnnotation annotFilter = new SigAnnotation();
        // Matches the annotations of this workflow context within orgId.
        annotFilter.setWorkflowContextId(workflowCtxId);
        annotFilter.setOrgId(orgId);
        return dataAccess.deleteConfigPattern(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, annotFilter, connection);
    }

    public List<SigAnnotation> listAnnotationsByOrg(@NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException {
        final SigAnnotation example = new SigAnnotation();
        example.setOrgId(orgId);
        return dataAccess.getConfigListByPattern(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, example, connection);
    }

    public void insertAnnotation(@NotNull SigAnnotation sigAnnotConfig, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        dataAccess.insertConfigWith(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, sigAnnotConfig,
                (wrapper, annotation) -> {
                    try {
                        // The callback inserts through the DAO under the wrapper's org ID and
                        // wraps checked failures in SeltaToStateException.
                        getAnnotationDao().insert(annotation, wrapper.getOrgId(), connection);
                    } catch (SQLException | StatusException ex) {
                        throw new SeltaToStateException("Cannot insert signature annotation instance: " + ex.getMessage(), ex);
                    }
                },
                connection);
    }

    public void modifyAnnotation(@NotNull SigAnnotation sigAnnotConfig, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        dataAccess.updateConfigWith(orgId, ConfigName.SIGNATURE_ANNOTATION_CONFIG, sigAnnotConfig,
                (wrapper, annot) -> {
                    try {
                        getAnnotationDao().update(annot, wrapper.getOrgId(), connection);
                        // Reports a fixed count of 1 to the manager once the DAO update returns.
                        return 1l;
                    } catch (SQLException | StatusException e) {
                        throw new SeltaToStateException(e.getMessage(), e);
                    }
                },
                connection);
    }

    public static ImageDimension getAnnotationDimension(@NotNull SigAnnotation sigAnnot) {
        Objects.requireNonNull(sigAnnot, "Cannot get dimension set in signature annotation config. SigAnnotConfig is null.");
        // Missing dimensions default to 220 by 70; a width of 300 with no height gives 300 by 70.
        int width = (sigAnnot.getWidth() == null) ? 220 : sigAnnot.getWidth();
        int height = (sigAnnot.getHeight() == null) ? 70 : sigAnnot.getHeight();
        return new ImageDimension(width, height);
    }

    public static Map<String, Object> annotationToMap(@NotNull SigAnnotation annot) {
        // Adds the ID and type ID under explicit keys next to the generic bean map.
        Map<String, Object> configChanges = BusinessLogic.boToMap(annot);
        configChanges.put("sigannotationid", annot.getId());
        configChanges.put("sigannottypeid", annot.getTypeId());

        // Each image is stored as Base64 text plus a MIME type detected from its bytes; absent
        // images still put both keys with null values, so the map always carries all four image
        // keys.
        if (annot.getSignerIcon() != null) {
            final byte[] signerIconBytes = annot.getSignerIcon();
            configChanges.put("signericonimg", Base64Codec.encode(signerIconBytes));
            configChanges.put("signericonimgmimetype", HashEncoder.mimeTypeOf(signerIconBytes));
        } else {
            configChanges.put("signericonimg", null);
            configChanges.put("signericonimgmimetype", null);
        }

        if (annot.getBackgroundImage() != null) {
            final byte[] backgroundBytes = annot.getBackgroundImage();
            configChanges.put("backgroundimg", Base64Codec.encode(backgroundBytes));
            configChanges.put("backgroundimgmimetype", HashEncoder.mimeTypeOf(backgroundBytes));
        } else {
            configChanges.put("backgroundimg", null);
            configChanges.put("backgroundimgmimetype", null);
        }
        return configChanges;
    }

    private Map<Integer, SigAnnotation> mergeWithDefaults(List<SigAnnotation> annotations, WorkflowContext context, @NotNull Long orgId) {
        final Map<Integer, SigAnnotation> result = new HashMap<>();
        // putIfAbsent keeps the first annotation of each type in list order, so later duplicates
        // of a type are dropped.
        for (SigAnnotation annotation : annotations) {
            result.putIfAbsent(annotation.getTypeId(), annotation);
        }
        for (int typeId : SigAnnotType.TYPES) {
            // Only types still missing get a built default; stored types outside
            // SigAnnotType.TYPES stay in the map.
            result.computeIfAbsent(typeId, (id) -> defaultAnnotation(typeId, context, orgId));
        }
        return result;
    }

    public long countAnnotationsByOrg(@NotNull Long orgId) throws StatusException, SQLException {
        final SigAnnotation example = new SigAnnotation();
        example.setOrgId(orgId);
        // Counts directly through the DAO by orgId, without the config manager.
        return getAnnotationDao().countRows(example, connection);
    }
}
