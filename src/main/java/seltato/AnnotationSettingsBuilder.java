package seltato;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

/**
 * Returns the signature annotation settings for a signature portal, based on what step types are given.
 * @see SigAnnotationService
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class AnnotationSettingsBuilder {

    @Injectable
    private WorkflowConfigService2 settingsService;
    @Injectable
    private SigAnnotationService annotationLoader;

    /**
     * @param orgId The organization ID for which the workflow configuration settings are to be retrieved
     * @return The workflow configuration settings
     */
    public @NotNull WorkflowConf getWorkflowConf(@NotNull Long orgId) {
        return settingsService.getWorkflowConfig(orgId);
    }

    /**
     * Get the annotation settings for a given action type.
     *
     * @param typeId The workflow step type whose settings are to be returned
     * @param withImageData Whether image data should be included in the returned annotation settings
     * @param withExtendedSignatures Whether the settings of the annotation types 6 and 8 should be returned
     *        too. If {@code true}, the returned map contains the sub-maps for the given type and for the
     *        keys {@code 24} and {@code 27}.
     * @param orgId The organization whose settings are to be retrieved
     * @return If {@code withExtendedSignatures == true}, returns the map of sub-maps,
     *         if else the settings map of the given type
     * @see WorkflowActionTypeDao#getGroup(int)
     */
    /** Same as {@link #getAnnotationSettings(Long, boolean, boolean, Long)}: the settings of a workflow action. */
    public Map<String, Object> getForAction(@NotNull Long typeId, boolean withImageData, boolean withExtendedSignatures, @NotNull Long orgId) {
        return getAnnotationSettings(typeId, withImageData, withExtendedSignatures, orgId);
    }

    /** Same as {@link #getAnnotationSettingsForContext(WorkflowContext, boolean, boolean, Long)}. */
    public Map<String, Object> getForContext(WorkflowContext context, boolean withImageData, boolean withExtendedSignatures, @NotNull Long orgId)
            throws StatusException, SQLException, ErrorCodeException {
        return getAnnotationSettingsForContext(context, withImageData, withExtendedSignatures, orgId);
    }

    public Map<String, Object> getAnnotationSettings(@NotNull Long typeId,
            boolean withImageData, boolean withExtendedSignatures,
            @NotNull Long orgId) {
        Map<String, Object> settings;
        int stepTypeGroup;
        SigAnnotation actionSettings;
        HashMap<String, byte[]> imageData;

        imageData = new HashMap<>();

        // Settings are loaded by the type's group, not by the type ID itself.
        stepTypeGroup = WorkflowActionTypeDao.getGroup(typeId.intValue());
        actionSettings = annotationLoader.getAnnotationForType(stepTypeGroup, orgId);

        // We first need to convert the desired object to map, because we need
        // to add additional entries (image data etc.)
        settings = BusinessLogic.boToMap(actionSettings, false, true);

        if (withImageData) {
            addImageData(actionSettings, settings, imageData);
        }
        // External annotation settings sit 1000 above the group. For example, group 3 is read from
        // type 1003.
        settings.put(
            "externalannotsettings",
            BusinessLogic.boToMap(annotationLoader.getAnnotationForType(
                1000 + stepTypeGroup, orgId
            ), false, true)
        );

        // Without extended signatures, the flat settings map is returned, holding the collected image
        // bytes under "imagedata" if they were requested.
        if (!withExtendedSignatures) {
            if (withImageData) {
                settings.put("imagedata", imageData);
            }
            return settings;
        }
        // Otherwise, add "extended signature settings"

        actionSettings = annotationLoader.getAnnotationForType(6, orgId);
        // Annotation type 6 ends up under key "24" in the result.
        Map<String, Object> extendedSettingsSign = BusinessLogic.boToMap(actionSettings, false, true);

        if (withImageData) {
            addImageData(actionSettings, extendedSettingsSign, imageData);
        }

        actionSettings = annotationLoader.getAnnotationForType(8, orgId);
        // Annotation type 8 ends up under key "27" in the result.
        Map<String, Object> extendedSettingsValidation = BusinessLogic.boToMap(actionSettings, false, true);
        if (withImageData) {
            addImageData(actionSettings, extendedSettingsValidation, imageData);
        }

        Map<String, Object> resultSettings = new HashMap<>();
        // In the extended form, every entry is keyed by a string: the type ID, "24", "27" and
        // optionally "imagedata".
        resultSettings.put(String.valueOf(typeId), settings);

        resultSettings.put(
            String.valueOf(24),
            extendedSettingsSign
        );
        resultSettings.put(
            String.valueOf(27),
            extendedSettingsValidation
        );
        // All three maps share one imageData map, so an image used by several annotations is sent
        // once.
        if (withImageData) {
            resultSettings.put("imagedata", imageData);
        }

        return resultSettings;
    }

    /**
     * Get the annotation settings of each signature type for the given workflow context.
     *
     * @param context The workflow context whose annotation settings are to be used
     * @param withImageData Whether image data should be included in the returned annotation settings
     * @param withExtendedSignatures Whether the settings of annotation type 6 are added under the key
     *        {@code 24} if that key is not yet present
     * @param orgId The organization whose settings are to be returned
     * @return The signature settings sub-map for each signature type
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     */
    public Map<String, Object> getAnnotationSettingsForContext(
            WorkflowContext context, boolean withImageData,
            boolean withExtendedSignatures, @NotNull Long orgId)
            throws StatusException, SQLException, ErrorCodeException {
        Map<String, Object> allSettings = new HashMap<>();
        Map<Integer, SigAnnotation> settingsMap = annotationLoader.getAnnotationsByType(orgId, context);
        HashMap<String, byte[]> imageData = new HashMap<>();

        // Handle each signature type
        for (int type : WorkflowActionTypeDao.signatureTypes) {
            // Settings are looked up by group. Types sharing a group get equal settings under
            // separate keys.
            int stepTypeGroup = WorkflowActionTypeDao.getGroup(type);
            var actionSettings = settingsMap.get(stepTypeGroup);

            var singleSettings = BusinessLogic.boToMap(actionSettings, false, true);

            if (withImageData) {
                addImageData(actionSettings, singleSettings, imageData);
            }

            singleSettings.put("externalannotsettings",
                BusinessLogic.boToMap(settingsMap.get(1000 + stepTypeGroup), false, true)
            );
            allSettings.put(String.valueOf(type), singleSettings);
        }
        // Handle withExtendedSignatures
        String VALIDATED_SIGNATURE = String.valueOf(24);
        // Type 6 is added as "24" only if no signature type already produced that key, so existing
        // settings are never replaced.
        if (withExtendedSignatures && !allSettings.containsKey(VALIDATED_SIGNATURE)) {
            // Explicitly add the config of annotation type 6
            var singleSettings = settingsMap.get(6);

            var singleMap = BusinessLogic.boToMap(singleSettings, false, true);

            if (withImageData) {
                addImageData(singleSettings, singleMap, imageData);
            }
            allSettings.put(VALIDATED_SIGNATURE, singleMap);
        }
        if (withImageData) {
            allSettings.put("imagedata", imageData);
        }
        return allSettings;
    }

    /**
     * Fill the settings object with the image-IDs, and store the images in
     * the imageData object.
     *
     * @param annotation The annotation whose images are to be added
     * @param annotMap The settings map receiving the image IDs
     * @param imageData The map receiving the images by their IDs
     */
    private final void addImageData(SigAnnotation annotation,
            Map<String, Object> annotMap, Map<String, byte[]> imageData) {
        String imgId;

        // The ID is the absolute value of the array hash as decimal text. Equal bytes give equal
        // IDs, and Math.abs keeps Integer.MIN_VALUE negative.
        if (annotation.getSignerIcon() != null) {
            imgId = Integer.toString(
                    Math.abs(Arrays.hashCode(annotation.getSignerIcon()))
            );
            annotMap.put("signericonid", imgId);
            // putIfAbsent keeps the first bytes stored under an ID. Any later image with the same
            // ID only gets the ID in its map.
            imageData.putIfAbsent(imgId, annotation.getSignerIcon());
        }
        if (annotation.getBackgroundImage() != null) {
            imgId = Integer.toString(
                    Math.abs(Arrays.hashCode(annotation.getBackgroundImage()))
            );
            annotMap.put("backgroundimgid", imgId);
            imageData.putIfAbsent(imgId, annotation.getBackgroundImage());
        }
    }
}
