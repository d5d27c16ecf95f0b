package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;

/**
 * Service to read and store signature annotations for an organization.
 */
@ServiceMarker
public class SignatureAnnotationService extends OrgConfigHandler<SigAnnotation, SigAnnotationDao> {

    @NotNull
    private static Set<String> readOperations = CollectionUtils.immutableSet(new String[]{
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails"});

    /**
     * Write access covers updating and deleting annotations.
     */
    @NotNull
    private static Set<String> writeOperations = CollectionUtils.immutableSet(new String[]{
        "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
        "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation"});

    /**
     * @inheritDoc Constant: {@link ConfigName#SIGNATURE_ANNOTATION_CONFIG}.
     */
    @Override
    @NotNull
    public ConfigName getConfigName() {
        return ConfigName.SIGNATURE_ANNOTATION_CONFIG;
    }

    /** @inheritDoc Constant = {@value readOperations} */
    @Override
    @NotNull
    public Set<String> getReadPermissions() {
        return readOperations;
    }

    /** @inheritDoc Constant = {@value writeOperations} */
    @Override
    @NotNull
    public Set<String> getWritePermissions() {
        return writeOperations;
    }

    /** @inheritDoc Not supported. No single entity loader is available. */
    @Override
    public SigAnnotation loadEntity(@NotNull Long orgId) {
        // Always null, so callers must read annotations through loadAll.
        return null; // Not supported. A load of a single entity is not available.
    }

    /**
     * @inheritDoc Defaults presets, one per annotation type:
     *             {@link SigAnnotationBuilder#createAnnotation(Long, Integer, AppContext, Connection)}
     */
    @Override
    @NotNull
    public List<SigAnnotation> loadAll(@NotNull Long orgId, Connection dbConnection) {
        // Fetched once and shared by every annotation built below.
        AppContext appContext = AppContext.getInstance();
        // Builds one annotation per entry of SigAnnotType.ALL_TYPES, in that array's order. An
        // empty array gives an empty list.
        return IntStream.of(SigAnnotType.ALL_TYPES).boxed()
            .map(i -> SigAnnotationBuilder.createAnnotation(orgId, i, appContext, dbConnection))
            .collect(Collectors.toList());
    }

    /** {@inheritDoc} Empty instance: {@link SigAnnotation#SigAnnotation()}. */
    @Override
    @NotNull
    public SigAnnotation newEntity() {
        return new SigAnnotation();
    }

    /**
     * @inheritDoc None.
     */
    @Override
    @NotNull
    public List<String> getAuditFields() {
        // No fields are audited for annotations.
        return Collections.emptyList();
    }

    /**
     * @inheritDoc The organization ID is erased.
     */
    @Override
    public SigAnnotation prepareForCopy(SigAnnotation source) {
        if (source == null) {
            return source;
        }
        // Mutates and returns the given object rather than a copy. The cast selects the Long
        // parameter type for the null argument.
        source.setOrgId((Long) null);
        return source;
    }

    /** @inheritDoc Class of config object: {@link SigAnnotation}. */
    @Override
    @NotNull
    public Class<SigAnnotation> getConfigClass() {
        return SigAnnotation.class;
    }

    /** @inheritDoc Class of DAO object: {@link SigAnnotationDao}. */
    @Override
    @NotNull
    public Class<SigAnnotationDao> getEntityClass() {
        return SigAnnotationDao.class;
    }


}
