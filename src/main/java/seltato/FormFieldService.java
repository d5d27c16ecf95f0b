/*
 * Converts forms, fields, sections and filled-in values between request maps, stored business
 * objects and the FormDocument used for rendering, in a request-scoped service. Form creation runs
 * createBaseForm, then buildFormSection and createFormComponents for each section. Those store
 * each field or component first and write its new id back into the request map, and
 * buildFormComponents then saves the FormComponent rows. Reading goes the other way:
 * getFormDefinition and buildFormInstanceMap produce maps that mapToFormValues merges into a
 * FormDocument by component sequence. The sequence number is the shared key between components,
 * section links and stored values, and the current user's org id scopes the fields and forms read
 * or created from the session.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.Component;
import welroren.forms.bo.ComponentType;
import welroren.forms.bo.Field;
import welroren.forms.bo.FieldOption;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormSection;
import welroren.forms.bo.FormSectionComp;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormFieldService {

    /**
     * HTTP status attached to the ErrorCodeException that getFieldDetails throws when the user
     * lacks data access or the field belongs to another org.
     */
    private final int forbiddenStatus = 403;

    /**
     * Its get() result answers the licence checks: the form licence gates fillForm, and the
     * form-plus licence gates adding new fields in buildFormFields.
     */
    @Injectable
    private AppContext licenceManager;

    /**
     * Supplies the current org id used to scope fields and forms, and the user name that appears
     * in permission errors.
     */
    @Injectable
    private UserSession currentUser;

    /**
     * Creates and reads translated texts; labels, help texts, titles and descriptions are stored
     * on the business objects as text ids and resolved through this service.
     */
    @Injectable
    private TextTranslationService textService;

    @Injectable
    private DataAccessChecker permissionChecker;

    /**
     * Persists a field together with its options in one call from updateField.
     */
    @Injectable
    private FieldOptionSaver fieldOptionUpdater;

    @Injectable
    private FormRepository formService;

    @Injectable
    private FormComponentDao formComponentService;

    @Injectable
    private FormSectionRepository formSectionService;

    @Injectable
    private FormSectionCompRepository formSectionCompService;

    @Injectable
    private FieldDao fieldService;

    @Injectable
    private ComponentService componentService;

    @Injectable
    private FieldOptionDao fieldOptionService;

    @Injectable
    private FormInstanceRepository formInstanceService;

    @Injectable
    private FormFieldValueDao formFieldValueService;

    /**
     * Save field details to DB.
     *
     * @param fieldTO Field Message
     * @return FieldTO with updates
     */
    public FieldTO updateField(FieldTO fieldTO) throws ErrorCodeException {
        try {
            // The transfer object is flattened to a map so that the same buildField and
            // buildFieldOptions used for request maps can build the Field and its options.
            Map<String, Object> field2 = TransferObject.toMap(fieldTO);
            Long orgId = currentUser.getCurrentOrgId();

            // buildField creates new translation texts for label and help text on every call, so
            // each update gives the field new text ids.
            Field field = buildField(field2, orgId);
            List<Map<String, Object>> options = JsonParams.getMapList(field2, "fieldoptions");
            // Stays null when the map has no options, and that null is what saveFieldWithOptions
            // receives.
            List<FieldOption> fieldOptions = null;
            if (CollectionUtils.isNotEmpty(options)) {
                fieldOptions = buildFieldOptions(options, field);
            }

            fieldOptionUpdater.saveFieldWithOptions(field, fieldOptions);

            // The reply is copied from the Field after saveFieldWithOptions has run, not from the
            // incoming transfer object.
            return TransferObject.copyToTo(field, new FieldTO());
        } catch (ErrorCodeException | StatusException | DataAccessException | SQLException | DatabaseException2 e) {
            // Each listed exception type becomes an ErrorCodeException that keeps the cause and
            // adds its localized message to the text.
            throw new ErrorCodeException("Error while " + " Reason: " + e.getLocalizedMessage(), e);
        }

    }

    /**
     * Build form fields from the field maps of a map with all form component data
     *
     * @param form  Form map
     * @param fields Field maps
     * @return Form fields
     * @throws StatusException Errors
     */
    public DocumentFormFields buildFormFields(Map<String, Object> form, List<Map<String, Object>> fields)
            throws StatusException {
        // The form id is taken from the form map even when no entry qualifies, so the result can
        // hold a form id and no fields.
        DocumentFormFields formFields = new DocumentFormFields();
        formFields.setFormId(JsonParams.getLong(form, "formid"));
        for (Map<String, Object> formComponent : fields) {
            if (!JsonParams.isTrue(formComponent, "added")) {
                continue;
            }
            // The licence is checked for each added entry, so without form-plus every added entry
            // logs a warning and is dropped, and an empty DocumentFormFields is returned.
            if (!licenceManager.get().hasFormPlusLicence()) {
                Logger.logWarning("New form fields may not be added to the form without the form-plus licence option!");
                continue;
            }
            // Entries without a nested "field" map are dropped here because buildFormField reads
            // the field definition from that map.
            Map<String, Object> field = JsonParams.getValue(formComponent, "field");
            if (field == null) {
                continue;
            }
            FormComponent2 component = buildFormField(formComponent);
            formFields.add(component);
        }
        return formFields;
    }

    /**
     * Build form fields from a field map
     *
     * @param field Field map
     * @return Corresponding form field
     * @throws StatusException Errors
     */
    private FormComponent2 buildFormField(Map<String, Object> field) throws StatusException {
        // The entry map supplies name, sequence, page, position and size, while its nested "field"
        // map supplies the field name, datatype and labels.
        Map<String, Object> fieldDef = JsonParams.getValue(field, "field");
        FormComponent2 component = new FormComponent2();
        component.setName(JsonParams.getValue(field, "name"));
        component.setSequence(JsonParams.getInteger(field, "sequence"));
        component.setPage(JsonParams.getInteger(field, "page"));
        component.setPosX(JsonParams.getInteger(field, "posx"));
        component.setPosY(JsonParams.getInteger(field, "posy"));
        component.setWidth(JsonParams.getInteger(field, "width"));
        component.setHeight(JsonParams.getInteger(field, "height"));
        FieldTO fieldTO = new FieldTO();
        component.setField(fieldTO);
        fieldTO.setName(JsonParams.getValue(fieldDef, "name"));
        fieldTO.setDatatype(JsonParams.getValue(fieldDef, "datatype"));
        // The "label" map holds one text per language key, and each value is copied into a String
        // map: for example {"en": "Name", "de": "Name"} gives a FieldType with both keys.
        Map<String, Object> labels = JsonParams.getValue(fieldDef, "label");
        if (labels != null) {
            Map<String, String> label = new HashMap<>();
            Set<String> keys = labels.keySet();
            for (String key : keys) {
                label.put(key, JsonParams.getValue(labels, key));
            }
            // An empty label map leaves the FieldTO label unset instead of setting an empty
            // FieldType.
            if (!label.isEmpty()) {
                fieldTO.setLabel(new FieldType(label));
            }
        }
        return component;
    }

    /**
     * Update the fields of modified form components of the given forms
     *
     * @param forms Form maps
     * @throws SQLException        Database errors
     * @throws ErrorCodeException        In case of errors
     * @throws StatusException    Various errors
     * @throws DatabaseException2  Database errors
     * @throws DataAccessException Database errors
     */
    public void updateFormComponents(List<Map<String, Object>> forms)
            throws SQLException, ErrorCodeException, StatusException, DatabaseException2, DataAccessException {
        // Null or empty input does nothing; otherwise the org id is read once and used for every
        // field built below.
        if (CollectionUtils.isNullOrEmpty(forms)) {
            return;
        }
        Long orgId = this.currentUser.getCurrentOrgId();
        // Each form supplies its "formcomponents" list, and only entries flagged "modified" that
        // carry a nested "field" map are processed.
        for (Map<String, Object> form : forms) {
            Long id = JsonParams.getLong(form, "formid");
            List<Map<String, Object>> maps = JsonParams.getMapList(form, "formcomponents");
            for (Map<String, Object> formComponent : maps) {
                if (!JsonParams.isTrue(formComponent, "modified")) {
                    continue;
                }
                Map<String, Object> field2 = JsonParams.getValue(formComponent, "field");
                if (field2 == null) {
                    continue;
                }
                Long fieldId = JsonParams.getLong(field2, "fieldid");
                // buildField runs before the id check, so its translation texts are created even
                // for entries without a "fieldid".
                Field field = buildField(field2, orgId);
                if (fieldId != null) {
                    // The template carries the field id and the current org id; it is handed to
                    // fieldService.countBetween together with the newly built field.
                    Field template = new Field();
                    template.setId(fieldId);
                    template.setOrgId(orgId);
                    fieldService.countBetween(template, field);
                }
            }
        }

    }

    /**
     * Search in the list of components for components specified by the sequence
     * number or by the name of the field or component
     *
     * @param formComponents FormComponents
     * @param sequence       Sequence number
     * @param name           Name of the field or component
     * @param docName        Document name in the error message
     * @return List of component sequence numbers
     * @throws StatusException Errors
     */
    public List<Long> findComponentIds(List<FormComponent> formComponents, Long sequence, String name, String docName)
            throws StatusException {
        // Returns the sequence numbers of all components whose name matches; a null or empty input
        // list returns an empty list without looking at the name.
        List<Long> componentIds = new ArrayList<>();
        if (CollectionUtils.isNullOrEmpty(formComponents)) {
            return componentIds;
        }
        // A given sequence takes precedence over the name: the first component with that sequence
        // supplies the name, and all components with that name are collected below. If no
        // component has that sequence, the name passed in is used unchanged.
        if (sequence != null) {
            for (FormComponent formComponent : formComponents) {
                if (formComponent.getSequence().longValue() == sequence) {
                    name = formComponent.getName();
                    break;
                }
            }
        }
        // A null name here means no fieldname was passed and either no sequence was given or no
        // component had it.
        if (name == null) {
            throw new StatusException("Neither sequence nor fieldname was provided.");
        }
        // A name ending in RadioButtonWidget.RADIO_SUFFIX is shortened by stripLastSegment before
        // matching, and the shortened name is what gets compared.
        if (name.endsWith(RadioButtonWidget.RADIO_SUFFIX)) {
            name = RadioButtonWidget.stripLastSegment(name);
        }
        // Matches the exact name or any name below it: for "addr", the components "addr" and
        // "addr.street" match, but "address" does not, because the prefix test adds the dot.
        for (FormComponent formComponent : formComponents) {
            if (formComponent.getName().equals(name)) {
                componentIds.add(Long.valueOf(formComponent.getSequence().longValue()));
                continue;
            } else if (formComponent.getName().startsWith(name + ".")) {
                componentIds.add(Long.valueOf(formComponent.getSequence().longValue()));
                continue;
            }
        }
        // No match is an error; the message takes the form id from the first component in the list
        // and adds the document name when one is given.
        if (componentIds.isEmpty()) {
            StringBuilder message = new StringBuilder("FormComponent with formId " + formComponents.get(0).getFormId());
            if (docName != null) {
                message.append(" for document with name \"" + docName + "\"");
            }
            message.append(" and field with name \"" + name + "\" does not exist!");
            throw new StatusException(message.toString());
        }
        return componentIds;
    }

    // ------------------------------------------------------------------------------------------------------------
    // -- Field related functions
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Retrieve field by id and return as Map
     *
     * @param fieldId  Field id
     * @param language Target language
     * @return Field as Map
     * @throws ErrorCodeException Errors
     */
    public Map<String, Object> getFieldDetails(Long fieldId, String language)
            throws ErrorCodeException, SQLException, StatusException {
        // The access check runs before any lookup, so a user without access gets the 403 error
        // even for an unknown id.
        if (!permissionChecker.checkDataAccess("welroren.secsignid.rest.v1.Field.getFieldDetails")) {
            throw new ErrorCodeException("User '" + this.currentUser.getUserName()
                    + "' is not allowed to get details of a field.", this.forbiddenStatus);
        }
        try {
            // A Field that carries only the id is passed to fieldService.insert, and the Field it
            // returns is the one checked and converted.
            Field attrib = new Field();
            attrib.setId(fieldId);
            Field field = fieldService.insert(attrib);
            // The map is returned only when the field's org equals the current user's org; any
            // other org leads to a 403 ErrorCodeException.
            if (field.getOrgId().equals(this.currentUser.getCurrentOrgId())) {
                return fieldToMap(field, language);
            }
            throw new ErrorCodeException(
                    "User '" + this.currentUser.getUserName()
                            + "' is not allowed to get details of a field of another org.",
                    this.forbiddenStatus);
        } catch (DataAccessException e) {
            // Only DataAccessException is wrapped here; the ErrorCodeException thrown above is not
            // caught and leaves the method unchanged.
            throw new ErrorCodeException("Error while getting field details", e);
        }
    }

    /**
     * Create new Map from field
     *
     * @param field    Field instance
     * @param language Language of returned texts
     * @return Field as map
     * @throws StatusException    Errors
     * @throws DataAccessException Database errors
     */
    public Map<String, Object> fieldToMap(Field field, String language) throws StatusException, DataAccessException {
        // A LinkedHashMap keeps the keys in insertion order, and the id appears twice, under "id"
        // and under "fieldid".
        Map<String, Object> fieldItem = new LinkedHashMap<>();
        fieldItem.put("id", field.getId());
        fieldItem.put("fieldid", field.getId());
        fieldItem.put("orgid", field.getOrgId());
        fieldItem.put("name", field.getName());
        // Allowed values go out under "validationpattern" and the validation pattern under
        // "databinding"; buildField reads these keys into the same properties, so the two stay
        // consistent.
        fieldItem.put("validationpattern", field.getAllowedValues());
        fieldItem.put("databinding", field.getValidationPattern());
        // The datatype name is added only when a datatype id is set.
        if (field.getDatatypeId() != null) {
            fieldItem.put("datatype", DataTypeDao.getDataTypeName(field.getDatatypeId().intValue()));
        }
        fieldItem.put("showsuggestion", field.getShowSuggestion());
        // Without a language the label is the full set of translations from getTranslations. With
        // a language it is a single text that is also copied to "title", which mapToFormValues
        // uses first when a language is given.
        if (field.getTrlLabel() != null) {
            if (language == null) {
                Long trlLabel = field.getTrlLabel();
                try {
                    fieldItem.put("label", this.textService.getTranslations(trlLabel));
                } catch (StatusException e) {
                    // Only the call that returns all translations is wrapped, so a failure there
                    // names the text id in its message.
                    throw new StatusException(
                            "Error while translating text id " + trlLabel + " Reason: " + e.getLocalizedMessage(), e);
                }
            } else {
                fieldItem.put("title", this.textService.getTranslation(field.getTrlLabel(), language));
                fieldItem.put("label", this.textService.getTranslation(field.getTrlLabel(), language));
            }
        }
        // Help text follows the same language rule as the label, but without a "title" copy.
        if (field.getTrlHelpText() != null) {
            if (language == null) {
                Long trlHelpText = field.getTrlHelpText();
                try {
                    fieldItem.put("helptext", this.textService.getTranslations(trlHelpText));
                } catch (StatusException e) {
                    throw new StatusException(
                            "Error while translating text id " + trlHelpText + " Reason: " + e.getLocalizedMessage(),
                            e);
                }
            } else {
                fieldItem.put("helptext", this.textService.getTranslation(field.getTrlHelpText(), language));
            }
        }

        // The "fieldoptions" list is put into the map before lookup, so it is present and simply
        // empty when the field has no options.
        try {
            FieldOption fieldOption = new FieldOption();
            fieldOption.setFieldId(field.getId());
            // Options are found by example, using a FieldOption that has only the field id set.
            List<FieldOption> foptions = fieldOptionService.findMatching(fieldOption);

            List<Map<String, Object>> foptionList = new ArrayList<>();
            fieldItem.put("fieldoptions", foptionList);
            if (CollectionUtils.isNotEmpty(foptions)) {
                for (FieldOption item : foptions) {
                    foptionList.add(fieldOptionToMap(item, language));
                }
            }

        } catch (DataAccessException e) {
            // An option lookup failure becomes a StatusException that names the field id; a
            // DataAccessException from the translation calls above is not caught here and leaves
            // the method as declared.
            throw new StatusException("Error while retrieving field options for field " + field.getId(), e);
        }

        return fieldItem;
    }

    /**
     * Label and help text are returned as full translation sets from getTranslations, help text
     * only when set, and the option id appears under both "id" and "fieldoption".
     */
    public Map<String, Object> fieldOptionToMap(FieldOption fieldOption, String language) throws StatusException {
        try {
            Map<String, Object> fieldOptionObj = new LinkedHashMap<>();

            fieldOptionObj.put("id", fieldOption.getId());
            fieldOptionObj.put("fieldoption", fieldOption.getId());
            fieldOptionObj.put("fieldid", fieldOption.getFieldId());
            fieldOptionObj.put("sequence", fieldOption.getSequence());
            fieldOptionObj.put("label", this.textService.getTranslations(fieldOption.getTrlLabel()));
            if (fieldOption.getTrlHelpText() != null) {
                fieldOptionObj.put("helptext", this.textService.getTranslations(fieldOption.getTrlHelpText()));
            }
            fieldOptionObj.put("value", fieldOption.getValue());

            return fieldOptionObj;
        } catch (DataAccessException e) {
            // A translation lookup failure becomes a StatusException, and the partly built map is
            // discarded.
            throw new StatusException("Error while converting field option BO to Map", e);
        }
    }

    // -----------------------------------------------------------------
    // -- Misc related functions
    // -----------------------------------------------------------------

    /**
     * Create a complete form document containing all rendering relevant data
     *
     * @param instance FormInstance
     * @param language Target language
     * @return FormDocument
     * @throws StatusException    Errors
     * @throws DataAccessException Database errors
     */
    @Deprecated
    public FormDocument buildFormValues(FormInstance instance, String language)
            throws StatusException, DataAccessException {
        // Loads the definition in the requested language, puts the instance id on it when present,
        // then merges in the instance's stored values by sequence.
        Map<String, Object> definition = getFormDefinition(instance.getFormId(), language);
        if (instance.getId() != null) {
            definition.put("id", instance.getId());
        }
        Map<String, Object> instanceMap = buildFormInstanceMap(instance);
        return mapToFormValues(definition, instanceMap, language);
    }

    /**
     * Build a list of form components: first load the form components then the
     * associated fields, build the components and associate them with the right
     * field
     *
     * @param formComponents FormComponent List
     * @param language       Target language
     * @return Form component maps
     * @throws StatusException    Errors
     * @throws DataAccessException Database errors
     */
    private final List<Map<String, Object>> buildFormComponentMaps(List<FormComponent> formComponents, String language)
            throws StatusException, DataAccessException {
        // Each component becomes its FormDao map plus a nested "field" or "component" map, each
        // loaded by id one at a time; the result keeps the input order.
        List<Map<String, Object>> formComponentMaps = new ArrayList<>();
        HashMap<Long, Map<String, Object>> dtoFieldMap = new HashMap<>();
        Map<Long, Field> fieldIdMap = new HashMap<>();
        Map<Long, Component> cmpIdMap = new HashMap<>();
        for (FormComponent source : formComponents) {
            Map<String, Object> target = FormDao.toMap(source);
            // A field id wins over a component id, and a component with neither stops the whole
            // build with IllegalStateException.
            if (source.getFieldId() != null) {
                Field attrib = new Field();
                attrib.setId(source.getFieldId());
                // The Field passed to insert carries only the id; its result goes through
                // fieldToMap, which adds translations and options.
                Field field = fieldService.insert(attrib);
                fieldIdMap.put(field.getId(), field);
                Map<String, Object> map = fieldToMap(field, language);
                target.put("field", map);
            } else if (source.getComponentId() != null) {
                Component attrib = new Component();
                attrib.setId(source.getComponentId());
                // A non-field component is resolved the same way from an id-only Component and
                // converted with ComponentDao.toMap.
                Component cmp = componentService.insert(attrib);
                cmpIdMap.put(cmp.getId(), cmp);
                Map<String, Object> cmpMap = ComponentDao.toMap(cmp);
                target.put("component", cmpMap);
            } else {
                throw new IllegalStateException("Form component has neither fieldId nor componentId");
            }
            formComponentMaps.add(target);

        }
        for (Field field : fieldIdMap.values()) {
            String dataTypeName = DataTypeDao.getDataTypeName(field.getDatatypeId().intValue());
            Map<String, Object> dtoField = dtoFieldMap.computeIfAbsent(field.getId(), id -> new HashMap<String, Object>());
            dtoField.put("fieldid", field.getId());
            dtoField.put("datatype", dataTypeName);
        }
        return formComponentMaps;
    }

    /**
     * Build a map containing the Ids of form and instance and the values of all
     * form components of the instance
     *
     * @param formInstance Form instance
     * @return Document map and all associated data
     * @throws StatusException    Errors
     * @throws DataAccessException Database errors
     */
    public Map<String, Object> buildFormInstanceMap(FormInstance formInstance)
            throws StatusException, DataAccessException {
        // Starts from the id and form id, then adds "formfieldvalues", which holds one map per
        // form component with its sequence, name and stored value.
        Map<String, Object> result = instanceToMap(formInstance);
        // Stored values are read by instance id, while the components and their fields come from
        // the instance's form.
        FormFieldValue cmpQbe = new FormFieldValue();
        cmpQbe.setFormInstanceId(formInstance.getId());
        List<FormFieldValue> cmpValues = formFieldValueService.findMatching(cmpQbe);
        FormComponent formComponent = new FormComponent();
        formComponent.setFormId(formInstance.getFormId());
        List<FormComponent> components = formComponentService.findMatching(formComponent);
        // Field ids are gathered from the components that reference a field, and those fields are
        // then loaded in a single query through an IN condition on fieldId.
        List<Long> fieldIds = components.stream().map(FormComponent::getFieldId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        Field fieldQbe = new Field();
        Field mock = new Field();
        mock.setId(1L);
        mock.setName("");
        fieldQbe.setQbeExample(mock);
        try {
            fieldQbe.addQbeIn("fieldId", Types.VARCHAR, fieldIds);
        } catch (DatabaseException2 e) {
            throw new StatusException("Cannot set QBE pattern IN for form field: " + e.getMessage(), e);
        }
        List<Field> fields = fieldService.findMatching(fieldQbe);
        // Component ids are collected the same way, but their query is skipped when there are
        // none, leaving an empty list.
        List<Long> cmpIds = components.stream().map(FormComponent::getComponentId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        Component cmpQbe2 = new Component();
        Component mock2 = new Component();
        List<Component> cmps = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(cmpIds)) {
            mock2.setId(1L);
            mock2.setName("");
            cmpQbe2.setQbeExample(mock2);
            try {
                cmpQbe2.addQbeIn("componentId", Types.VARCHAR, cmpIds);
            } catch (DatabaseException2 e) {
                throw new StatusException("Cannot set QBE pattern IN for component: " + e.getMessage(), e);
            }
            cmps = componentService.findMatching(cmpQbe2);
        }

        // Components are indexed by field id and by component id to their primary key, and each
        // component gets an empty response map under that key, so every component appears in the
        // result even without a stored value.
        Map<Long, FormComponentPk> fieldIdComponentMap = new HashMap<>();
        Map<Long, FormComponentPk> cmpIdComponentMap = new HashMap<>();
        Map<FormComponentPk, Map<String, Object>> pkResponseMap = new HashMap<>();
        for (FormComponent component : components) {
            if (component.getFieldId() != null) {
                fieldIdComponentMap.put(component.getFieldId(), component.getFormComponentPk());
            } else if (component.getComponentId() != null) {
                cmpIdComponentMap.put(component.getComponentId(), component.getFormComponentPk());
            } else {
                throw new IllegalStateException("Form component has neither fieldId nor componentId");
            }

            pkResponseMap.put(component.getFormComponentPk(), new HashMap<String, Object>());
        }

        // A field component's map gets its sequence, field name and a null value, which a stored
        // value below may replace.
        for (Field field : fields) {
            FormComponentPk pk = fieldIdComponentMap.get(field.getId());
            Map<String, Object> componentMap = pkResponseMap.get(pk);
            componentMap.put("sequence", pk.getSequence());
            componentMap.put("fieldName", field.getName());
            componentMap.put("fieldValue", (Object) null);
        }

        // Non-field components get sequence and component name, and have a "fieldValue" only if a
        // stored value exists for their key.
        for (Component component : cmps) {
            FormComponentPk pk = cmpIdComponentMap.get(component.getId());
            Map<String, Object> componentMap = pkResponseMap.get(pk);
            componentMap.put("sequence", pk.getSequence());
            componentMap.put("componentName", component.getName());
        }

        // Values are matched to components by form id and sequence; a LOB value is decoded as
        // UTF-8 and takes precedence over the plain value.
        for (FormFieldValue fieldValue : cmpValues) {
            Map<String, Object> map = pkResponseMap.get(FormComponentPk.of(fieldValue.getFormId(), fieldValue.getSequence()));
            map.put("fieldValue", (Object) null);
            if (fieldValue.getValueLob() == null) {
                map.put("fieldValue", fieldValue.getValue());
            } else {
                if (fieldValue.getValueLob() != null) {
                    map.put("fieldValue", new String(fieldValue.getValueLob(), StandardCharsets.UTF_8));
                }

            }
        }

        // The list is built from HashMap values, so its order does not follow the sequence order.
        result.put("formfieldvalues", new ArrayList<>(pkResponseMap.values()));
        return result;
    }

    /**
     * Fill in the given values into document structure given by defMap
     *
     * @param defMap    Definition of form contents as returned by
     *                  "getFormDefinition"
     * @param valuesMap Values for form contents as returned by
     *                  "buildFormInstanceMap"
     * @param language  Target language
     * @return FormDocument containing all data required for rendering
     * @throws StatusException Errors
     */
    public FormDocument mapToFormValues(Map<String, Object> defMap, @Nullable Map<String, Object> valuesMap, String language)
            throws StatusException {
        // Values are joined to the definition's components by sequence; a missing values map
        // leaves every component without a value.
        FormDocument doc = new FormDocument();
        if (defMap.get("id") != null) {
            doc.setId(JsonParams.getLong(defMap, "id"));
        }
        // When two value entries share a sequence, the later one wins.
        Map<Long, String> seqValueMap = new HashMap<>();
        if (valuesMap != null) {
            List<Map<String, Object>> valuesMaps = JsonParams.getMapList(valuesMap, "formfieldvalues");
            for (Map<String, Object> value : valuesMaps) {
                seqValueMap.put(JsonParams.getLong(value, "sequence"), JsonParams.getValue(value, "fieldValue"));
            }
        }
        // Page size is copied only when present; formToMap fills these keys from the form's column
        // count and page width.
        if (defMap.get("pagewidth") != null) {
            doc.setPageWidth(JsonParams.getInteger(defMap, "pagewidth"));
        }
        if (defMap.get("pageheight") != null) {
            doc.setPageHeight(JsonParams.getInteger(defMap, "pageheight"));
        }

        List<Map<String, Object>> formcomponentList = JsonParams.getMapList(defMap, "formcomponents");
        for (Map<String, Object> formcomponentItem : formcomponentList) {
            // Position, size and the required flag are read from the component map itself,
            // whatever kind of component it is.
            FormComponent2 component = new FormComponent2();
            Long sequence = null;
            Integer posx = JsonParams.getInteger(formcomponentItem, "posx");
            Integer posy = JsonParams.getInteger(formcomponentItem, "posy");
            Integer width = JsonParams.getInteger(formcomponentItem, "width");
            Integer height = JsonParams.getInteger(formcomponentItem, "height");
            Boolean required = JsonParams.getBoolean(formcomponentItem, "required");
            if (formcomponentItem.get("field") != null) {
                FieldTO fieldInfo = new FieldTO();
                component.setField(fieldInfo);
                Map<String, Object> fieldItem = JsonParams.getValue(formcomponentItem, "field");
                // A "sequence" in the nested field map takes precedence over the component's own
                // sequence.
                if (fieldItem.containsKey("sequence")) {
                    sequence = JsonParams.getLong(fieldItem, "sequence");
                } else {
                    sequence = JsonParams.getLong(formcomponentItem, "sequence");
                }
                String fieldName = JsonParams.getValue(fieldItem, "name");
                Map<String, String> label = new HashMap<>();
                // With a language and a "title", the label becomes a one-entry map for that
                // language; otherwise the "label" map is copied with all its language keys. For
                // example, language "en" with title "Name" gives {"en": "Name"}.
                if (fieldItem.containsKey("title") && language != null) {
                    String labelText = JsonParams.getValue(fieldItem, "title");
                    label.put(language, labelText);
                } else if (fieldItem.containsKey("label")) {
                    Map<String, Object> labels = JsonParams.getValue(fieldItem, "label");
                    Set<String> keys = labels.keySet();
                    for (String key : keys) {
                        label.put(key, JsonParams.getValue(labels, key));
                    }
                }
                // The value is looked up by the resolved sequence, and a sequence with no stored
                // value leaves the value null.
                String value = seqValueMap.get(sequence);
                fieldInfo.setName(fieldName);
                if (!label.isEmpty()) {
                    fieldInfo.setLabel(new FieldType(label));
                }
                fieldInfo.setValue(value);
                if (fieldItem.containsKey("datatype")) {
                    fieldInfo.setDatatype((String) fieldItem.get("datatype"));
                }
            } else if (formcomponentItem.get("component") != null) {
                Map<String, Object> cmpField = JsonParams.getValue(formcomponentItem, "component");
                if (cmpField.containsKey("sequence")) {
                    sequence = JsonParams.getLong(cmpField, "sequence");
                } else {
                    sequence = JsonParams.getLong(formcomponentItem, "sequence");
                }
                // Components of type ComponentType.ID_FOUR carry "imagedata" as a data URL; the
                // part after the first comma is Base64-decoded into the image bytes, and without a
                // comma the whole string is decoded.
                Long type = JsonParams.getLong(cmpField, "type");
                if (ComponentType.ID_FOUR.equals(type)) {
                    TextFieldComponent3 imageField = new TextFieldComponent3();
                    component.setComponent(imageField);
                    String imageDataURL = JsonParams.getValue(cmpField, "imagedata");
                    String base64 = imageDataURL.substring(imageDataURL.indexOf(',') + 1);
                    byte[] imageData = Base64Codec.decode(base64);
                    imageField.setImageData(imageData);
                } else {
                    // Other component types still become a FormComponent2 with only layout and
                    // sequence set.
                    Logger.logWarning("Non-field form component needs to be rendered!");
                }
            } else {
                // An entry with neither "field" nor "component" is logged and still added, with
                // its layout and no sequence resolved.
                Logger.logWarning("Unknown type for form component: " + formcomponentItem);
            }
            // Each definition entry adds exactly one component to the document, in definition
            // order.
            component.setSequence(BooleanUtils.toInteger(sequence));
            component.setPosX(posx);
            component.setPosY(posy);
            component.setWidth(width);
            component.setHeight(height);
            component.setRequired(required);
            doc.addComponent(component);

        }
        return doc;
    }

    /**
     * Convert a FormInstance to a Map: map of top-level properties without the
     * values of form fields
     *
     * @param instance FormInstance
     * @return Map containing top level instance properties
     */
    public Map<String, Object> instanceToMap(FormInstance instance) {
        // Holds only "id" and "formid"; buildFormInstanceMap adds the values on top of it.
        Map<String, Object> fieldItem = new HashMap<>();
        fieldItem.put("id", instance.getId());
        fieldItem.put("formid", instance.getFormId());
        return fieldItem;
    }

    /**
     * Gives the same result as instanceToMap.
     */
    public Map<String, Object> formInstanceToMap(FormInstance instance) {
        return instanceToMap(instance);
    }

    /**
     * The instance map with the values of all its form components, as buildFormInstanceMap
     * builds it.
     */
    public Map<String, Object> formInstanceWithValuesToMap(FormInstance instance)
            throws StatusException, DataAccessException {
        return buildFormInstanceMap(instance);
    }

    /**
     * Convert a Form instance into a Map: map of top-level properties without the
     * values of form fields
     *
     * @param form Form instance
     * @return Map containing top-level values/attributes
     * @throws StatusException Errors
     */
    public Map<String, Object> formToMap(Form form, String language) throws StatusException {
        // Builds the form's top-level map; with no language, title and description hold all
        // translations, and with a language each holds a single text.
        Map<String, Object> formItem = new LinkedHashMap<>();
        formItem.put("id", form.getId());
        formItem.put("formid", form.getId());
        formItem.put("orgid", form.getOrgId());
        formItem.put("name", form.getName());
        formItem.put("showsuggestion", form.getShowSuggestion());

        if (form.getTrlTitle() != null) {
            if (language == null) {
                Long title = form.getTrlTitle();
                try {
                    formItem.put("title", this.textService.getTranslations(title));
                } catch (StatusException | DataAccessException e) {
                    throw new StatusException(
                            "Error while translating text id " + title + " Reason: " + e.getLocalizedMessage(), e);
                }
            } else {
                formItem.put("title", this.textService.getTranslation(form.getTrlTitle(), language));
            }
        }
        // Stored properties go out under shifted keys: workflow context id as "rowcount", row
        // count as "columncount", column count as "pagewidth", page width as "pageheight", and
        // page height as a text id for "description". createBaseForm stores the same keys into the
        // same properties, so values keep their keys on a round trip.
        if (form.getWorkflowContextId() != null) {
            formItem.put("rowcount", form.getWorkflowContextId());
        }
        if (form.getRowCount() != null) {
            formItem.put("columncount", form.getRowCount());
        }
        if (form.getColumnCount() != null) {
            formItem.put("pagewidth", form.getColumnCount());
        }
        if (form.getPageWidth() != null) {
            formItem.put("pageheight", form.getPageWidth());
        }
        if (form.getPageHeight() != null) {
            if (language == null) {
                Long description = form.getPageHeight();
                try {
                    formItem.put("description", this.textService.getTranslations(description));
                } catch (StatusException | DataAccessException e) {
                    throw new StatusException("Error while translating text id " + description + " Reason: "
                            + e.getLocalizedMessage(), e);
                }
            } else {
                formItem.put("description", this.textService.getTranslation(form.getPageHeight(), language));
            }
        }
        // Both the raw type id and the name that FormDao.FormType.fromId gives for it are
        // returned.
        Long formTypeId = form.getFormTypeId();
        formItem.put("formTypeId", formTypeId);
        formItem.put("type", FormDao.FormType.fromId(formTypeId).getTypeName());
        return formItem;
    }

    /**
     * The form with its components, in the given language, as getFormDefinition builds it.
     */
    public Map<String, Object> getFormWithComponents(Long formId, String language)
            throws StatusException, DataAccessException {
        return getFormDefinition(formId, language);
    }

    /**
     * The form with its sections and their components, as getFormDetailsWithSections builds it.
     */
    public Map<String, Object> getFormWithSections(Long formId, String language, Long orgId)
            throws ErrorCodeException {
        return getFormDetailsWithSections(formId, language, orgId);
    }

    /**
     * Retrieve a form definition: form document and the components for fields
     *
     * @param formId           Form Id
     * @param requestedlocales Requested languages
     * @return Form definition as map
     * @throws StatusException    Errors
     * @throws DataAccessException Database errors
     */
    public Map<String, Object> getFormDefinition(Long formId, String requestedlocales)
            throws StatusException, DataAccessException {
        // Loads the form with an id-only example, converts it with formToMap, and then attaches
        // all of its components converted by buildFormComponentMaps.
        Form attrib = new Form();
        attrib.setId(formId);
        Form form = formService.findForm(attrib);
        Map<String, Object> result = formToMap(form, requestedlocales);

        FormComponent component = new FormComponent();
        component.setFormId(formId);
        List<FormComponent> formComponents = formComponentService.findMatching(component);
        // A form without components is treated as an error instead of returning an empty component
        // list.
        if (formComponents.isEmpty()) {
            throw new StatusException("Error while returning form definition: no form components defined!");
        }
        result.put("formcomponents", buildFormComponentMaps(formComponents, requestedlocales));
        return result;
    }

    /**
     * Return a form and its associated components and sections as Map, filling in
     * {@link FormSection} and {@link FormSectionComp}.
     *
     * @param formId           The form's ID
     * @param requestedlocales Requested languages
     * @return Map containing the form details and sections, components linked
     * @throws ErrorCodeException In case of errors
     */
    public Map<String, Object> getFormDetailsWithSections(Long formId, String requestedlocales, Long orgId)
            throws ErrorCodeException {
        // Loads the form and its components as getFormDefinition does, but groups the components
        // under sections through the section-component links stored for the form.
        try {
            Form attrib = new Form();
            attrib.setId(formId);
            Form form = formService.findForm(attrib);
            Map<String, Object> formItem = formToMap(form, requestedlocales);

            FormComponent formComponent = new FormComponent();
            formComponent.setFormId(formId);
            List<FormComponent> components = formComponentService.findMatching(formComponent);
            if (components.isEmpty()) {
                throw new ErrorCodeException("No form components found!");
            }

            FormSectionComp searchSectionCompRelation = new FormSectionComp();
            searchSectionCompRelation.setFormId(formId);
            // extract all relations
            List<FormSectionComp> sectionRelations = formSectionCompService.findMatching(searchSectionCompRelation);
            // Links are grouped by section id and ordered by their section sequence; because the
            // TreeSet compares only that sequence, two links in one section with the same sequence
            // collapse into one.
            Map<Long, List<FormSectionComp>> relationsBySection = sectionRelations.stream()
                    .collect(Collectors.groupingBy(FormSectionComp::getFormSectionId, Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(FormSectionComp::getSequence))),
                            ArrayList::new)));

            // Only sections referenced by at least one link are loaded, and finding none is an
            // error.
            List<FormSection> searchSections = formSectionService.findByIds(relationsBySection.keySet());
            if (CollectionUtils.isNullOrEmpty(searchSections)) {
                throw new ErrorCodeException("No form sections found!");
            }

            List<Map<String, Object>> formSections = new ArrayList<>();
            formItem.put("formsections", formSections);
            // Each section map holds only its "formcomponents"; no section id or title is put into
            // it.
            for (FormSection section : searchSections) {
                Map<String, Object> sectionmapList = new HashMap<>();
                formSections.add(sectionmapList);
                List<FormSectionComp> sortedRelationsList = relationsBySection.get(section.getId());
                // A link points to a component by form id and form sequence; components whose key
                // is in the section's list are kept, in the order of the form's component list.
                List<FormComponentPk> formComponentPkWhere = sortedRelationsList.stream()
                        .map(formSectionComp -> new FormComponentPk(formSectionComp.getFormId(),
                                formSectionComp.getFormCompSequence()))
                        .collect(Collectors.toList());
                List<FormComponent> sortedComponentsList = components.stream()
                        .filter(component -> formComponentPkWhere
                                .contains(new FormComponentPk(component.getFormId(), component.getSequence())))
                        .collect(Collectors.toList());

                sectionmapList.put("formcomponents", buildFormComponentMaps(sortedComponentsList, requestedlocales));
            }

            return formItem;
        } catch (StatusException | DataAccessException e) {
            // StatusException and DataAccessException are wrapped here, while the
            // ErrorCodeExceptions thrown above pass through unchanged.
            throw new ErrorCodeException(
                    "Error while returning form details with sections  Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Maps each field component's sequence to its field's datatype id, taken from the document
     * that buildFormValues renders for the instance; components without a field are left out.
     */
    public Map<Integer, Long> getSequenceFieldIdMap(FormInstance instance, String language)
            throws SQLException, StatusException, DataAccessException {
        // get data types from a form document:
        Map<Integer, Long> sequenceDataTypeMap = new HashMap<>();
        FormDocument formDocument = buildFormValues(instance, language);
        for (FormComponent2 comp : formDocument.getComponents()) {
            if (comp.getField() != null) {
                int fieldDatatypeId = DataTypeDao.getDataTypeId(comp.getField().getDatatype());
                sequenceDataTypeMap.put(comp.getSequence(), (long) fieldDatatypeId);
            }
        }
        return sequenceDataTypeMap;
    }

    /**
     * Fill in form values into the given instance
     *
     * @param instance Form instance
     * @param data     Form field data from user
     * @param language Target language
     * @throws ErrorCodeException     In case of errors
     * @throws StatusException Errors
     */
    public void fillForm(FormInstance instance, List<Map<String, Object>> data, String language)
            throws ErrorCodeException, StatusException {
        // Nothing is written when there is no data or no form licence, and the method returns
        // without error in both cases.
        if (CollectionUtils.isNullOrEmpty(data) || !licenceManager.get().hasFormLicence()) {
            return;
        }
        try {

            List<FormFieldValue> add = new ArrayList<>();
            List<FormFieldValue> update = new ArrayList<>();

            Long instanceId = instance.getId();
            // The rendered document supplies each component by sequence, used below to choose
            // between the LOB and plain value; two components with the same sequence make
            // Collectors.toMap throw IllegalStateException.
            FormDocument doc = buildFormValues(instance, language);

            Map<Integer, FormComponent2> mSeq = doc.getComponents().stream()
                    .collect(Collectors.toMap(FormComponent2::getSequence, Function.identity()));
            Long formid = instance.getFormId();
            List<FormComponent2> nonFilledComponents = new ArrayList<>();
            for (Map<String, Object> simpleMap : data) {
                // Each entry needs a sequence or a field name, plus a "fieldValue" key; a null
                // value is stored as a single space.
                if (!simpleMap.containsKey("sequence") && !simpleMap.containsKey("fieldName")) {
                    throw new ErrorCodeException("Cannot parse filled forms: Missing sequence or fieldName");
                }
                if (!simpleMap.containsKey("fieldValue")) {
                    throw new ErrorCodeException("Cannot parse filled forms: Missing fieldValue");
                }

                String fieldName = JsonParams.getValue(simpleMap, "fieldName");
                Long seq = JsonParams.getLong(simpleMap, "sequence");
                String fieldValue = simpleMap.get("fieldValue") == null ? " " : simpleMap.get("fieldValue").toString();

                List<Long> sequenceList = null;
                // A given sequence is used directly; otherwise the name is resolved through
                // findComponentIds, which can return several sequences, as "addr" gives those of
                // "addr" and "addr.street".
                if (seq != null) {
                    sequenceList = Collections.singletonList(seq);
                } else {
                    FormComponent formComponentQBE = new FormComponent();
                    formComponentQBE.setFormId(formid);
                    // All components of the form are loaded again for each entry that lacks a
                    // sequence.
                    List<FormComponent> componentList = formComponentService.findMatching(formComponentQBE);
                    if (componentList.isEmpty()) {
                        throw new StatusException("No FormComponents found in form with ID " + formid);
                    }
                    sequenceList = findComponentIds(componentList, seq, fieldName, (String) simpleMap.get("docname"));
                }
                // Each target sequence is handled on its own: the stored value is looked up, then
                // either changed or created.
                for (Long sequence : sequenceList) {
                    FormFieldValue sqlArgs = new FormFieldValue();
                    sqlArgs.setFormInstanceId(instanceId);
                    sqlArgs.setSequence(sequence.intValue());
                    // A template of instance id and sequence is passed to
                    // formFieldValueService.update, and a non-null result is treated as the
                    // existing stored value.
                    FormFieldValue item = formFieldValueService.update(sqlArgs);
                    FormComponent2 component = mSeq.get(sequence.intValue());
                    boolean isLongDatatype = false;
                    if (component.getField() != null) {
                        int fieldDatatypeId = DataTypeDao.getDataTypeId(component.getField().getDatatype());
                        // Only the multiline datatype keeps its value in the LOB column; every
                        // other datatype uses the plain value.
                        isLongDatatype = Long.valueOf(fieldDatatypeId).equals((long) DataTypeDao.MULTILINE_TYPE_ID.intValue());
                    }
                    if (item != null) {
                        // The old value is compared as text: null counts as empty, and for
                        // multiline fields a LOB decoded as UTF-8 replaces it. Equal values are
                        // skipped, so unchanged fields cause no write.
                        String oldVal = StringUtils.nullToEmpty(item.getValue());
                        if ((isLongDatatype) && item.getValueLob() != null) {
                            oldVal = new String(item.getValueLob(), StandardCharsets.UTF_8);
                        }
                        if (!oldVal.equals(StringUtils.nullToEmpty(fieldValue))) {
                            if (isLongDatatype) {
                                item.setValueLob(fieldValue.getBytes(StandardCharsets.UTF_8));
                            } else {
                                item.setValue(fieldValue);
                            }
                            update.add(item);
                            continue;
                        }
                    } else {
                        if (BooleanUtils.isExactlyTrue(component.isRequired())) {
                            nonFilledComponents.add(component);
                        }
                        // new form filling case
                        item = new FormFieldValue();
                        // A new value carries instance id, form id and sequence, and goes into the
                        // LOB or the plain column according to its datatype.
                        item.setFormInstanceId(instanceId);
                        item.setFormId(instance.getFormId());
                        item.setSequence(sequence.intValue());

                        if (isLongDatatype) {
                            item.setValueLob(fieldValue.getBytes(StandardCharsets.UTF_8));
                        } else {
                            item.setValue(fieldValue);
                        }
                        add.add(item);
                    }
                }
            }
            // Saves and updates run only after every entry has been checked, so a malformed entry
            // stops the call before these loops start; new values are saved before changed ones
            // are updated.
            for (FormFieldValue item : add) {
                saveFormFieldValue(item);
            }
            for (FormFieldValue item : update) {
                // Updates are addressed by the stored value's id alone; that template and the
                // changed item go to updateFormFieldValue.
                FormFieldValue sqlArgs = new FormFieldValue();
                sqlArgs.setId(item.getId());
                updateFormFieldValue(sqlArgs, item);
            }

        } catch (DataAccessException e) {
            throw new ErrorCodeException("Cannot update FormFieldValue to fill forms", e);
        }
    }

    public Form createFormFromDocument(PdfDocument document,Map<String, Object> signatureRequest)
            throws ParseException, DatabaseException2, StatusException, SQLException, DataAccessException {
        // Only text, check box and radio widgets with a non-blank full name become fields, ordered
        // by page, then from top to bottom, then from left to right.
        List<FormField3> fields = document.getFormFields().stream()
                .filter(field -> field instanceof TextField2 || field instanceof CheckBoxField3
                        || field instanceof RadioButtonWidget)
                .filter(field -> !StringUtils.isBlank(field.getFullName())).sorted((o1, o2) -> {
                    if ((o1.getPageNumber() < o2.getPageNumber())) {
                        return -1;
                    } else if (o2.getPageNumber() < o1.getPageNumber()) {
                        return 1;
                    }
                    PdfFieldParent ap1 = o1.getRect();
                    PdfFieldParent ap2 = o2.getRect();

                    // Widgets without a rectangle compare as equal to any widget on the same page,
                    // so the stable sort keeps them in their original relative order.
                    if (ap1 == null || ap2 == null) {
                        return 0;
                    }

                    // Reverse Y-comparison
                    if (ap1.y > ap2.y) {
                        return -1;
                    }
                    if (ap2.y > ap1.y) {
                        return 1;
                    }
                    // Widgets at the same height are ordered by x ascending, so the left one comes
                    // first.
                    return Float.compare(ap1.x, ap2.x);
                }).collect(Collectors.toList());
        // With no usable widgets no form is created and null is returned, so callers have to
        // handle a null form.
        if (fields.isEmpty()) {
            return null;
        }
        // The signature request's "steps" feed the required flags that createComponent works out
        // for each widget.
        List<Map<String, Object>> steps = JsonParams.getMapList(signatureRequest, "steps");
        Long orgId = this.currentUser.getCurrentOrgId();
        Form form = new Form();
        form.setOrgId(orgId);
        form.setName(document.getLabel());
        form.setShowSuggestion(Boolean.FALSE);
        // The form is saved first so that its id is available to every component created below.
        formService.save(form);

        // Sequences start at 1 and follow the sorted widget order, so the first widget in that
        // order gets sequence 1.
        int i = 1;
        for (FormField3 target : fields) {
            Field field = new Field();
            field.setOrgId(orgId);
            field.setName(target.getFullName());
            field.setShowSuggestion(Boolean.FALSE);
            // The datatype follows the widget: multiline text gets the multiline type, other text
            // the string type, and check boxes and radio widgets the boolean type.
            if (target instanceof TextField2) {
                if (((TextField2) target).isMultiline()) {
                    field.setDatatypeId(Long.valueOf(DataTypeDao.MULTILINE_TYPE_ID.longValue()));
                } else {
                    field.setDatatypeId(Long.valueOf(DataTypeDao.STRING_TYPE_ID.longValue()));
                }
            } else if (target instanceof CheckBoxField3 || target instanceof RadioButtonWidget) {
                field.setDatatypeId(Long.valueOf(DataTypeDao.BOOLEAN_TYPE_ID.longValue()));
            } else {
                field.setDatatypeId(Long.valueOf(DataTypeDao.STRING_TYPE_ID.longValue()));
            }
            // Each field is saved before its component so that the component can reference the
            // field id.
            fieldService.save(field);
            FormComponent component = createComponent(document, steps, form, field, target, i++);

            // FormField2 widgets with an on/off state store that state as text, and other
            // FormField2 widgets store their value. Only non-FormField2 multiline fields put a
            // non-blank value into the LOB default and clear the plain default.
            if (target instanceof FormField2) {
                FormField2 formField2 = (FormField2) target;
                if (formField2.hasOnOffState()) {
                    component.setDefaultValue(((FormField2) target).getState().toString());
                } else {
                    component.setDefaultValue(formField2.getValue());
                }
            } else if (field.getDatatypeId().intValue() == DataTypeDao.MULTILINE_TYPE_ID.intValue()) {
                component.setDefaultValue((String) null);
                if (StringUtils.isNotBlank(target.getValue())) {
                    component.setDefaultValueLob(target.getValue().getBytes(StandardCharsets.UTF_8));
                } else {
                    component.setDefaultValueLob((byte[]) null);
                }
            } else {
                component.setDefaultValue(target.getValue());
            }
            // The component is saved once its default value is set, so each widget yields one
            // stored field and one stored component.
            formComponentService.save(component);

        }
        return form;
    }

    @SuppressWarnings("unchecked")
    private static FormComponent createComponent(PdfDocument document, List<Map<String, Object>> steps, Form form, Field field,
                                                 FormField3 target, int sequence) throws ParseException {
        // Falls back to a height of 842 when the page number is -1 or the page is not found;
        // otherwise the page's own height drives the Y conversion below.
        float pageHeight = 842.0f;
        int pageNumber = target.getPageNumber();
        if (pageNumber != -1) {
            PdfPage2 page = document.getFile().getPage(pageNumber);
            if (page != null) {
                pageHeight = page.getHeight();
            }
        }

        boolean required = false;
        // A widget is required when a step's "forms" entry for this document (its "docname" equal
        // to the label) targets it and has "required" set to true or "true". An entry targets the
        // widget by a sequence of 0 or less, which covers every widget, by the widget's exact
        // sequence, or by its full field name.
        if (CollectionUtils.isNotEmpty(steps)) {
            required = steps.stream().filter(m -> m.containsKey("forms"))
                    .flatMap(m -> ((List<Map<String, Object>>) m.get("forms")).stream())
                    .filter(m -> m.containsKey("docname") && m.get("docname").equals(document.getLabel()))
                    .filter(m -> (m.containsKey("sequence") && ((Number) m.get("sequence")).intValue() <= 0)
                            || (m.containsKey("sequence") && ((Number) m.get("sequence")).intValue() == sequence)
                            || (m.containsKey("fieldname") && m.get("fieldname").equals(target.getFullName())))
                    .filter(m -> m.containsKey("required")).map(m -> m.get("required")).anyMatch(
                            value -> Boolean.TRUE.equals(value) || "true".equals(value));
        }
        PdfFieldParent app = target.getRect();
        FormComponent component = new FormComponent();
        component.setFormId(form.getId());
        component.setSequence(sequence);
        component.setFieldId(field.getId());
        component.setName(field.getName());
        // A page number of -1 is stored as a null page.
        component.setPage((pageNumber == -1) ? null : pageNumber);
        component.setPosX((long) app.x);
        // Converts the bottom-based rectangle to a top-based Y: with page height 842, y 700 and
        // height 20, posY is 842 - 700 - 20 = 122. The long casts cut every position and size down
        // to whole units.
        component.setPosY((long) (pageHeight - app.y - app.height));
        component.setWidth((long) app.width);
        component.setHeight((long) app.height);
        // The required flag is set only when true; otherwise the new component keeps whatever it
        // started with.
        if (required) {
            component.setIsRequired(required);
        }
        component.setIsHidden(false);
        return component;
    }

    public FormInstance createFormInstance(Form form)
            throws DatabaseException2, StatusException, SQLException, DataAccessException {
        // Saves the instance first so its id exists, then stores one value per form component,
        // seeded from that component's default.
        FormInstance instanceItem = new FormInstance();
        instanceItem.setFormId(form.getId());
        formInstanceService.save(instanceItem);

        FormComponent componentToFind = new FormComponent();
        componentToFind.setFormId(form.getId());
        List<FormComponent> componentData = formComponentService.findMatching(componentToFind);
        for (FormComponent component : componentData) {
            FormFieldValue item = new FormFieldValue();
            item.setFormId(form.getId());
            item.setFormInstanceId(instanceItem.getId());
            item.setSequence(component.getSequence());
            // A LOB default is copied into the LOB column; otherwise the plain default is used,
            // with null turned into an empty string so every component gets a stored row.
            if (component.getDefaultValueLob() != null) {
                byte[] val = component.getDefaultValueLob();
                if (val == null) {
                    val = "".getBytes(StandardCharsets.UTF_8);
                }
                item.setValueLob(val);
            } else {
                String defaultVal = component.getDefaultValue();
                if (defaultVal == null) {
                    defaultVal = "";
                }
                item.setValue(defaultVal);
            }

            // Values are saved one at a time, one save per component.
            saveFormFieldValue(item);
        }
        return instanceItem;
    }

    /**
     * Get the FormFieldValues for the given form and instance Ids
     *
     * @param formId         Form Id
     * @param formInstanceId Form instance Id
     * @return Map of field name and field value
     * @throws DataAccessException database errors
     */
    public Map<String, String> getFieldValueMap(Long formId, Long formInstanceId) throws DataAccessException {
        // Components are indexed by sequence so each stored value can be given its component's
        // name.
        FormComponent componentQbe = new FormComponent();
        componentQbe.setFormId(formId);
        List<FormComponent> formComponents = formComponentService.findMatching(componentQbe);
        Map<Long, FormComponent> components = new HashMap<>();
        for (FormComponent item : formComponents) {
            components.put((long) item.getSequence().intValue(), item);
        }

        FormFieldValue row = new FormFieldValue();
        row.setFormInstanceId(formInstanceId);
        List<FormFieldValue> data = formFieldValueService.findMatching(row);

        Map<String, String> result = new HashMap<>();

        for (FormFieldValue item : data) {
            FormComponent component = components.get((long) item.getSequence().intValue());
            String value = item.getValue();
            // Values whose LOB is set are reported as a fixed placeholder text instead of their
            // content.
            if (item.getValueLob() != null) {
                value = "<LOB value...>";
            }
            // Components with the same name overwrite each other here, and the value read last
            // wins.
            result.put(component.getName(), value);
        }
        return result;
    }

    /**
     * Read form field values and return them as an array of name/value items
     *
     * @param formInstanceId Form instance ID
     * @param isMultiple     Whether the sequence number is appended to each field name
     * @return Field name and field value
     */
    @SuppressWarnings("unchecked")
    public FormFieldDataItem[] getFormValues(Long formInstanceId, boolean isMultiple)
            throws SQLException, StatusException, ErrorCodeException, DataAccessException {
        // A null id is rejected before any lookup.
        if (formInstanceId == null) {
            throw new StatusException("Cannot get form values. formInstanceId is null.");

        }
        List<FormFieldDataItem> result = new ArrayList<>();
        FormInstance formInstance = this.formInstanceService.findByKey(formInstanceId);
        // Reuses buildFormInstanceMap, so each entry of "formfieldvalues", including those of
        // non-field components, becomes one item.
        Map<String, Object> formData = buildFormInstanceMap(formInstance);
        List<Map<String, Object>> formfieldvalues = JsonParams.getMapList(formData, "formfieldvalues");
        for (Map<String, Object> map : formfieldvalues) {
            Integer sequence = JsonParams.getInteger(map, "sequence");
            String key = JsonParams.getValue(map, "fieldName");
            String value = JsonParams.getValue(map, "fieldValue");
            // With isMultiple the sequence is appended, so field "email" at sequence 3 becomes
            // "email_3"; otherwise the names are used as stored.
            key = key + (isMultiple ? ("_" + sequence) : "");
            result.add(new FormFieldDataItem(key, value));
        }
        // The zero-length array only tells toArray the element type of the returned array.
        FormFieldDataItem[] defArray = new FormFieldDataItem[0];
        return result.toArray(defArray);
    }

    public Field buildField(Map<String, Object> fieldMap, Long orgId) throws ErrorCodeException, StatusException {
        // The datatype name from the map is turned into its id through DataTypeDao before the name
        // is checked.
        Long datatypeId = Long.valueOf(DataTypeDao.getDataTypeId(JsonParams.getValue(fieldMap, "datatype")));
        String name = JsonParams.getValue(fieldMap, "name");
        // A blank or missing name stops the build with an ErrorCodeException before any text is
        // created.
        if (StringUtils.isBlank(name)) {
            throw new ErrorCodeException("No name for field given");
        }
        Boolean showSuggestion = JsonParams.getBoolean(fieldMap, "showsuggestion");
        Long trLabel = null;
        try {
            // A missing label gets default German and English texts; in either case createText
            // stores a new text and its id goes on the field.
            Map<String, String> label = JsonParams.getStringMap(fieldMap, "label");
            if (label == null) {
                label = new HashMap<>();
                label.put("de", "Unbenanntes Formularfeld");
                label.put("en", "Unnamed form field");
            }
            trLabel = this.textService.createText(label);
        } catch (DataAccessException e) {
            throw new ErrorCodeException("Error while creating field. Reason: " + e.getLocalizedMessage(), e);
        }

        Long trHelpText = null;
        try {
            // A missing help text gets empty German and English entries, so a field built here
            // always has a help text id.
            Map<String, String> helpText = JsonParams.getStringMap(fieldMap, "helptext");
            if (helpText == null) {
                helpText = new HashMap<>();
                helpText.put("de", "");
                helpText.put("en", "");
            }
            trHelpText = this.textService.createText(helpText);
        } catch (DataAccessException e) {
            throw new ErrorCodeException("Error while creating field. Reason: " + e.getLocalizedMessage(), e);
        }

        // The "validationpattern" key fills the allowed values and "databinding" fills the
        // validation pattern, matching the keys that fieldToMap writes.
        String allowedValues = JsonParams.getValue(fieldMap, "validationpattern");
        String validationPattern = JsonParams.getValue(fieldMap, "databinding");
        Boolean multipleChoice = JsonParams.getBoolean(fieldMap, "multiplechoice");

        // The field is only built here; createField saves it, while updateField and
        // updateFormComponents pass it on to other persistence calls.
        Field item = new Field();
        item.setOrgId(orgId);
        item.setName(name);
        item.setDatatypeId(datatypeId);
        item.setShowSuggestion(showSuggestion);
        item.setTrlLabel(trLabel);
        item.setTrlHelpText(trHelpText);
        item.setAllowedValues(allowedValues);
        item.setValidationPattern(validationPattern);
        item.setMultipleChoice(multipleChoice);
        return item;
    }

    // -----------------------------------------------------------------
    // -- Build related functions (used by form creation)
    // -----------------------------------------------------------------

    public Form buildForm(Map<String, Object> map, Long orgId)
            throws LookupException, ErrorCodeException, StatusException, DatabaseException2, SQLException, DataAccessException {
        // The base form is saved before any component so that the components can carry its id.
        Form form = createBaseForm(map, orgId);
        List<Map<String, Object>> components = JsonParams.getMapList(map, "formcomponents");
        List<Map<String, Object>> sections = JsonParams.getMapList(map, "formsections");
        // At least one of "formcomponents" or "formsections" must be non-empty, and this check
        // runs after the base form has already been saved.
        if (CollectionUtils.isNullOrEmpty(components) && CollectionUtils.isNullOrEmpty(sections)) {
            throw new StatusException(
                    "Error while creating a form with form components, missing array formcomponents or formsections");
        }
        // Sections are numbered first and top-level components continue after them: if section
        // one's components get sequences 1 to 3, the next section starts at 4.
        int sequence = 1;
        if (CollectionUtils.isNotEmpty(sections)) {
            for (Map<String, Object> section : sections) {
                FormSection formSection = buildFormSection(section);
                List<Map<String, Object>> sectionComponents = JsonParams.getMapList(section, "formcomponents");
                List<FormComponent> formComponents = createFormComponents(sectionComponents, form, formSection, sequence);
                Optional<Integer> maxSequence = formComponents.stream().map(FormComponent::getSequence)
                        .max(Comparator.naturalOrder());
                // The next start is one past the highest sequence actually stored, so a large
                // explicit sequence in a section moves all later numbering up.
                if (maxSequence.isPresent()) {
                    sequence = maxSequence.get().intValue() + 1;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(components)) {
            // Top-level components get no section link.
            createFormComponents(components, form, null, sequence);
        }
        return form;
    }

    private final FormSection buildFormSection(Map<String, Object> section) throws DataAccessException {
        // Title and help text become new translation texts, and the section is saved so its id is
        // available to the section links.
        FormSection formSection = new FormSection();
        Map<String, String> map = JsonParams.getStringMap(section, "title");
        formSection.setTrlTitle(this.textService.createText(map));
        Map<String, String> helptext = JsonParams.getStringMap(section, "helptext");
        formSection.setTrlHelptext(this.textService.createText(helptext));
        formSectionService.save(formSection);
        return formSection;
    }

    public Form createBaseForm(Map<String, Object> map, Long orgId)
            throws StatusException, DatabaseException2, SQLException, LookupException, ErrorCodeException {
        try {
            // Any failure inside, including the StatusExceptions thrown here, is caught below and
            // wrapped again into one StatusException.
            Form item = new Form();
            Long trlTitle = null;
            try {
                Map<String, String> label = JsonParams.getStringMap(map, "title");
                // Default German and English titles are used when no title is given.
                if (label == null) {
                    label = new HashMap<>();
                    label.put("de", "Unbenanntes Formular");
                    label.put("en", "Unnamed form");
                }
                trlTitle = this.textService.createText(label);
                item.setTrlTitle(trlTitle);
            } catch (NullPointerException e) {
                throw new StatusException("Cannot create field title", e);
            }
            // A blank or missing name falls back to "Untitled form".
            String name = JsonParams.getValue(map, "name");
            if (StringUtils.isBlank(name)) {
                name = "Untitled form";
            }
            Boolean showSuggestion = JsonParams.getBoolean(map, "showsuggestion");
            item.setShowSuggestion(showSuggestion);
            // Request keys go into shifted properties: "rowcount" into the workflow context id,
            // "columncount" into the row count, page width into the column count and page height
            // into the page width; formToMap reverses this mapping.
            Long rowCount = JsonParams.getLong(map, "rowcount");
            if (rowCount != null) {
                item.setWorkflowContextId(rowCount);
            }
            Long columnCount = JsonParams.getLong(map, "columncount");
            if (columnCount != null) {
                item.setRowCount(columnCount);
            }
            // Both spellings of each page size key are passed to JsonParams.getLong.
            Long pageWidth = JsonParams.getLong(map, "pageWidth", "pagewidth");
            if (pageWidth != null) {
                item.setColumnCount(pageWidth);
            }
            Long pageHeight = JsonParams.getLong(map, "pageHeight", "pageheight");
            if (pageHeight != null) {
                item.setPageWidth(pageHeight);
            }

            item.setOrgId(orgId);
            item.setName(name);
            try {
                // A description is stored as a text id in the page height property, which
                // formToMap reads back as "description".
                Map<String, String> description = JsonParams.getStringMap(map, "description");
                if (description != null) {
                    Long trlDescription = this.textService.createText(description);
                    item.setPageHeight(trlDescription);
                }
            } catch (NullPointerException e) {
                throw new StatusException(
                        "Cannot create field description. Reason: " + e.getLocalizedMessage(), e);
            }

            // A given type name is mapped through FormDao.FormType.fromName; without one the form
            // gets the PDF type.
            String type = JsonParams.getValue(map, "type");
            if (type != null) {
                item.setFormTypeId(FormDao.FormType.fromName(type).getTypeId());
            } else {
                item.setFormTypeId(FormDao.FormType.PDF.getTypeId());
            }
            formService.save(item);
            return item;
        } catch (Exception e) {
            throw new StatusException("Error while creating form. Reason: " + e.getLocalizedMessage(), e);
        }
    }

    public FormInstance createFormInstanceWithId(Long formId) throws DataAccessException {
        // Saves an instance for the form without any field values; createFormInstance is the
        // variant that also seeds them.
        FormInstance instance = new FormInstance();
        instance.setFormId(formId);
        formInstanceService.save(instance);
        return instance;
    }

    @SuppressWarnings("unchecked")
    private final List<FormComponent> createFormComponents(List<Map<String, Object>> components, Form form,
                                                           FormSection section, int sequence)
            throws ErrorCodeException, StatusException, LookupException, DatabaseException2, SQLException, DataAccessException {
        // Each entry must hold a "field" or a "component" map; the stored object's id is written
        // back into the entry, so buildFormComponents maps it onto the FormComponent.
        for (Map<String, Object> component : components) {
            Map<String, Object> field = (Map<String, Object>) component.get("field");
            HashMap<String, Object> cmp = (HashMap<String, Object>) component.get("component");
            if (field != null) {
                // A field entry creates and saves a new Field, with its options, for the current
                // user's org.
                Field insertedField = createField(field, this.currentUser.getCurrentOrgId());
                component.put("fieldid", insertedField.getId());
                continue;
            }
            else if (cmp != null) {
                Component cmpToSave = ComponentDao.toComponent(cmp, this.currentUser.getCurrentOrgId());
                componentService.save(cmpToSave);
                component.put("componentid", cmpToSave.getId());
            } else {
                throw new IllegalStateException("Unsupported form component type, only field and component are supported!");
            }
        }
        // All components are built and saved in input order starting from the given sequence, and
        // afterwards a given section gets its links.
        List<FormComponent> formComponents = buildFormComponents(components, form, sequence);
        if (section != null) {
            saveFormSectionComponents(section, formComponents);
        }
        return formComponents;
    }

    public Field createField(Map<String, Object> fieldData, Long orgId) throws ErrorCodeException, StatusException {
        // The field is saved before its options so that they can take its id.
        Field item = buildField(fieldData, orgId);
        try {
            this.fieldService.save(item);
        } catch (DataAccessException e) {
            throw new ErrorCodeException("Error while inserting new field from request data", e);
        }
        try {
            // Options are stored in one saveAll call, and their failures are reported with a
            // message separate from the field save failure.
            List<Map<String, Object>> maps = JsonParams.getMapList(fieldData, "fieldoptions");
            if (CollectionUtils.isNotEmpty(maps)) {
                List<FieldOption> fieldOptions = buildFieldOptions(maps, item);
                this.fieldOptionService.saveAll(fieldOptions);
            }
            return item;
        } catch (DatabaseException2 | StatusException | SQLException | DataAccessException e) {
            throw new ErrorCodeException("Error while inserting new field options from request data", e);
        }

    }

    public List<FieldOption> buildFieldOptions(List<Map<String, Object>> fieldoptionData, Field field)
            throws StatusException, SQLException, DatabaseException2, DataAccessException {
        // The fallback sequence counts every option, not only those without one: with three
        // options where the second has sequence 10, they get 1, 10 and 3.
        Long defaultSequence = 1L;
        List<FieldOption> result = new ArrayList<>();
        for (Map<String, Object> data : fieldoptionData) {
            FieldOption fieldOption = new FieldOption();
            fieldOption.setFieldId(field.getId());
            Long sequence = JsonParams.getLong(data, "sequence");
            if (sequence != null) {
                fieldOption.setSequence(sequence);
            } else {
                fieldOption.setSequence(defaultSequence);
            }
            // A label text is created for every option, and a help text only when one is given.
            Map<String, String> labels = JsonParams.getStringMap(data, "label");
            Long labelId = this.textService.createText(labels);
            fieldOption.setTrlLabel(labelId);
            Map<String, String> helptexts = JsonParams.getStringMap(data, "helptext");
            if (helptexts != null) {
                Long helptextId = this.textService.createText(helptexts);
                fieldOption.setTrlHelpText(helptextId);
            }
            result.add(fieldOption);
            defaultSequence = defaultSequence + 1L;
        }
        return result;

    }

    public List<FormComponent> buildFormComponents(List<Map<String, Object>> components, Form form, int sequence)
            throws StatusException {
        List<FormComponent> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(components)) {
            for (Map<String, Object> component : components) {
                try {
                    // The request's "required" value is copied to the "isrequired" key before
                    // EntityMapper maps the entry.
                    component.put("isrequired", component.get("required"));
                    FormComponent formComponent = EntityMapper.mapToBo(component, new FormComponent());
                    formComponent.setFormId(form.getId());
                    // When the mapper set no sequence, an explicit Long or Integer "sequence" in
                    // the map is used.
                    if (formComponent.getSequence() == null) {
                        if (JsonParams.hasLongValue(component, "sequence")) {
                            formComponent.setSequence(Integer.valueOf(JsonParams.getLong(component, "sequence").intValue()));
                        }
                        if (JsonParams.hasIntegerValue(component, "sequence")) {
                            formComponent.setSequence(JsonParams.getInteger(component, "sequence"));
                        }
                        component.get("sequence");
                    }
                    // Otherwise the running counter is used; it advances once per saved component,
                    // so with a start of 4 and an explicit 9 on the first entry, a second entry
                    // without one gets 5.
                    if (formComponent.getSequence() == null) {
                        formComponent.setSequence(Integer.valueOf(sequence));
                    }
                    formComponentService.save(formComponent);
                    result.add(formComponent);
                    ++sequence;
                } catch (DatabaseException2 | DataAccessException e) {
                    throw new StatusException("Error while creating form component " + component + " Reason: "
                            + e.getLocalizedMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Save the form components of a section and their sequence in the form.
     *
     * @param section    The section that the form components belong to.
     * @param components The components saved via
     *                   {@link #createFormComponents(List, Form, FormSection, int)}
     * @throws StatusException    In case of errors
     * @throws DatabaseException2  In case of errors
     * @throws SQLException        In case of errors
     * @throws DataAccessException In case of errors
     */
    private final void saveFormSectionComponents(@NotNull FormSection section, List<FormComponent> components)
            throws StatusException, SQLException, DatabaseException2, DataAccessException {
        // Each link pairs the section with a component's form id and form sequence, plus a
        // section-local order 1, 2, 3 that follows the component list; all links are stored in one
        // saveAll call.
        List<FormSectionComp> formSectionComps = new ArrayList<>();
        Integer sequence = 1;
        for (FormComponent formComponent : components) {
            FormSectionComp comp = new FormSectionComp();
            comp.setFormSectionId(section.getId());
            comp.setFormId(formComponent.getFormId());
            comp.setFormCompSequence(formComponent.getSequence());
            comp.setSequence(sequence);
            formSectionComps.add(comp);
            sequence = sequence.intValue() + 1;
        }
        this.formSectionCompService.saveAll(formSectionComps);
    }

    // -----------------------------------------------------------------
    // -- Public accessors
    // -----------------------------------------------------------------

    public FormInstance getFormInstance(Long formInstanceId) throws DataAccessException {
        return formInstanceService.findByKey(formInstanceId);
    }

    public List<FormComponent> getFormComponents(Long formId) throws DataAccessException {
        // Finds all components of the form by an example that holds only the form id.
        FormComponent component = new FormComponent();
        component.setFormId(formId);
        return formComponentService.findMatching(component);
    }

    /**
     * Find the FormFieldValue with the given formInstanceId and sequence
     *
     * @param formInstanceId Form instance ID
     * @param sequence       Value sequence number
     * @return FormFieldValue instance or null
     * @throws DataAccessException database errors
     */
    public FormFieldValue findFormFieldValue(Long formInstanceId, Integer sequence) throws DataAccessException {
        FormFieldValue qbe = new FormFieldValue();
        qbe.setFormInstanceId(formInstanceId);
        qbe.setSequence(sequence);
        // Returns the first match, or null when the instance has no value at that sequence.
        List<FormFieldValue> values = formFieldValueService.findMatching(qbe);
        if (values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    public void updateFormFieldValues(boolean required, Long formId, List<Integer> sequences)
            throws DatabaseException2, StatusException, SQLException, BoException, JoinException, LookupException, DataAccessException {
        // Passes the required flag for the given component sequences of the form to
        // formComponentService.updateRequiredState.
        this.formComponentService.updateRequiredState(required, formId, sequences);
    }

    private final void updateFormFieldValue(FormFieldValue next, FormFieldValue data) throws DataAccessException {
        // Hands the id-only template and the changed value, as fillForm prepares them, to
        // countBetween.
        formFieldValueService.countBetween(next, data);
    }

    private final void saveFormFieldValue(FormFieldValue item) throws DataAccessException {
        this.formFieldValueService.save(item);
    }

    /**
     * Update instance data based on the given FormFieldValues
     *
     * @param values FormFieldValue List
     * @throws DataAccessException database errors
     */
    public void saveFieldValues(List<FormFieldValue> values) throws DataAccessException {
        // Builds one template per value with EntityMapper.copyBoAttributes and the getter names
        // getValue and getValueLob, then passes the values and the templates, in the same order,
        // to updateAll.
        List<FormFieldValue> storedValues = values.stream().map(next -> {
            FormFieldValue template = new FormFieldValue();
            EntityMapper.copyBoAttributes(next, template, new String[]{"getValue", "getValueLob"});
            return template;
        }).collect(Collectors.toList());
        this.formFieldValueService.updateAll(values, storedValues);
    }

    public void persistFormFieldValues(List<FormFieldValue> values) throws DataAccessException {
        // Stores all given values in one saveAll call.
        this.formFieldValueService.saveAll(values);
    }

    public FormComponent getFormComponent(Long formId, Integer sequence) throws DataAccessException {
        // Passes a template of form id and sequence to insert and returns its result.
        FormComponent formComponent = new FormComponent();
        formComponent.setFormId(formId);
        formComponent.setSequence(sequence);
        return formComponentService.insert(formComponent);
    }

}
