package seltato;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.BoErrorType;

/**
 * Base of every business object. A business object is one row of the table named like its class;
 * the columns are its id attribute (unless it has none) and the attributes listed by
 * {@link #defAttributes()}, read and written through the bean getters and setters of the same
 * names. A business object also serves as the pattern of a query by example: every attribute with
 * a value is a condition, and {@link #setAttribute(String, int, Object)} adds conditions with
 * other operators (codes of {@link FilterCriteria}).
 */
public abstract class Entity implements Serializable, Cloneable {

    private static final long serialVersionUID = 20190212002L;

    /** creator id of rows written without a user session */
    public static final Long SYSTEM_USER_ID = 1L;

    /**
     * Getter and setter names that mean the same attribute. A subclass overrides one of them; the
     * others then read and write through that one.
     */
    private static final String[][] ALIASES = {
        {"DateCreated", "CreationDate", "CreatedDate"},
        {"DateChanged", "ModifiedDate", "ChangeDate"},
        {"CreatedBy", "CreatorId"},
        {"ModifiedBy", "ModifierId"},
    };

    /**
     * Keyed by the concrete class name plus accessor name, so each subclass resolves each accessor
     * once. Two threads that compute the same key at once store the same result.
     */
    private static final Map<String, Method> OVERRIDDEN = new ConcurrentHashMap<>();
    /**
     * A ConcurrentHashMap cannot hold null values. This method is never invoked; it only marks "no
     * override" in the cache.
     */
    private static final Method NONE;

    static {
        try {
            NONE = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Long id;
    private Date dateCreated;
    private Date dateChanged;
    private Long createdBy;
    private Long modifiedBy;
    protected String name;
    private String description;
    private String shortName;
    private Long parentId;
    private Long childNr;
    private String schema;

    /**
     * Null means defAttributes() decides the columns.
     */
    private String[] attributeNames;
    private FilterCriteria qbePattern;
    private transient Entity compareObject;
    private String sortOrder;
    private Long maxBoNr;
    private String[] updateNullAttributes;
    private String tableNameForNestedSelect;
    private boolean nestedSelectWithSeveralOr;
    private Entity selectListPattern;
    private String[] selectListColumns;
    private List<Entity> unionPatterns;
    private String[] updateFields;
    private String[] groupByColumns;
    private String subQueryName;
    private Long rowOffset;
    private String[] excludedFields;
    private List<Entity> exclusionPatterns;

    /**
     * The fields from here down to orgMismatch, and compareObject, are transient. After
     * deserialization they are null or false and have to be set again.
     */
    private transient Entity parent;
    private transient List<Entity> children;
    private transient Long treePosition;
    private transient String treePath;
    /** Set when the entity was read for an org other than the one it is stored under (inherited). */
    private transient boolean orgMismatch;

    /** Maximum lengths of name, short name and description checked by {@link #validate()}; 0: not checked. */
    private final int maxNameLength;
    private final int maxShortNameLength;
    private final int maxDescriptionLength;

    public Entity() {
        // A limit of 0 turns that length check off, so this constructor checks no lengths.
        this(0, 0, 0);
    }

    public Entity(int maxNameLength, int maxShortNameLength, int maxDescriptionLength) {
        this.maxNameLength = maxNameLength;
        this.maxShortNameLength = maxShortNameLength;
        this.maxDescriptionLength = maxDescriptionLength;
    }

    // ================= attributes and keys ============================================

    /**
     * @return the names of the attributes that are columns of the table, without the id attribute
     */
    public String[] defAttributes() {
        return new String[0];
    }

    /**
     * @return the attribute names set by {@link #setDefAttributes(String[])}, else {@link #defAttributes()}
     */
    public String[] getAttributes() {
        return attributeNames != null ? attributeNames : defAttributes();
    }

    /**
     * Restricts the attributes used by the next database access (e.g. the columns of an update).
     * Subclasses whose defAttributes() returns their own list are not affected.
     */
    public void setDefAttributes(String[] names) {
        this.attributeNames = names;
    }

    public void setAttributeNames(String[] names) {
        setDefAttributes(names);
    }

    public String[] getAttributeNames() {
        return getAttributes();
    }

    public String getIdAttributeName() {
        return getIdColumnName();
    }

    /**
     * @return the id column: the class name with a lower-case first letter followed by "Id"
     */
    public String getIdColumnName() {
        String simple = getClass().getSimpleName();
        // The name comes from the runtime class. For example, DataProcess gives "dataProcessId".
        return Character.toLowerCase(simple.charAt(0)) + simple.substring(1) + "Id";
    }

    /** The id attribute as the property of its getter, e.g. "DataProcessId" for getDataProcessId. */
    public String getIdPropertyName() {
        String name = getIdAttributeName();
        // Guards an overriding getIdAttributeName that returns an empty name.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * @return "*": rows are always read with all their columns
     */
    public String getPrimaryKeyName() {
        return "*";
    }

    public boolean hasIdAttribute() {
        // Both must hold. A subclass without its own id column overrides one of them, and the key
        // then comes from the declared key attributes.
        return hasIdColumn() && hasOwnId();
    }

    public boolean hasIdColumn() {
        return true;
    }

    public boolean hasOwnId() {
        return true;
    }

    /**
     * @return true if the database generates the id of a new row
     */
    public boolean hasGeneratedId() {
        return hasIdAttribute() && isIdGenerated();
    }

    public boolean isIdGenerated() {
        return usesIdSequence();
    }

    public boolean usesIdSequence() {
        return true;
    }

    /**
     * Comma-separated key attributes of a business object without an id column; null if none.
     */
    public String getKeyAttributes() {
        return null;
    }

    public String getKeyColumns() {
        return null;
    }

    public String defKeys() {
        return null;
    }

    public String getKeyNames() {
        return null;
    }

    public String getPrimaryKeyAttributes() {
        return null;
    }

    public String getUniqueKey() {
        return null;
    }

    public String getUniqueKeyColumns() {
        return null;
    }

    public String primaryKeyColumns() {
        return null;
    }

    public String[] keyAttributes() {
        return null;
    }

    /**
     * @return the attributes that identify a row: the id attribute, else the declared key
     *         attributes (an id attribute name may list several, separated by commas); empty if
     *         the row has no key
     */
    public String[] getKeyAttributeList() {
        String idName = getIdAttributeName();
        // A comma in the id name marks a composite key. That name is split at the end of the
        // search instead of being returned whole.
        if (hasIdAttribute() && idName.indexOf(',') < 0) {
            return new String[] {idName};
        }
        String[] declared = keyAttributes();
        if (declared != null && declared.length > 0) {
            return declared;
        }
        // The first non-blank source in this order wins. For example, "orgId, userId" gives
        // {"orgId", "userId"}, with the spaces trimmed.
        for (String keys : new String[] {getKeyAttributes(), getKeyColumns(), defKeys(), getKeyNames(), getPrimaryKeyAttributes(),
                getUniqueKey(), getUniqueKeyColumns(), primaryKeyColumns(), idName.indexOf(',') >= 0 ? idName : null}) {
            if (keys != null && !keys.trim().isEmpty()) {
                return Arrays.stream(keys.split(",")).map(String::trim).toArray(String[]::new);
            }
        }
        // Returns an empty array, never null, when no source names a key.
        return new String[0];
    }

    public String[] getInsertAttributes() {
        return getAttributes();
    }

    /**
     * @return the attributes that an update writes as NULL when their value is null
     */
    public String[] getUpdateNullAttributes() {
        return updateNullAttributes;
    }

    public void setUpdateNullAttributes(String... names) {
        this.updateNullAttributes = names;
    }

    public void setNullAttributes(String... names) {
        setUpdateNullAttributes(names);
    }

    /** Adds names to the attributes an update writes as null, keeping those already set. */
    public void addUpdateNullAttributes(String... names) {
        // A LinkedHashSet keeps first-seen order and drops duplicates. For example, {"a", "b"}
        // plus {"b", "c"} gives {"a", "b", "c"}.
        final Set<String> all = new LinkedHashSet<>();
        if (updateNullAttributes != null) {
            all.addAll(Arrays.asList(updateNullAttributes));
        }
        all.addAll(Arrays.asList(names));
        // A new array is stored, so an array passed earlier to setUpdateNullAttributes is not
        // changed.
        this.updateNullAttributes = all.toArray(new String[0]);
    }

    /** Same as {@link #addUpdateNullAttributes(String...)}. */
    public void markDirty(String... names) {
        addUpdateNullAttributes(names);
    }

    public void setNullFields(String[] names) {
        setUpdateNullAttributes(names);
    }

    public void setNullProperties(String[] names) {
        setUpdateNullAttributes(names);
    }

    /** The named attributes had no value in the request, so an update writes them as NULL. */
    public void setValueFromParams(String[] names) {
        // Replaces the list set before; it does not add to it, unlike loadParameters.
        setUpdateNullAttributes(names);
    }

    /** The named attributes are taken from the request as they are, so an update writes a null one as NULL. */
    public void loadParameters(String... names) {
        // Adds to the list set before, unlike setValueFromParams.
        addUpdateNullAttributes(names);
    }

    public void setMissingFields(String[] names) {
        // Replaces the whole list. addMissingField adds one name instead.
        setUpdateNullAttributes(names);
    }

    /**
     * Adds one attribute to those an update writes as NULL.
     */
    public void addMissingField(String name) {
        String[] current = updateNullAttributes;
        if (current == null) {
            setUpdateNullAttributes(name);
            return;
        }
        for (String n : current) {
            // The comparison is exact and case-sensitive, so "Name" and "name" become two entries.
            if (n.equals(name)) {
                return;
            }
        }
        // A new, longer array is stored, and the array set before is left as it was.
        String[] extended = java.util.Arrays.copyOf(current, current.length + 1);
        extended[current.length] = name;
        setUpdateNullAttributes(extended);
    }

    public String[] getNullableAttributes() {
        return updateNullAttributes;
    }

    public boolean hasTimestampColumns() {
        return true;
    }

    public boolean hasAuditColumns() {
        return true;
    }

    public boolean hasStandardAttributes() {
        return true;
    }

    public boolean usesStandardAttributes() {
        return true;
    }

    public boolean hasDefaultAttributes() {
        return true;
    }

    public boolean hasDescription() {
        return true;
    }

    public boolean isAuditable() {
        return true;
    }

    public boolean isAudited() {
        return true;
    }

    public boolean isVersioned() {
        return true;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isNameUnique() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isDeletable() {
        return true;
    }

    public boolean isLockable() {
        return false;
    }

    /**
     * @return True if the entity was taken from another org than the one it was read for, as a
     *         tenant's config inherited from its parent.
     */
    public boolean isOrgMismatch() {
        return orgMismatch;
    }

    public void setOrgMismatch(boolean orgMismatch) {
        this.orgMismatch = orgMismatch;
    }

    public boolean hasShadow() {
        return true;
    }

    /**
     * @return true if the root row (id 1) is left out when all rows are loaded
     */
    public boolean isRootExcluded() {
        return false;
    }

    // ================= id ===============================================================

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long id() {
        return getId();
    }

    public Long getPrimaryKey() {
        return getId();
    }

    public void setPrimaryKey(Long id) {
        setId(id);
    }

    // ================= creation and modification ========================================

    /**
     * The return type is inferred by the caller (a Date here); subclasses that keep the creation
     * time in another form may override it with another type.
     */
    @SuppressWarnings("unchecked")
    public <D> D getDateCreated() {
        // The cast is not checked here. A caller that assigns the result to another type gets a
        // ClassCastException at its own call site.
        return (D) aliasGet(0, "DateCreated", dateCreated);
    }

    public void setDateCreated(Date date) {
        // If a subclass overrides another setter of this group, that setter gets the value. The
        // field is written only when there is no such override.
        if (!aliasSet(0, "DateCreated", Date.class, date)) {
            dateCreated = date;
        }
    }

    public Date getCreationDate() {
        return (Date) aliasGet(0, "CreationDate", dateCreated);
    }

    public void setCreationDate(Date date) {
        if (!aliasSet(0, "CreationDate", Date.class, date)) {
            dateCreated = date;
        }
    }

    public Date getCreatedDate() {
        return (Date) aliasGet(0, "CreatedDate", dateCreated);
    }

    public void setCreatedDate(Date date) {
        if (!aliasSet(0, "CreatedDate", Date.class, date)) {
            dateCreated = date;
        }
    }

    public Date getDateChanged() {
        return (Date) aliasGet(1, "DateChanged", dateChanged);
    }

    public void setDateChanged(Date date) {
        if (!aliasSet(1, "DateChanged", Date.class, date)) {
            dateChanged = date;
        }
    }

    public Date getModifiedDate() {
        return (Date) aliasGet(1, "ModifiedDate", dateChanged);
    }

    public void setModifiedDate(Date date) {
        if (!aliasSet(1, "ModifiedDate", Date.class, date)) {
            dateChanged = date;
        }
    }

    public Date getChangeDate() {
        return (Date) aliasGet(1, "ChangeDate", dateChanged);
    }

    public void setChangeDate(Date date) {
        if (!aliasSet(1, "ChangeDate", Date.class, date)) {
            dateChanged = date;
        }
    }

    /**
     * The return type is inferred by the caller (a Long user id here); see {@link #getDateCreated()}.
     */
    @SuppressWarnings("unchecked")
    public <U> U getCreatedBy() {
        return (U) aliasGet(2, "CreatedBy", createdBy);
    }

    public void setCreatedBy(Long userId) {
        if (!aliasSet(2, "CreatedBy", Long.class, userId)) {
            createdBy = userId;
        }
    }

    public Long getCreatorId() {
        return (Long) aliasGet(2, "CreatorId", createdBy);
    }

    public void setCreatorId(Long userId) {
        if (!aliasSet(2, "CreatorId", Long.class, userId)) {
            createdBy = userId;
        }
    }

    public Long getModifiedBy() {
        return (Long) aliasGet(3, "ModifiedBy", modifiedBy);
    }

    public void setModifiedBy(Long userId) {
        if (!aliasSet(3, "ModifiedBy", Long.class, userId)) {
            modifiedBy = userId;
        }
    }

    public Long getModifierId() {
        return (Long) aliasGet(3, "ModifierId", modifiedBy);
    }

    public void setModifierId(Long userId) {
        if (!aliasSet(3, "ModifierId", Long.class, userId)) {
            modifiedBy = userId;
        }
    }

    /**
     * Reads an attribute of an alias group through the getter a subclass overrides, else returns
     * the field value.
     */
    private static final Class<?>[] GROUP_TYPES = {Date.class, Date.class, Long.class, Long.class};

    /**
     * An exception thrown by the override arrives as an InvocationTargetException and leaves here
     * as an IllegalStateException.
     */
    private Object aliasGet(int group, String self, Object fieldValue) {
        Method m = findOverride(group, self, "get", null);
        if (m == null) {
            return fieldValue;
        }
        try {
            return m.invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean aliasSet(int group, String self, Class<?> type, Object value) {
        Method m = findOverride(group, self, "set", type);
        if (m == null) {
            return false;
        }
        try {
            m.invoke(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private Method findOverride(int group, String self, String prefix, Class<?> type) {
        // The key includes the runtime class, so subclasses that override different aliases are
        // cached apart.
        String key = getClass().getName() + "." + prefix + self;
        Method found = OVERRIDDEN.get(key);
        if (found == null) {
            // Assumes none until an alias qualifies. A result of none is cached too, so the lookup
            // runs once per key.
            found = NONE;
            for (String alias : ALIASES[group]) {
                // The accessor's own name is skipped, or the search would find the caller itself.
                if (alias.equals(self)) {
                    continue;
                }
                try {
                    Method m = type == null ? getClass().getMethod(prefix + alias) : getClass().getMethod(prefix + alias, type);
                    Class<?> valueType = type == null ? m.getReturnType() : type;
                    // Methods declared in Entity lead back here, so taking them would recurse
                    // without end. Bridge methods are skipped as well. A getter qualifies only if
                    // it returns this group's type, so a getDateCreated overridden with another
                    // return type is not used.
                    if (m.getDeclaringClass() != Entity.class && !m.isBridge() && GROUP_TYPES[group].isAssignableFrom(valueType)) {
                        found = m;
                        // When a subclass overrides several aliases, the first in ALIASES order
                        // wins.
                        break;
                    }
                } catch (NoSuchMethodException e) {
                    // this alias is not declared with that type
                }
            }
            OVERRIDDEN.put(key, found);
        }
        return found == NONE ? null : found;
    }

    // ================= common attributes ================================================

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * The short name as stored in the record, also where a subclass derives getShortName from it.
     */
    public String getEntityShortName() {
        return shortName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the names from the top parent down to this object, joined by dots (the short name
     *         stands in for a missing name), or null when this object has neither
     */
    public String getDotName() {
        // For example, parent "org" and a child with only the short name "hr" give "org.hr".
        String own = name != null ? name : shortName;
        String parentName = parent != null ? parent.getDotName() : null;
        if (parentName == null) {
            return own;
        }
        return own == null ? parentName : parentName + "." + own;
    }

    public String getDotname() {
        return getDotName();
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getChildNr() {
        return childNr;
    }

    public void setChildNr(Long childNr) {
        this.childNr = childNr;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * @return embedded business objects by attribute name, or null if there are none
     */
    public Map<String, Object> getSubObjects() {
        return null;
    }

    public Entity getParent() {
        return parent;
    }

    public void setParent(Entity parent) {
        this.parent = parent;
    }

    /**
     * The children of this object in a tree of objects of one type; the caller names that type.
     */
    @SuppressWarnings("unchecked")
    public <E extends Entity> List<E> getChildren() {
        // a leaf, whose children list was never made, has none
        return children == null ? Collections.emptyList() : (List<E>) (List<?>) children;
    }

    /**
     * The names of the methods of this object that may be looked up and called by name (from mail
     * and page templates, for example); none by default.
     */
    public String[] getExposedMethodNames() {
        return new String[0];
    }

    /**
     * @return the depth of this object in its tree: 0 for an object without parent
     */
    public int getTreeLevel() {
        int level = 0;
        // The count stops at 10000, so a cycle of parents cannot loop forever.
        for (Entity p = parent; p != null && level < 10000; p = p.parent) {
            level++;
        }
        return level;
    }

    /**
     * @return the position of this object among its siblings as set while building the tree, or
     *         null
     */
    public Long getTreePosition() {
        return treePosition;
    }

    public void setTreePosition(Long treePosition) {
        this.treePosition = treePosition;
    }

    /**
     * @return the path of this object in its tree (the segments from the top down, joined by
     *         dots) as set while building the tree, or null
     */
    public String getTreePath() {
        return treePath;
    }

    public void setTreePath(String treePath) {
        this.treePath = treePath;
    }

    /**
     * @return this object's own part of its tree path: the name, else the short name, else the id
     */
    public String getTreePathSegment() {
        String segment = getName();
        if (segment == null) {
            segment = getShortName();
        }
        if (segment == null && getId() != null) {
            segment = String.valueOf(getId());
        }
        // Never returns null, so a namespace never contains the word "null".
        return segment == null ? "" : segment;
    }

    /**
     * @return the name space of this object in its tree: the tree path if one was set, else the
     *         path segments from the top parent down, joined by dots (no dot after a segment
     *         ending with "/")
     */
    public String getNamespace() {
        // A tree path set on any ancestor replaces every segment above it, since each level calls
        // this method on its parent.
        if (treePath != null) {
            return treePath;
        }
        String own = getTreePathSegment();
        if (parent == null) {
            return own;
        }
        String above = parent.getNamespace();
        // For example, "root/" and "a" give "root/a", while "root" and "a" give "root.a".
        return above.endsWith("/") ? above + own : above + "." + own;
    }

    /** True when this object has no children in its tree. */
    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    public void addChild(Entity child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
        // The back-link is set here, so the child's dot name, namespace and tree level follow this
        // parent.
        child.setParent(this);
    }

    // ================= validation =======================================================

    /**
     * Checks the attributes before the object is written; throws on the first attribute refused.
     */
    public void validate() throws LookupException {
        // Length checks run before checkAttributes and check. The first failure stops validation.
        if (maxNameLength > 0) {
            checkMaxLength("name", getName(), maxNameLength);
        }
        if (maxShortNameLength > 0) {
            checkMaxLength("shortName", getShortName(), maxShortNameLength);
        }
        if (maxDescriptionLength > 0) {
            checkMaxLength("description", getDescription(), maxDescriptionLength);
        }
        checkAttributes();
        check();
    }

    public void checkAttributes() throws LookupException {
    }

    public void check() throws LookupException {
    }

    public void checkRequired(String attributeName, Object value) throws LookupException {
        if (value == null) {
            throw new LookupException(this, attributeName, BoErrorType.REQUIRED);
        }
    }

    public void checkNotNull(String attributeName, Object value) throws LookupException {
        checkRequired(attributeName, value);
    }

    public void checkAttribute(String attributeName, Object value) throws LookupException {
        checkRequired(attributeName, value);
    }

    /**
     * A null value passes; a longer one fails.
     */
    public void checkMaxLength(String attributeName, String value, int maxLength) throws LookupException {
        // The length counts UTF-16 chars, not bytes or code points.
        if (value != null && value.length() > maxLength) {
            throw new LookupException(this, attributeName, BoErrorType.TOO_LONG, maxLength);
        }
    }

    public void checkLength(String attributeName, String value, int maxLength) throws LookupException {
        checkMaxLength(attributeName, value, maxLength);
    }

    public void checkOptionalString(String attributeName, String value, int maxLength) throws LookupException {
        checkMaxLength(attributeName, value, maxLength);
    }

    public void checkRequiredLength(String attributeName, String value, int maxLength) throws LookupException {
        checkRequired(attributeName, value);
        checkMaxLength(attributeName, value, maxLength);
    }

    public void checkMandatoryString(String attributeName, String value, int maxLength) throws LookupException {
        checkRequiredLength(attributeName, value, maxLength);
    }

    // ================= query by example =================================================

    /**
     * @return the conditions other than "attribute = value", created on first use
     */
    public FilterCriteria getQbePattern() {
        // Calling this makes hasQbePattern true, even when no condition is ever added.
        if (qbePattern == null) {
            qbePattern = new FilterCriteria(this);
        }
        return qbePattern;
    }

    /**
     * @return true if conditions were added with an operator or a pattern
     */
    public boolean hasQbePattern() {
        return qbePattern != null;
    }

    /**
     * Adds the condition "attribute operator value"; operator is a code of {@link FilterCriteria}
     * (e.g. 8 for "&lt;", 12 for IN). A collection or a business object as value of IN gives
     * "attribute IN (values)" or "attribute IN (SELECT ...)".
     */
    public void setAttribute(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        getQbePattern().setAttribute(attributeName, operator, value);
    }

    /**
     * Adds "attribute BETWEEN value AND value2" (operator 10) or the single-value condition.
     */
    public void setAttribute(String attributeName, int operator, Object value, Object value2) throws AnnotationFieldException, QbePatternConditionException, BoException {
        getQbePattern().setAttributeRange(attributeName, operator, value, value2);
    }

    public void setQbePattern(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addPatternCondition(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addPatternCondition(String attributeName, int operator, Object value, Object value2) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value, value2);
    }

    /**
     * Adds "attribute IS NULL" (operator 1) or "attribute IS NOT NULL" (operator 2).
     */
    public void addPatternCondition(String attributeName, int operator) throws AnnotationFieldException, QbePatternConditionException {
        getQbePattern().addNullCondition(attributeName, operator);
    }

    public void addFilter(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addFilter(String attributeName, int operator, Object value, Object value2) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value, value2);
    }

    public void addCriterion(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addCriterion(String attributeName, int operator, Object value, Object value2) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value, value2);
    }

    public void addCondition(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addDateCriterion(String attributeName, int operator, Date value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addInCondition(String attributeName, int operator, Collection<?> values) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, values);
    }

    public void addQbeCondition(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addNestedSelectCondition(String attributeName, int operator, Entity pattern) throws AnnotationFieldException, QbePatternConditionException, BoException {
        addInSubselect(attributeName, operator, pattern);
    }

    public void addSubCondition(String attributeName, int operator, Entity pattern) throws AnnotationFieldException, QbePatternConditionException, BoException {
        addInSubselect(attributeName, operator, pattern);
    }

    public void addInSubselect(String attributeName, int operator, Entity pattern) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, pattern);
    }

    /**
     * Applies a function (codes 21-26 of {@link FilterCriteria}, e.g. 23 LOWER) to the attribute in
     * the condition.
     */
    public void addWhereFunctionPattern(String attributeName, int function) throws QbePatternConditionException {
        getQbePattern().addAttributeFunction(attributeName, function);
    }

    /** Same as {@link #addWhereFunctionPattern(String, int)}. */
    public void setQbeToken(String attributeName, int function) throws QbePatternConditionException {
        addWhereFunctionPattern(attributeName, function);
    }

    /**
     * Rows matching the pattern are found too (the conditions of the pattern joined with OR).
     */
    public void addOrPattern(Entity pattern) throws QbePatternConditionException {
        getQbePattern().addOrPattern(pattern);
    }

    public void addOrCriteria(Entity pattern) throws QbePatternConditionException {
        addOrPattern(pattern);
    }

    /**
     * The pattern names the columns selected (see {@link #setSelectListPattern(Entity)}): callers
     * pass a pattern with placeholder values in the columns wanted.
     */
    public void setOrCondition(Entity pattern) {
        setSelectListPattern(pattern);
    }

    public void addAndPattern(Entity pattern) throws QbePatternConditionException {
        getQbePattern().addAndPattern(pattern);
    }

    /**
     * The rows of the pattern are added to the result (UNION); refused beside an INTERSECT or a
     * subquery pattern.
     */
    public void addUnionPattern(Entity pattern) throws QbePatternConditionException {
        // The qbe pattern goes first. If it refuses the pattern, the union list stays as it was.
        getQbePattern().addUnionPattern(pattern);
        if (unionPatterns == null) {
            unionPatterns = new ArrayList<>();
        }
        unionPatterns.add(pattern);
    }

    public void addUnion(Entity pattern) throws QbePatternConditionException {
        addUnionPattern(pattern);
    }

    public List<Entity> getUnionPatterns() {
        return unionPatterns;
    }

    /**
     * The pattern names the columns this object selects as a nested select (see
     * {@link #setSelectListPattern(Entity)}).
     */
    public void addParentPattern(Entity pattern) {
        // The pattern goes both to the qbe pattern and to the select list pattern.
        getQbePattern().setParentPattern(pattern);
        setSelectListPattern(pattern);
    }

    public void addJoin(Entity pattern, String[] leftAttributes, String[] rightAttributes) throws QbePatternConditionException {
        getQbePattern().addInnerJoin(pattern, leftAttributes, rightAttributes);
    }

    /**
     * Sets the attribute back to null and drops its condition.
     */
    public void clearAttribute(String attributeName) {
        // Setters are keyed by lower-case name. Primitive setters are left alone because null
        // cannot be passed to them.
        Method setter = BusinessLogic.getSetters(this).get(attributeName.toLowerCase());
        if (setter != null && setter.getParameterCount() == 1 && !setter.getParameterTypes()[0].isPrimitive()) {
            try {
                // Wrapping null in an array passes it as the one argument rather than as a null
                // argument array.
                setter.invoke(this, new Object[] {null});
            } catch (ReflectiveOperationException e) {
                // A failing setter is only logged, and the condition is still removed.
                Logger.logException(e);
            }
        }
        if (qbePattern != null) {
            // Both maps are keyed by the lower-case attribute name.
            qbePattern.getAttributeCodes().remove(attributeName.toLowerCase());
            qbePattern.getAttributeValues().remove(attributeName.toLowerCase());
        }
    }

    /**
     * Hook run before the attributes are used as query values.
     */
    public void prepareForQuery() {
    }

    /** Same as {@link #prepareForQuery()}. */
    public void prepareQuery() {
        prepareForQuery();
    }

    /** Same as {@link #prepareForQuery()}; called once order, filter and limit are set. */
    public void finalizeQuery() {
        prepareForQuery();
    }

    /**
     * Used as a query, this object also matches only the rows the given pattern matches; the
     * limit and order of the pattern are not applied.
     */
    public void setSubQuery(Entity pattern) throws QbePatternConditionException {
        // Only the AND pattern is added. A name given with setSubQueryName is kept apart.
        addAndPattern(pattern);
    }

    /**
     * Names the sub-query set by {@link #setSubQuery(Entity)}.
     */
    public void setSubQueryName(String subQueryName) {
        this.subQueryName = subQueryName;
    }

    /**
     * @return the name set by {@link #setSubQueryName(String)}, or null
     */
    public String getSubQueryName() {
        return subQueryName;
    }

    /**
     * @return the ORDER BY list, e.g. "timestamp asc", or null
     */
    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String orderBy) {
        this.sortOrder = orderBy;
    }

    /**
     * Used as a query, this object returns one row for each distinct value of these columns.
     */
    public void groupBy(String... columns) {
        this.groupByColumns = columns;
    }

    /**
     * @return the columns set by {@link #groupBy(String...)}, or null
     */
    public String[] getGroupByColumns() {
        return groupByColumns;
    }

    public void setOrderBy(String orderBy) {
        setSortOrder(orderBy);
    }

    public void orderBy(String orderBy) {
        setSortOrder(orderBy);
    }

    /**
     * @return the maximum number of rows read, or null for all
     */
    public Long getMaxBoNr() {
        return maxBoNr;
    }

    public void setMaxBoNr(Long max) {
        this.maxBoNr = max;
    }

    public void setLimit(long max) {
        // The value is boxed, so a limit set this way is never null.
        setMaxBoNr(max);
    }

    /**
     * @return the table (or view) this pattern reads instead of the one of its class, or null
     */
    public String getTableNameForNestedSelect() {
        return tableNameForNestedSelect;
    }

    public void setTableNameForNestedSelect(String tableName) {
        this.tableNameForNestedSelect = tableName;
    }

    /**
     * @return whether this pattern, used as a nested select, joins its OR patterns to its own
     *         conditions (the SQL builder puts each group in parentheses)
     */
    public boolean isNestedSelectWithSeveralOr() {
        return nestedSelectWithSeveralOr;
    }

    public void setNestedSelectWithSeveralOr(boolean nestedSelectWithSeveralOr) {
        this.nestedSelectWithSeveralOr = nestedSelectWithSeveralOr;
    }

    public void setTableName(String tableName) {
        setTableNameForNestedSelect(tableName);
    }

    public void setObjectName(String tableName) {
        setTableNameForNestedSelect(tableName);
    }

    public void setEntityName(String tableName) {
        setTableNameForNestedSelect(tableName);
    }

    public void setTypeName(String tableName) {
        setTableNameForNestedSelect(tableName);
    }

    /**
     * Used as a nested select, this pattern selects the id of the given pattern's class (e.g.
     * "userIdId") instead of the outer attribute.
     */
    public void setSelectListPattern(Entity pattern) {
        this.selectListPattern = pattern;
    }

    public void setSelectPattern(Entity pattern) {
        setSelectListPattern(pattern);
    }

    public void setSelectTemplate(Entity pattern) {
        setSelectListPattern(pattern);
    }

    public Entity getSelectListPattern() {
        return selectListPattern;
    }

    /**
     * Used as a nested select, this pattern selects these columns.
     */
    public void setSelectFields(String[] columns) {
        this.selectListColumns = columns;
    }

    public String[] getSelectListColumns() {
        return selectListColumns;
    }

    /**
     * @return null: rows are read with all their columns
     */
    public String getSelectPrefix() {
        return null;
    }

    // ================= query by example: conditions under the callers' names ===========

    /**
     * Adds "attribute operator value" as {@link #setAttribute(String, int, Object)} does; a
     * condition refused (unknown attribute, bad operator) is reported as a DatabaseException2.
     */
    public void setPatternCondition(String attributeName, int operator, Object value) throws DatabaseException2 {
        try {
            setAttribute(attributeName, operator, value);
        } catch (BoException e) {
            throw new DatabaseException2("Cannot set the condition on " + attributeName + " of " + describe() + ": " + e.getMessage(), 0, e);
        }
    }

    /**
     * Adds "attribute IN (values)" (operator 12, the number of java.sql.Types.VARCHAR that callers
     * pass) or "attribute NOT IN (values)" (13); values is a collection or a pattern (nested select).
     */
    public void setQbeIn(String attributeName, int operator, Object values) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, values);
    }

    /**
     * Adds "attribute BETWEEN from AND to" (operator 10) or, for another operator, the condition
     * with the first date.
     */
    public void addDateRange(String attributeName, int operator, Date from, Date to) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, from, to);
    }

    /**
     * Adds a date condition; a second condition on the same attribute (e.g. a lower and an upper
     * bound) is joined to the first with AND.
     */
    public void addDateFilter(String attributeName, int operator, Date value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        // hasQbePattern is asked first, so the check does not create an empty pattern on its own.
        if (hasQbePattern() && getQbePattern().getAttributeCodes().containsKey(attributeName.toLowerCase())) {
            // Conditions are kept per lower-case attribute name. The second bound therefore goes
            // into its own pattern, joined with AND.
            Entity second = newPattern();
            second.setAttribute(attributeName, operator, value);
            addAndPattern(second);
        } else {
            setAttribute(attributeName, operator, value);
        }
    }

    public void addDateFilter(String attributeName, int operator, Date from, Date to) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, from, to);
    }

    /**
     * @return an empty pattern of the class of this business object
     */
    private Entity newPattern() throws BoException {
        try {
            java.lang.reflect.Constructor<? extends Entity> ctor = getClass().getDeclaredConstructor();
            // Made accessible so subclasses with a non-public no-argument constructor work.
            // Without such a constructor a BoException is thrown.
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BoException(this, "Cannot create a pattern of " + getClass().getName() + ": " + e);
        }
    }

    /**
     * Rows must have a value (IS NOT NULL) in each of these attributes.
     */
    public void includeAttributes(String... attributeNames) {
        getQbePattern().addIsNotNullAttributes(attributeNames);
    }

    /**
     * Rows must have no value (IS NULL) in each of these attributes.
     */
    public void excludeAttributes(String... attributeNames) {
        getQbePattern().addIsNullAttributes(attributeNames);
    }

    /**
     * These attributes are NULL: an update writes NULL into them, and as a pattern (OR, AND or
     * nested select) the object matches rows where they are NULL.
     */
    public void setNullColumns(String... attributeNames) {
        setUpdateNullAttributes(attributeNames);
    }

    /**
     * Rows matching the alternative are found too (the conditions of this object OR those of
     * the alternative).
     */
    public void addAlternative(Entity alternative) {
        try {
            addOrPattern(alternative);
        } catch (QbePatternConditionException e) {
            // Rethrown unchecked so callers of this method need no throws clause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void addOrCondition(Entity pattern) throws QbePatternConditionException {
        addOrPattern(pattern);
    }

    /**
     * The conditions of the pattern must hold too (joined with AND).
     */
    public void setAndCriteria(Entity pattern) throws QbePatternConditionException {
        addAndPattern(pattern);
    }

    /**
     * Rows must have a row of the pattern's table that matches the pattern and has the same values
     * in rightAttributes as this row has in leftAttributes (an inner join used as a filter).
     */
    public void addJoinPattern(Entity pattern, String[] leftAttributes, String[] rightAttributes) throws QbePatternConditionException {
        addJoin(pattern, leftAttributes, rightAttributes);
    }

    /**
     * The conditions of a pattern of the same table must hold too (joined with AND).
     */
    public void addJoinPattern(Entity pattern) {
        try {
            addAndPattern(pattern);
        } catch (QbePatternConditionException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void joinAttribute(Entity pattern, String[] leftAttributes, String[] rightAttributes) throws QbePatternConditionException {
        addJoin(pattern, leftAttributes, rightAttributes);
    }

    public void addCriteria(Entity pattern, String[] leftAttributes, String[] rightAttributes) throws QbePatternConditionException {
        addJoin(pattern, leftAttributes, rightAttributes);
    }

    /**
     * Used as a query (or nested select), this object selects only these columns.
     */
    public void selectFields(String... columns) {
        setSelectFields(columns);
    }

    /**
     * An update of this object writes exactly these attributes, NULL for those without a value.
     */
    public void setUpdateFields(String... attributeNames) {
        this.updateFields = attributeNames;
    }

    /**
     * @return the attributes set by {@link #setUpdateFields(String...)}, or null for all
     */
    public String[] getColumnsToUpdate() {
        return updateFields;
    }

    /**
     * An update of this object leaves these attributes as they are; repeated calls add to the list.
     */
    public void excludeFields(String... attributeNames) {
        String[] old = excludedFields == null ? new String[0] : excludedFields;
        // Appends to the list set before. Duplicates are kept.
        String[] all = Arrays.copyOf(old, old.length + attributeNames.length);
        System.arraycopy(attributeNames, 0, all, old.length, attributeNames.length);
        this.excludedFields = all;
    }

    /**
     * @return the attributes set by {@link #excludeFields(String...)}, or null
     */
    public String[] getColumnsNotUpdated() {
        return excludedFields;
    }

    /**
     * Makes the object ready to be used as a query pattern.
     */
    public void prepareSelect() {
        prepareForQuery();
    }

    public void setMaxRows(long max) {
        setMaxBoNr(max);
    }

    public void setMaxResults(long max) {
        setMaxBoNr(max);
    }

    /**
     * A query skips this number of rows (after ordering); null or 0 for none.
     */
    public void setOffset(Long offset) {
        this.rowOffset = offset;
    }

    public Long getRowOffset() {
        return rowOffset;
    }

    /**
     * Drops every condition set with an operator or a pattern; the attribute values stay.
     */
    public void resetCriteria() {
        // Sort order, limit, offset, group-by columns, select list and the update lists stay as
        // they are.
        qbePattern = null;
        unionPatterns = null;
        exclusionPatterns = null;
    }

    /**
     * Rows must have no value (IS NULL) in each of these attributes; replaces the list set before.
     */
    public void setIsNullAttributes(String... attributeNames) {
        getQbePattern().setIsNullAttributes(attributeNames);
    }

    public void setNotNullColumns(String... attributeNames) {
        includeAttributes(attributeNames);
    }

    public void addQbeIn(String attributeName, int operator, Object values) throws DatabaseException2 {
        setPatternCondition(attributeName, operator, values);
    }

    /**
     * Adds "attribute IS NULL" (operator 1) or "attribute IS NOT NULL" (operator 2).
     */
    public void addUnaryPatternCondition(String attributeName, int operator) throws DatabaseException2 {
        try {
            addPatternCondition(attributeName, operator);
        } catch (BoException e) {
            throw new DatabaseException2("Cannot set the condition on " + attributeName + " of " + describe() + ": " + e.getMessage(), 0, e);
        }
    }

    public void setAttributeIn(String attributeName, int operator, Object values) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, values);
    }

    public void setPatternIn(String attributeName, int operator, Object values) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, values);
    }

    public void whereIn(String attributeName, int operator, Object values) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, values);
    }

    public void addNestedPatternCondition(String attributeName, int operator, Entity pattern) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, pattern);
    }

    public void addAttribute(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    /**
     * Adds "attribute BETWEEN from AND to" (operator 10) or the one-value condition; a refused
     * condition is reported as a DatabaseException2.
     */
    public void addCondition(String attributeName, int operator, Object from, Object to) throws DatabaseException2 {
        try {
            setAttribute(attributeName, operator, from, to);
        } catch (BoException e) {
            throw new DatabaseException2("Cannot set the condition on " + attributeName + " of " + describe() + ": " + e.getMessage(), 0, e);
        }
    }

    /**
     * With a function code (21-26, e.g. 23 LOWER) the attribute is compared through that function;
     * with operator 1 or 2 the attribute must be NULL or NOT NULL.
     */
    public void addCondition(String attributeName, int code) throws AnnotationFieldException, QbePatternConditionException {
        if (FilterCriteria.isFunctionCode(code)) {
            addWhereFunctionPattern(attributeName, code);
        } else {
            addPatternCondition(attributeName, code);
        }
    }

    public void addConditionValue(String attributeName, int operator, Object value) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, value);
    }

    public void addRangeCondition(String attributeName, int operator, Object from, Object to) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, from, to);
    }

    public void addSubCriteria(Entity pattern) throws QbePatternConditionException {
        addAndPattern(pattern);
    }

    public void and(Entity pattern) throws QbePatternConditionException {
        addAndPattern(pattern);
    }

    public void or(Entity pattern) throws QbePatternConditionException {
        addOrPattern(pattern);
    }

    /**
     * Names under which callers set the select list pattern (see {@link #setSelectListPattern(Entity)}):
     * the attributes with a value in the pattern are the columns selected.
     */
    public void setSelectedColumns(Entity pattern) {
        setSelectListPattern(pattern);
    }

    public void setPattern(Entity pattern) {
        setSelectListPattern(pattern);
    }

    public void setFilter(Entity pattern) {
        // Sets the select list pattern only. No condition is added to the query.
        setSelectListPattern(pattern);
    }

    public void setProjection(Entity pattern) {
        setSelectListPattern(pattern);
    }

    public void setQbeExample(Entity pattern) {
        setSelectListPattern(pattern);
    }

    public void setParentPattern(Entity pattern) {
        // Unlike addParentPattern, this does not give the pattern to the qbe pattern.
        setSelectListPattern(pattern);
    }

    public void setLimitPattern(Entity pattern) {
        // Sets the select list pattern. The row limit stays as it is.
        setSelectListPattern(pattern);
    }

    public void setCriteria(Entity pattern) {
        // Sets the select list pattern only. No condition is added to the query.
        setSelectListPattern(pattern);
    }

    public void setSortCriteria(Entity pattern) {
        // Sets the select list pattern. The sort order stays as it is.
        setSelectListPattern(pattern);
    }

    public void setSubPattern(Entity pattern) {
        // Sets the select list pattern. No AND pattern is added, unlike setSubquery.
        setSelectListPattern(pattern);
    }

    public void setJoinPattern(Entity pattern) {
        // Sets the select list pattern. No join is added, unlike addJoinPattern.
        setSelectListPattern(pattern);
    }

    /**
     * The table the object is read from as a nested select or join under this name.
     */
    public void setJoinAlias(String tableName) {
        setTableNameForNestedSelect(tableName);
    }

    /**
     * Adds "attribute IN (SELECT ... FROM the pattern's table WHERE ...)" (operator 12) or another
     * condition with the pattern as nested select.
     */
    public void addJoin(String attributeName, int operator, Entity pattern) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, pattern);
    }

    public void setSelectedAttributes(String... columns) {
        setSelectFields(columns);
    }

    public void setAttributesToUpdate(String... attributeNames) {
        setUpdateFields(attributeNames);
    }

    /**
     * An update writes these attributes also when they have no value (NULL).
     */
    public void setUpdateColumns(String... attributeNames) {
        setUpdateNullAttributes(attributeNames);
    }

    public void setUpdatedFields(String... attributeNames) {
        // Sets the list of attributes written as NULL, not the list given by setUpdateFields.
        setUpdateNullAttributes(attributeNames);
    }

    /** Same as {@link #setUpdateColumns(String...)}. */
    public void setUpdatedColumns(String... attributeNames) {
        setUpdateNullAttributes(attributeNames);
    }

    /** Same as {@link #setUpdateColumns(String...)}. */
    public void setExplicitColumns(String... attributeNames) {
        setUpdateNullAttributes(attributeNames);
    }

    /**
     * The object whose values the compare attributes are matched against, see
     * {@link #addCompareAttribute(String)}.
     */
    public void setCompareObject(Entity compareObject) {
        this.compareObject = compareObject;
    }

    /**
     * Rows must hold in the attribute the value it has in the compare object.
     */
    public void addCompareAttribute(String attributeName) throws AnnotationFieldException, QbePatternConditionException, BoException {
        // The compare object is transient, so after deserialization it has to be set again. Its
        // value is looked up by the lower-case attribute name.
        setAttribute(attributeName, 0, BusinessLogic.boToMap(compareObject).get(attributeName.toLowerCase()));
    }

    public void nullAttributes(String... attributeNames) {
        setUpdateNullAttributes(attributeNames);
    }

    public void markNullAttributes(String... attributeNames) {
        setUpdateNullAttributes(attributeNames);
    }

    public void setEmptyFields(String... attributeNames) {
        setUpdateNullAttributes(attributeNames);
    }

    /**
     * These attributes take part in the match also without a value (IS NULL).
     */
    public void setMatchFields(String... attributeNames) {
        // Through setNullColumns these attributes are also written as NULL by an update.
        setNullColumns(attributeNames);
    }

    /**
     * Used as a nested select, the pattern selects the attribute within this function (codes
     * 21-26 of {@link FilterCriteria}, e.g. 22 MAX).
     */
    public void setAggregation(String attributeName, int function) throws QbePatternConditionException {
        getQbePattern().addGroupFunction(attributeName, function);
    }

    public void addInnerJoinPattern(Entity pattern, String[] leftAttributes, String[] rightAttributes) throws QbePatternConditionException {
        addJoin(pattern, leftAttributes, rightAttributes);
    }

    public void addInnerJoin(Entity pattern, String[] leftAttributes, String[] rightAttributes) throws QbePatternConditionException {
        addJoin(pattern, leftAttributes, rightAttributes);
    }

    public void addNestedSelect(String attributeName, int operator, Entity pattern) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, pattern);
    }

    public void setNestedSelect(String attributeName, int operator, Entity pattern) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, pattern);
    }

    public void setIdIn(String attributeName, int operator, Object values) throws AnnotationFieldException, QbePatternConditionException, BoException {
        setAttribute(attributeName, operator, values);
    }

    public void unionWith(Entity pattern) throws QbePatternConditionException {
        addUnionPattern(pattern);
    }

    /**
     * The conditions of the pattern must hold too (joined with AND).
     */
    public void setSelectFilter(Entity pattern) throws QbePatternConditionException {
        addAndPattern(pattern);
    }

    /**
     * The rows are selected from those of the subquery pattern (a pattern of the same table), which
     * is the same as joining the conditions of both with AND.
     */
    public void setSubquery(Entity pattern) throws QbePatternConditionException {
        addAndPattern(pattern);
    }

    public void setExample(Entity pattern) throws QbePatternConditionException {
        addAndPattern(pattern);
    }

    public void addPattern(Entity pattern) throws QbePatternConditionException {
        addAndPattern(pattern);
    }

    /**
     * Rows matching the pattern are left out (NOT (conditions of the pattern)).
     */
    public void addExclusion(Entity pattern) {
        if (exclusionPatterns == null) {
            exclusionPatterns = new ArrayList<>();
        }
        // Exclusions are kept only in this list and are not given to the qbe pattern.
        // resetCriteria drops them.
        exclusionPatterns.add(pattern);
    }

    public List<Entity> getExclusionPatterns() {
        return exclusionPatterns;
    }

    public void setJoinTemplate(Entity pattern) {
        setSelectListPattern(pattern);
    }

    /**
     * The table this object is read from as a nested select.
     */
    public void addJoinedClass(String tableName) {
        setTableNameForNestedSelect(tableName);
    }

    public void setSortClause(String orderBy) {
        setSortOrder(orderBy);
    }

    /**
     * The table the object is read from under this name (see {@link #setTableNameForNestedSelect(String)}).
     */
    public void setTableAlias(String tableName) {
        setTableNameForNestedSelect(tableName);
    }

    // ================= helpers ==========================================================

    /**
     * Quotes an SQL identifier; each part of a qualified name is quoted on its own and "*" is left
     * as it is.
     */
    public static String quoteIdentifier(String identifier) {
        if (identifier == null || "*".equals(identifier)) {
            // A quoted "*" would name a column called *, so the wildcard stays bare.
            return identifier;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : identifier.split("\\.")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            // Inner quotes are doubled. For example, schema.my"t gives "schema"."my""t".
            sb.append('"').append(part.replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }

    /**
     * @return the class name and the id, for log and error messages
     */
    public String describe() {
        // For example, "User userId=5". Without an id attribute only the class name is given.
        return getClass().getSimpleName() + (hasIdAttribute() ? " " + getIdAttributeName() + "=" + getId() : "");
    }

    /**
     * @return the lower-case names of the attributes (id attribute first) that are columns
     */
    public Set<String> getColumnNames() {
        Set<String> names = new LinkedHashSet<>();
        for (String key : getKeyAttributeList()) {
            names.add(key.toLowerCase());
        }
        // Uses defAttributes rather than getAttributes, so setDefAttributes does not change the
        // column set. The key names come first, and a name listed twice appears once.
        for (String attr : defAttributes()) {
            names.add(attr.toLowerCase());
        }
        return names;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow. It shares the qbe pattern, lists, arrays, parent and children with
        // the original.
        return super.clone();
    }

    @Override
    public String toString() {
        return describe();
    }
}
