/*
 * Collects a query-by-example search around one main entity. Plain values are written into that
 * entity through its setters. The operator code chosen for each attribute, null checks, OR or AND
 * patterns, union or subquery patterns, inner joins, functions and the distinct and grouping flags
 * are held here and read back through the getters. Attribute names are checked against the list
 * built in the constructor, and numeric codes index the two SQL template arrays. Several add
 * methods refuse kinds of pattern that exclude each other, so the order of calls matters.
 */
package seltato;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterCriteria implements Serializable
{
	private static final long serialVersionUID = 20190212001L;
	private Entity mainEntity;
	private Entity secondEntity;
	protected List<Entity> orPatterns;
	protected List<Entity> andPatterns;
	protected List<Entity> subqueryPatterns;
	private String subqueryAlias;
	private String groupAlias;
	protected List<Entity> intersectPatterns;
	private String[] attributeNames;
	protected String[] isNullAttributes;
	protected String[] isNotNullAttributes;
	protected String[] joinLeftAttributes;
	protected String[] joinRightAttributes;
	/**
	 * Operator code per attribute. The key is the lowercased name, with the id attribute's name
	 * replaced by "id" through codeKey.
	 */
	protected Map<String, Integer> attributeCodes = new HashMap<String, Integer>();
	private List<Entity> innerJoinExtraPatterns;
	/**
	 * Holds values that are entities or collections. invokeSetter stores them here under the
	 * lowercased name instead of calling a setter.
	 */
	private Map<String, Object> attributeValues = new HashMap<String, Object>();
	private List<Entity> groupPatterns;
	private List<Entity> innerJoinPatterns;
	private List<String[]> innerJoinLeftLists;
	private List<String[]> innerJoinRightLists;
	private Entity parentPattern;
	private boolean distinct;
	private Map<String, String> attributeFunctions = new HashMap<String, String>();
	private Set<String> distinctAttributes = new HashSet<String>();
	private Map<String, String> sortAttributes = new HashMap<String, String>();
	private Map<String, String> groupFunctions = new HashMap<String, String>();
	private boolean distinctFlag;
	private boolean grouped;
	private String orderByClause;
	private String groupByClause;
	private String tableAlias;
	private String sqlDialect;
	/**
	 * Indexed by operator code 0 to 14: code 10 is the BETWEEN template, and codes 1 and 2 are the
	 * two null checks. The COALESCE entries carry an <attribute> placeholder instead of a bind
	 * parameter.
	 */
	private static final String[] OPERATOR_SQL_TEMPLATES = {" = ?", " IS NULL", " IS NOT NULL", " COALESCE(<attribute>, -1) = -1", " COALESCE(<attribute>, -1) <> -1", " LIKE ?", " > ?", " >= ?", " < ?", " <= ?", " BETWEEN ? AND ?", " <> ?", " IN ?", " NOT IN ?", " NOT LIKE ?"};
	/**
	 * Indexed by function code minus 21, so only codes 21 to 26 are valid; code 22 gives " MAX(".
	 */
	private static final String[] FUNCTION_SQL_TEMPLATES = {" MIN(", " MAX(", " LOWER(", " UPPER(", " SUM(", " COUNT("};

	/**
	 * The accepted names are the entity's declared attributes. When the entity has an id
	 * attribute, "id" and the id attribute's own name are put in front. For declared {name, orgId}
	 * and id attribute chatId, the list becomes {id, chatId, name, orgId}.
	 */
	public FilterCriteria(Entity object) {
		this.mainEntity = object;
		this.attributeNames = object.defAttributes();
		if (object.hasIdAttribute()) {
			String[] attrSave = this.attributeNames;
			int pos = 0;
			this.attributeNames = new String[this.attributeNames.length + 2];
			if (object.hasIdAttribute()) {
				this.attributeNames[0] = new String("id");
				this.attributeNames[1] = object.getIdAttributeName();
				pos = 2;
			} else {
				this.attributeNames = new String[this.attributeNames.length];
			}

			// The declared names are copied after the two id entries, starting at pos.
			System.arraycopy(attrSave, 0, this.attributeNames, pos, attrSave.length);
		}

	}

	/**
	 * Same as setAttributeRange with no second value, so a BETWEEN code set here gets only its
	 * lower bound.
	 */
	public void setAttribute(String attributeName, int code, Object attributeValue) throws AnnotationFieldException, QbePatternConditionException, BoException {
		this.setAttributeRange(attributeName, code, attributeValue, (Object)null);
	}

	/**
	 * Checks run in this order: the code must be an operator code, then the name must be known,
	 * and only then are codes 1 and 2 accepted; any other valid code throws. The name is added by
	 * copying the array into one a slot longer, so adding the same name twice stores it twice.
	 */
	public void addNullCondition(String attributeName, int code) throws AnnotationFieldException, QbePatternConditionException {
		if (!isOperatorCode(code)) {
			throw new QbePatternConditionException(code);
		} else if (!this.isAttributeName(attributeName)) {
			throw new AnnotationFieldException(attributeName, this.mainEntity);
		} else {
			switch(code) {
			case 1:
				if (this.isNullAttributes == null) {
					this.isNullAttributes = new String[0];
				}

				String[] newAttrs1 = new String[this.isNullAttributes.length + 1];

				for(int i = 0; i < this.isNullAttributes.length; ++i) {
					newAttrs1[i] = this.isNullAttributes[i];
				}

				newAttrs1[this.isNullAttributes.length] = attributeName;
				this.isNullAttributes = newAttrs1;
				break;
			case 2:
				if (this.isNotNullAttributes == null) {
					this.isNotNullAttributes = new String[0];
				}

				String[] newAttrs2 = new String[this.isNotNullAttributes.length + 1];

				for(int i = 0; i < this.isNotNullAttributes.length; ++i) {
					newAttrs2[i] = this.isNotNullAttributes[i];
				}

				newAttrs2[this.isNotNullAttributes.length] = attributeName;
				this.isNotNullAttributes = newAttrs2;
				break;
			default:
				throw new QbePatternConditionException(code, "This method applies only to IS_NULL or IS_NOT_NULL.");
			}

		}
	}

	/**
	 * Records the code, then writes the value into the main entity. Only code 10 with a non-null
	 * second value touches the second entity. With id attribute chatId,
	 * setAttributeRange("chatId", 10, 5L, 9L) stores {id=10}, sets chatId to 5 on the main entity
	 * and sets it to 9 on the second. The code is stored before the setter runs, so a failing
	 * setter still leaves the code recorded.
	 */
	public void setAttributeRange(String attributeName, int code, Object attributeValue, Object attributeValue2) throws AnnotationFieldException, QbePatternConditionException, BoException {
		if (!isOperatorCode(code)) {
			throw new QbePatternConditionException(code);
		} else if (!this.isAttributeName(attributeName)) {
			throw new AnnotationFieldException(attributeName, this.mainEntity);
		} else {
			this.attributeCodes.put(this.codeKey(attributeName), Integer.valueOf(code));
			this.setMainAttribute(attributeName, attributeValue);
			if (code == 10 && attributeValue2 != null) {
				this.setSecondAttribute(attributeName, attributeValue2);
			}

		}
	}

	/**
	 * Lets "id" and the id attribute's own name, in any case, share one entry in attributeCodes.
	 */
	private final String codeKey(String attributeName) {
		String key = attributeName.toLowerCase();
		if (this.mainEntity.hasIdAttribute() && key.equals(this.mainEntity.getIdAttributeName().toLowerCase())) {
			key = "id";
		}
		return key;
	}

	private final void setMainAttribute(String attributeName, Object attributeValue) throws AnnotationFieldException, BoException {
		this.invokeSetter(this.mainEntity, attributeName, attributeValue);
	}

	private final void setSecondAttribute(String attributeName, Object attributeValue) throws AnnotationFieldException, BoException {
		// The second entity is made on first use by cloning the main one. It therefore starts with
		// every value already set on the main entity at that moment.
		if (this.secondEntity == null) {
			try {
				this.secondEntity = (Entity)this.mainEntity.clone();
			} catch (CloneNotSupportedException e) {
				throw new BoException(this.secondEntity, "Clone Exception in QBEPattern.setSecondValue()");
			}
		}

		this.invokeSetter(this.secondEntity, attributeName, attributeValue);
	}

	public Entity getSecondEntity() {
		return this.secondEntity;
	}

	/**
	 * OR and AND patterns exclude each other; whichever kind is added first decides the kind for
	 * this criteria.
	 */
	public void addOrPattern(Entity qbePattern) throws QbePatternConditionException {
		if (this.andPatterns != null) {
			throw new QbePatternConditionException("OR pattern not allowed if AND pattern already exists");
		} else {
			if (this.orPatterns == null) {
				this.orPatterns = new ArrayList(10);
			}

			this.orPatterns.add(qbePattern);
		}
	}

	public List<Entity> getOrPatterns() {
		return this.orPatterns;
	}

	public void addAndPattern(Entity qbePattern) throws QbePatternConditionException {
		if (this.orPatterns != null) {
			throw new QbePatternConditionException("AND pattern not allowed if OR pattern already exists");
		} else {
			if (this.andPatterns == null) {
				this.andPatterns = new ArrayList(10);
			}

			this.andPatterns.add(qbePattern);
		}
	}

	public List<Entity> getAndPatterns() {
		return this.andPatterns;
	}

	/**
	 * Union patterns share the subqueryPatterns list with a subquery. They are refused once an
	 * alias is set, which addSubqueryWithAlias always does, and also when intersect patterns
	 * exist.
	 */
	public void addUnionPattern(Entity qbePattern) throws QbePatternConditionException {
		if (this.intersectPatterns == null && this.subqueryAlias == null) {
			if (this.subqueryPatterns == null) {
				this.subqueryPatterns = new ArrayList(10);
			}

			this.subqueryPatterns.add(qbePattern);
		} else {
			throw new QbePatternConditionException("UNION pattern not allowed if INTERSECT pattern already exists");
		}
	}

	public void addSubquery(Entity qbePattern) throws QbePatternConditionException {
		this.addSubqueryWithAlias(qbePattern, "subquery");
	}

	/**
	 * Allowed only while subqueryPatterns is still null. At most one subquery can therefore be
	 * added, and none after a union pattern.
	 */
	public void addSubqueryWithAlias(Entity qbePattern, String alias) throws QbePatternConditionException {
		if (this.subqueryPatterns == null && this.intersectPatterns == null) {
			if (this.subqueryPatterns == null) {
				this.subqueryPatterns = new ArrayList(1);
			}

			this.subqueryPatterns.add(qbePattern);
			this.subqueryAlias = alias;
		} else {
			throw new QbePatternConditionException("SUBQUERY pattern not allowed if UNION or INTERSECT pattern already exists");
		}
	}

	public List<Entity> getSubqueryPatterns() {
		return this.subqueryPatterns;
	}

	public void setSubqueryAlias(String subqueryAlias) {
		this.subqueryAlias = subqueryAlias;
	}

	public String getSubqueryAlias() {
		return this.subqueryAlias;
	}

	public void setGroupAlias(String groupAlias) {
		this.groupAlias = groupAlias;
	}

	public String getGroupAlias() {
		return this.groupAlias;
	}

	public List<Entity> getIntersectPatterns() {
		return this.intersectPatterns;
	}

	/**
	 * All three arguments must be non-null, and the two name arrays must be non-empty and the same
	 * length. The pattern and its two arrays go to the same index in three parallel lists, which
	 * the three inner-join getters return.
	 */
	public void addInnerJoin(Entity qbePattern, String[] leftAttributes, String[] rightAttributes) throws QbePatternConditionException {
		if (qbePattern != null && leftAttributes != null && rightAttributes != null) {
			int f1Len = leftAttributes.length;
			int f2Len = rightAttributes.length;
			if (f1Len >= 1 && f2Len >= 1) {
				if (f1Len != f2Len) {
					throw new QbePatternConditionException("add INNER JOIN pattern requires both attributes lists have the same length.");
				} else {
					if (this.innerJoinPatterns == null) {
						this.innerJoinPatterns = new ArrayList(10);
						this.innerJoinLeftLists = new ArrayList(10);
						this.innerJoinRightLists = new ArrayList(10);
					}

					this.innerJoinPatterns.add(qbePattern);
					this.innerJoinLeftLists.add(leftAttributes);
					this.innerJoinRightLists.add(rightAttributes);
				}
			} else {
				throw new QbePatternConditionException("add INNER JOIN pattern requires both attributes lists have at least one element.");
			}
		} else {
			throw new QbePatternConditionException("add INNER JOIN pattern requires the none of the parameters be null.");
		}
	}

	public List<Entity> getInnerJoinPatterns() {
		return this.innerJoinPatterns;
	}

	public List<String[]> getInnerJoinLeftLists() {
		return this.innerJoinLeftLists;
	}

	public List<String[]> getInnerJoinRightLists() {
		return this.innerJoinRightLists;
	}

	public String[] getIsNullAttributes() {
		return this.isNullAttributes;
	}

	public void setIsNullAttributes(String[] attributes) {
		this.isNullAttributes = attributes;
	}

	/**
	 * Appends the given names to the current array by way of a new list; a null argument leaves
	 * the array as it was.
	 */
	public void addIsNullAttributes(String[] attributes) {
		if (attributes != null) {
			List<String> list = CollectionUtils.newList(this.isNullAttributes);
			list.addAll(Arrays.asList(attributes));
			this.isNullAttributes = list.toArray(new String[0]);
		}

	}

	public String[] getIsNotNullAttributes() {
		return this.isNotNullAttributes;
	}

	public void setIsNotNullAttributes(String[] attributes) {
		this.isNotNullAttributes = attributes;
	}

	public void addIsNotNullAttributes(String[] attributes) {
		if (attributes != null) {
			List<String> list = CollectionUtils.newList(this.isNotNullAttributes);
			list.addAll(Arrays.asList(attributes));
			this.isNotNullAttributes = list.toArray(new String[0]);
		}

	}

	public String[] getJoinLeftAttributes() {
		return this.joinLeftAttributes;
	}

	public String[] getJoinRightAttributes() {
		return this.joinRightAttributes;
	}

	/**
	 * Case-insensitive linear scan over the names fixed in the constructor.
	 */
	private final boolean isAttributeName(String key) {
		String[] names = this.attributeNames;
		int count = names.length;

		for(int idx = 0; idx < count; ++idx) {
			String attr = names[idx];
			if (key.equalsIgnoreCase(attr)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null for any code outside 21 to 26.
	 */
	public static String getFunctionName(int code) {
		return isFunctionCode(code) ? FUNCTION_SQL_TEMPLATES[code - 21] : null;
	}

	/**
	 * Returns null for any code outside 0 to 14.
	 */
	public static String getOperatorName(int code) {
		return isOperatorCode(code) ? OPERATOR_SQL_TEMPLATES[code] : null;
	}

	/**
	 * Throws for an unknown name, but returns -1 for a known name that has no code yet. After
	 * setAttribute("Name", 5, x), getAttributeCode("NAME") returns 5.
	 */
	public int getAttributeCode(String key) throws AnnotationFieldException {
		key = key.toLowerCase();
		if (this.isAttributeName(key)) {
			Integer intCode = this.attributeCodes.get(this.codeKey(key));
			if (intCode != null) {
				return intCode.intValue();
			}
		} else {
			throw new AnnotationFieldException(key, this.mainEntity);
		}

		return -1;
	}

	/**
	 * Entities and collections skip the setter and go into attributeValues. Other values, null
	 * included, go to the setter found by lowercased name in BusinessLogic.getSetters. A Calendar
	 * is first converted to a java.util.Date of the same instant. A missing setter raises
	 * AnnotationFieldException, and reflection failures are wrapped in BoException.
	 */
	private final void invokeSetter(Entity object, String attributeName, Object attributeValue) throws AnnotationFieldException, BoException {
		if (!(attributeValue instanceof Entity) && !(attributeValue instanceof Collection)) {
			Map<String, Method> propMap = BusinessLogic.getSetters(object);
			Method getter = propMap.get(attributeName.toLowerCase());

			try {
				if (getter == null) {
					throw new AnnotationFieldException(attributeName, object);
				}

				Object[] param = new Object[]{attributeValue};
				if (attributeValue instanceof Calendar) {
					param[0] = new Date(((Calendar)attributeValue).getTimeInMillis());
				}

				getter.invoke(object, param);
			} catch (IllegalAccessException e) {
				throw new BoException(object, "Reflection Exception in QBEPattern.setAttribute(). Set-method not accessible: " + e);
			} catch (InvocationTargetException e) {
				throw new BoException(object, "Reflection Exception in QBEPattern.setAttribute(): " + e.getTargetException().toString());
			} catch (IllegalArgumentException e) {
				throw new BoException(object, "Reflection Exception in QBEPattern.setAttribute(): " + e);
			}
		} else {
			this.attributeValues.put(attributeName.toLowerCase(), attributeValue);
		}

	}

	/**
	 * True for 21 to 26, one code for each of the six function templates.
	 */
	public static boolean isFunctionCode(int code) {
		return code - 21 >= 0 && code - 21 < FUNCTION_SQL_TEMPLATES.length;
	}

	/**
	 * True for 0 to 14, one code for each of the fifteen operator templates.
	 */
	public static boolean isOperatorCode(int code) {
		return code >= 0 && code < OPERATOR_SQL_TEMPLATES.length;
	}

	/**
	 * Returns the map itself, so callers see codes added later and their own changes reach this
	 * criteria.
	 */
	public Map<String, Integer> getAttributeCodes() {
		return this.attributeCodes;
	}

	public void setTableAlias(String alias) {
		this.tableAlias = alias;
	}

	public String getTableAlias() {
		return this.tableAlias;
	}

	public void setSqlDialect(String sqlDialect) {
		this.sqlDialect = sqlDialect;
	}

	public String getSqlDialect() {
		return this.sqlDialect;
	}

	public Map<String, Object> getAttributeValues() {
		return this.attributeValues;
	}

	public List<Entity> getInnerJoinExtraPatterns() {
		return this.innerJoinExtraPatterns;
	}

	public String getOrderByClause() {
		return this.orderByClause;
	}

	public String getGroupByClause() {
		return this.groupByClause;
	}

	public List<Entity> getGroupPatterns() {
		return this.groupPatterns;
	}

	public void setParentPattern(Entity pattern) {
		this.parentPattern = pattern;
	}

	public Entity getParentPattern() {
		return this.parentPattern;
	}

	/**
	 * The key is stored uppercased, and a later function for the same attribute replaces the
	 * earlier one.
	 */
	public void addAttributeFunction(String key, int code) throws QbePatternConditionException {
		if (!isFunctionCode(code)) {
			throw new QbePatternConditionException("illegal code QBEPattern.FUNC_xxx: " + code);
		} else if (!this.isAttributeName(key)) {
			throw new QbePatternConditionException("illegal attribute name: " + key);
		} else {
			this.attributeFunctions.put(key.toUpperCase(), getFunctionName(code));
		}
	}

	public Map<String, String> getAttributeFunctions() {
		return this.attributeFunctions;
	}

	public void setDistinct() {
		this.distinct = true;
	}

	public boolean isDistinct() {
		return this.distinct;
	}

	/**
	 * Names are stored uppercased in a set, so adding the same name again has no effect.
	 */
	public void addDistinctAttribute(String key) throws QbePatternConditionException {
		if (!this.isAttributeName(key)) {
			throw new QbePatternConditionException("illegal attribute name: " + key);
		} else {
			this.distinctAttributes.add(key.toUpperCase());
		}
	}

	public Set<String> getDistinctAttributes() {
		return this.distinctAttributes;
	}

	public Map<String, String> getSortAttributes() {
		return this.sortAttributes;
	}

	/**
	 * Same checks and storage as addAttributeFunction, kept in a separate map for group functions.
	 */
	public void addGroupFunction(String key, int code) throws QbePatternConditionException {
		if (!isFunctionCode(code)) {
			throw new QbePatternConditionException("ilegal code QBEPattern.FUNC_xxx: " + code);
		} else if (!this.isAttributeName(key)) {
			throw new QbePatternConditionException("illegal attribute name: " + key);
		} else {
			this.groupFunctions.put(key.toUpperCase(), getFunctionName(code));
		}
	}

	public Map<String, String> getGroupFunctions() {
		return this.groupFunctions;
	}

	public boolean isOrdered() {
		return this.distinctFlag;
	}

	public boolean isGrouped() {
		return this.grouped;
	}

	public void setGrouped() {
		this.grouped = true;
	}
}
