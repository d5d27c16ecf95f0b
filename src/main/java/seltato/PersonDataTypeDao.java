package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

import welroren.user.bo.IdProfile;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserId;

/**
 * Database access to the ID personal data types (fixed language, shared between organizations).
 *
 */
public class PersonDataTypeDao extends BusinessLogic<PersonDataType>
{
  /** Highest ID of an extended (i.e. non-fixed) data field. */
  private static int EXT_TYPE_MAX_ID = 20;

  /** Maximum current values for the types of personal data fields, starting at value 1. */
  private static int FIXED_TYPE_MAX_ID = 10;

  /** IDs of the fixed personal data field types, from 1 to FIXED_TYPE_MAX_ID. */
  public static Long[] FIXED_TYPE_IDS = new Long[FIXED_TYPE_MAX_ID];

  static {
    // Fills the array with 1 to 10. For example, FIXED_TYPE_IDS[0] is 1 and FIXED_TYPE_IDS[9] is
    // 10.
    for(int i = 1; i <= FIXED_TYPE_MAX_ID; ++i) {
      FIXED_TYPE_IDS[i - 1] = (long) i;
    }
  }

  public static boolean isFixedTypeId(Long id)
  {
    // Null maps to -1, which lies outside 1 to FIXED_TYPE_MAX_ID and gives false.
    int num = null == id ? -1 : id.intValue();
    return num > 0 && num <= FIXED_TYPE_MAX_ID;
  }

  /**
   * Checks if the datatype is an extended field ID.
   *
   * @param id   database ID
   * @return  true if the passed ID is for an extended field type
   */
  public static boolean isExtTypeId(Long id) {
    if(id == null)
      return false;
    // Extended IDs run from 11 to 20, just above FIXED_TYPE_MAX_ID up to EXT_TYPE_MAX_ID, written
    // here as literals.
    return id.intValue() >= 11 && id.intValue() <= 20;
  }

  /**
   * If true, the idHoldType is beyond the currently known ID range of personal data fields.
   * The known range covers the fixed and the extended fields.
   * @param idHoldType    data field ID
   * @return true if the data field ID is beyond the extended range
   */
  public static boolean isBeyondExtRange(Long idHoldType)
  {
    if(idHoldType == null)
      return false;

    int typeID = idHoldType.intValue();
    // Example: 20 gives false and 21 gives true. Zero, negative and null IDs also give false.
    return typeID > EXT_TYPE_MAX_ID;
  }

  public PersonDataTypeDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected PersonDataType newBo() {
    return new PersonDataType();
  }

  /**
   * Returns all types. An empty table is sent as a null array, and any exception becomes status
   * 115.
   */
  public PersonDataTypeResponse findAllTypes(Connection connection) {
    PersonDataTypeResponse response = new PersonDataTypeResponse();

    PersonDataType personDataTypeEntry = new PersonDataType();
    try {
      List<PersonDataType> personDataTypeList = findByExample(personDataTypeEntry, connection);

      PersonDataType[] personDataTypeArray = null;
      if(!personDataTypeList.isEmpty())
        personDataTypeArray = (personDataTypeList.toArray(new PersonDataType[0]));

      response.setPersonDataTypes(personDataTypeArray);
      response.setStatusMsg("OK");
      response.setStatusCode(0);
    }
    catch (Exception ex) {
      Logger.logException(ex);
      Logger.logInfo("Could not access personal data type base table : " + ex.getMessage());
      response.setStatusMsg("Could not access personal data type base table.");
      response.setStatusCode(115);
    }
    return response;
  }

  public Long findTypeId(Connection connection, String description) {
    // Lookup only. It never creates a type, and returns null both for a missing type and for a
    // logged error.
    return findOrCreateTypeId(connection, description, getUserNumber(), false);
  }

  public Long findIdByName(Connection connection, String name) {
    return findTypeId(connection, name);
  }

  public PersonDataType getById(Long id, Connection connection) throws StatusException, SQLException {
    return findById(id, connection);
  }

  /** Inserts the type and adds it to the fields of the organization. */
  public PersonDataType insert(PersonDataType personDataType, Long orgId, Connection connection) throws BoException, StatusException, SQLException {
    return createType(personDataType, orgId, connection);
  }

  public Long findOrCreateTypeId(Connection connection, String description, Long account, boolean createIfMissing) {
    try {
      PersonDataType personDataType = findOrCreateType(description, createIfMissing, account, connection);
      return personDataType == null ? null : personDataType.getId();
    }
    catch (StatusException | SQLException e) {
      Logger.logException(e, "Could not get person data type from database");
    }
    return null;
  }

  public PersonDataType findType(String fieldName, Connection connection) throws StatusException, SQLException {
    return findOrCreateType(fieldName, false, getUserNumber(), connection);
  }

  public PersonDataType findOrCreateType(String description, boolean createIfMissing,
                                         Long account, Connection connection) throws StatusException, SQLException {
    if (description == null)
      throw new StatusException("Cannot get the person data type. Fieldname/Description is null.");

    PersonDataType personDataType = new PersonDataType();
    personDataType.setDescription(description);
    List<PersonDataType> result = findByExample(personDataType, connection);

    int nResult = result.size();
    // With no match, the method either returns null or creates the type. More than one match is a
    // data error.
    if (nResult == 0) {
      Logger.logVerbose("No person datatype corresponds to '" + description + "'.");
      if (createIfMissing) {
        Logger.logInfo("Create person datatype for field '" + description + "' in org '" + account + "' as it does not exists.");

        // account is required only when a type is actually created.
        if (account == null)
          throw new StatusException("Cannot create the person data type. OrgId is null.");

        PersonDataType newType = new PersonDataType();
        newType.setDescription(description);
        newType.setCreatedBy(null);
        try {
          return createType(personDataType, account, connection);
        }
        catch (BoException ex) {
          // errors on insert are reported to the caller
          Logger.logException(ex);
          throw new StatusException("Cannot create the person data type '" + description + "': " + ex.getMessage());
        }
      }
      else
        return null;
    }
    else if (nResult > 1) {
      throw new StatusException("Found '" + nResult + "' person datatype entries which corresponds to '" + description + "'. Must be exactly one.");
    }
    else
      return result.get(0);
  }

  /**
   * method to create a new Ext PersonDataType object and add 1x orgPersonData
   *
   * @param personDataTypeToCreate PersonDataType to create
   * @param orgId organization ID for the new orgPersonData entry
   * @param connection             open connection to the database
   * @return new created PersonDataType object
   * @throws BoException to signal if an error occurs during insert (i.e. constraints)
   * @throws StatusException to abort with error (data errors)
   * @throws SQLException if database error occurs
   */
  public PersonDataType createType(PersonDataType personDataTypeToCreate, Long orgId, Connection connection) throws BoException, StatusException, SQLException
  {
    // check that description field is not empty
    if (StringUtils.isNullOrEmpty(personDataTypeToCreate.getDescription()))
      throw new StatusException("Cannot create new ext person data type. Description field is null or empty.");

    // check that not another PersonDataType with the same description exists
    PersonDataType samePdt = new PersonDataType();
    samePdt.setDescription(personDataTypeToCreate.getDescription());
    // The description must be unique across all types. A duplicate stops creation before any
    // insert.
    long nPdt = countRows(samePdt, connection);
    if (nPdt > 0)
      throw new StatusException("Cannot create new ext person data type. There exists " + nPdt + " person data types with the same description.");

    // set CreatedBy if not there and user isLoggedIn
    if (personDataTypeToCreate.getCreatedBy() == null && getUserId() != null)
      personDataTypeToCreate.setCreatedBy(getUserId().getId());

    // set DateCreated if not there
    if (personDataTypeToCreate.getDateCreated() == null)
      personDataTypeToCreate.setDateCreated(new Date());

    // set fixedType if not there
    if (personDataTypeToCreate.getFixedType() == null)
      personDataTypeToCreate.setFixedType(Boolean.FALSE);

    // set uniqueValue if not there
    if (personDataTypeToCreate.getUniqueValue() == null)
      personDataTypeToCreate.setUniqueValue(Boolean.FALSE);

    // insert the new PersonDataType bo
    upsertBo(personDataTypeToCreate, connection);

    // create a new orgPersonData bo and save it in the db
    OrgPersonDataDao orgPersonDataDao = new OrgPersonDataDao(context, session);
    OrgPersonData orgPersonDataQuery = new OrgPersonData();
    orgPersonDataQuery.setOrgId(orgId);
    // The organization's current entry count becomes the sort value. With 4 existing entries, the
    // new one gets sort 4.
    Long dbEntries = orgPersonDataDao.countRows(orgPersonDataQuery, connection);
    OrgPersonData newOpData = new OrgPersonData();
    newOpData.setOrgId(orgId);
    newOpData.setPersonDataTypeId(personDataTypeToCreate.getId());
    // A newly created field is optional for the organization.
    newOpData.setPersonDataStatusId(OrgPersonData.STATUS_OPTIONAL);
    newOpData.setSort(dbEntries);
    orgPersonDataDao.upsertBo(newOpData, connection);

    return personDataTypeToCreate;
  }

  public void validateTypeValue(Long userIdId, PersonDataType personDataType, String value, Long orgId, BiFunction<String, Long, IdProfile> idProfileProvider, Connection connection) throws StatusException {
    // A missing type or an empty value skips all validation.
    if(personDataType == null || StringUtils.isNullOrEmpty(value))
      return;

    // check value syntax (from data_type table)
    DataTypeDao dataTypeDao = new DataTypeDao(context, session);
    // The syntax check runs only when the type references a data type.
    if(personDataType.getDataTypeId() != null)
      dataTypeDao.validateValue(value, personDataType.getDataTypeId().intValue(), orgId, idProfileProvider, connection);

    // check uniqueness of value
    if (personDataType.getUniqueValue()) {
      UserIdService2 userIdService2 = new UserIdService2(context, session);
      List<UserId> userIds = userIdService2.getUserIdsForExtPersonData(value, personDataType.getId().intValue(), orgId, connection);
      // The value may exist at most once, and only for the same userIdId. Any other holder, or
      // more than one holder, is rejected.
      if (!userIds.isEmpty()) {
        if (userIds.size() > 1)
          throw new StatusException("Cannot update SecSignID because ext person data of type " + personDataType.getId() + " and content '" + value + "' already exists. (" + userIds.size() + " instances exist)");

        if (!userIds.get(0).getId().equals(userIdId))
          throw new StatusException("Cannot update SecSignID because ext person data of type " + personDataType.getId() + " and content '" + value + "' already exists.");
      }
    }
  }

}
