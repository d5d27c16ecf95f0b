package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;

/**
 * Database access to ID profile shadows. Every query and delete here is scoped to an organization
 * and rejects a null orgId with a StatusException.
 */
public class IdProfileShadowDao extends BusinessLogic<IdProfileShadow>
{
  public IdProfileShadowDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected IdProfileShadow newBo()
  {
    return new IdProfileShadow();
  }

  /**
   * Find any old idprofile shadows for the organization and link the secSignID to the shadow entries.
   * Old non-SecSignIDs (i.e. ShadowCreatedBy = -1) does not have a secSignID.
   * This corresponds to the "left join" in the following SQL statement:
   * <code>
   * select Us.*, P.* from idprofile_shadow P
   *     left join (select * from SecSignID U1 where U1.orgId = U1.orgId) U on P.shadowCreatedBy = U.UserIdId
   * where P.shadowOrgId = _shadowOrgId
   * </code>
   *
   * @param orgId the organization ID
   * @param connection connection to the database
   * @return all ID profile shadow entries related to that organization
   * @throws SQLException for SQL errors
   * @throws StatusException for data errors
   */
  public List<IdProfileShadow> findShadowsByOrg(Long orgId, Connection connection) throws SQLException, StatusException
  {
    // Checked up front so the shadow query is always restricted to one organization.
    if (orgId == null)
      throw new StatusException("Cannot get idprofile shadow entries. OrgId is null.");

    IdProfileShadow idProfileShadowExample = new IdProfileShadow();
    idProfileShadowExample.setShadowOrgId(orgId);
    List<IdProfileShadow> idProfileShadows = findByExample(idProfileShadowExample, connection);
    if (!idProfileShadows.isEmpty()) {
      // only query the SecSignIDs if shadow entries were found
      // nested idProfileShadowLookup entity for FIND SecSignID subquery
      IdProfileShadow idProfileShadowLookup = new IdProfileShadow();
      // Only shadowCreatedBy is set on the lookup object, so that field forms the select list of
      // the nested select.
      idProfileShadowLookup.setShadowCreatedBy((long) -1);

      IdProfileShadow idProfileShadowPattern = new IdProfileShadow();

      idProfileShadowPattern.setShadowOrgId(orgId);
      idProfileShadowPattern.setSelectListPattern(idProfileShadowLookup);
      // The nested select reads IdProfileShadow rows of the same organization, matching the
      // subquery in the method doc.
      idProfileShadowPattern.setTableNameForNestedSelect("IdProfileShadow");

      SecSignID secSignID = new SecSignID();
      secSignID.setOrgId(orgId);
      try {
        // Limits the SecSignIDs of this organization to those whose UserIdId appears among the
        // shadowCreatedBy values of the nested select.
        secSignID.addPatternCondition("UserIdId", 12, idProfileShadowPattern);
      }
      catch (BoException e) {
        throw new StatusException("Cannot get SecSignID from database: " + e.getMessage(), e);
      }

      SecSignIdBL secSignIdBusinessLogic = new SecSignIdBL(context, session);
      List<SecSignID> secSignIDs = secSignIdBusinessLogic.findByExample(secSignID, connection);

      // Keyed by UserIdId. If two SecSignIDs share a UserIdId, the later one in the result wins.
      Map<Long, SecSignID> secSignIDMap = new HashMap<>();
      for (SecSignID listedSecSignId : secSignIDs)
        secSignIDMap.put(listedSecSignId.getUserIdId(), listedSecSignId);

      // Each shadow is matched by its shadowCreatedBy against the UserIdId keys, so shadows
      // created with -1 get null.
      for (IdProfileShadow listedIdProfileShadow : idProfileShadows) {
        // no problem in setting null if not found
        listedIdProfileShadow.setSecSignId(secSignIDMap.get(listedIdProfileShadow.getShadowCreatedBy()));
      }
    }
    return idProfileShadows;
  }

  /**
   * Create profile shadow from the passed ID profile.
   * This also sets the date of creation of the profile shadow to the current date.
   *
   * @param profile     source ID profile
   * @return            new profile shadow
   */
  public IdProfileShadow createShadowFromProfile(IdProfile profile)
  {
    // The creation date and UserIdId are set after the copy, so they override whatever copyAll
    // carried over.
    IdProfileShadow shadow = copyAll(profile, newBo());
    shadow.setShadowDateCreated(new Date());
    shadow.setUserIdId(profile.getUserIdId());
    return shadow;
  }

  /**
   * Returns all shadows of the user in the organization, for every action type.
   */
  @NotNull
  public List<IdProfileShadow> findShadows(Long userIdId, Long orgId, Connection connection) throws StatusException, SQLException
  {
    return findShadowsByActionTypes(userIdId, orgId, null, connection);
  }

  /**
   * Find the shadow entries of actions which were applied to the UserIdId by the organization.
   * If the action type list is null or empty, find all shadow entries. Otherwise add a QBE condition.
   *
   * @param userIdId    the SecSignID of the user
   * @param orgId       the organization (ID) which was used to change the ID profile
   * @param actionTypes list of action types to filter the found profile shadows, null or empty means all types
   * @param connection  open connection to database
   * @return list (never null) of profile shadows
   * @throws StatusException to indicate data errors
   * @throws SQLException if the database cannot be accessed
   */
  @NotNull
  public List<IdProfileShadow> findShadowsByActionTypes(Long userIdId, Long orgId, List<Integer> actionTypes, Connection connection) throws StatusException, SQLException
  {
    if (orgId == null)
      throw new StatusException("Cannot get idprofile shadow entries. OrgId is null.");

    if (userIdId == null)
      throw new StatusException("Cannot get idprofile shadow entries. UserIdId is null.");

    IdProfileShadow idProfileShadowPattern = new IdProfileShadow();
    idProfileShadowPattern.setUserIdId(userIdId);
    idProfileShadowPattern.setShadowOrgId(orgId);

    // A single action type is set as a plain field. Several types need a pattern condition
    // instead.
    if (CollectionUtils.isNotEmpty(actionTypes)) {
      if (CollectionUtils.sizeOf(actionTypes) == 1)
        idProfileShadowPattern.setShadowActionType(actionTypes.get(0));
      else {
        try {
          idProfileShadowPattern.addPatternCondition("shadowActionType", 12, actionTypes);
        } catch (BoException e) {
          throw new StatusException("Cannot set QBE pattern for idprofile shadow entries: " + e.getMessage(), e);
        }
      }
    }

    return findByExample(idProfileShadowPattern, connection);
  }

  /**
   * Returns the first shadow in the result order, or null if there is none. With several matches,
   * the others are ignored.
   */
  public IdProfileShadow findShadow(Long userIdId, Long orgId, Connection connection) throws StatusException, SQLException
  {
    List<IdProfileShadow> idProfileShadows = findShadows(userIdId, orgId, connection);
    return idProfileShadows.isEmpty() ? null : idProfileShadows.get(0);
  }

  /**
   * Deletes the shadows of every user in the organization and returns the count from
   * deleteBoCount.
   */
  public long deleteShadowsByOrg(Long orgId, Connection connection) throws StatusException, SQLException
  {
    if (orgId == null)
      throw new StatusException("Cannot delete shadow entries for idprofile. OrgId is null.");

    IdProfileShadow idProfileShadow = new IdProfileShadow();
    idProfileShadow.setShadowOrgId(orgId);
    return deleteBoCount(idProfileShadow, connection);
  }

  /** The shadows of the organization, by their column shadowOrgId; the table has no orgId. */
  @Override
  public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws StatusException, SQLException
  {
    return deleteShadowsByOrg(orgId, connection);
  }

  /**
   * Both IDs are required, so the delete example always carries a user condition and an
   * organization condition.
   */
  public long deleteShadows(Long idProfileUserIdId, Long orgId, Connection connection) throws StatusException, SQLException
  {
    if (orgId == null)
      throw new StatusException("Cannot delete idprofile shadow entries. OrgId is null.");

    if (idProfileUserIdId == null)
      throw new StatusException("Cannot delete idprofile shadow entries. UserIdId is null.");

    IdProfileShadow idProfileShadow = new IdProfileShadow();
    idProfileShadow.setUserIdId(idProfileUserIdId);
    idProfileShadow.setShadowOrgId(orgId);
    return deleteBoCount(idProfileShadow, connection);
  }

  /**
   * The narrowest delete. User, organization and action type must all be given.
   */
  public long deleteShadowsByActionType(Long userIdId, Long orgId, Integer actionType, Connection connection) throws StatusException, SQLException
  {
    if (orgId == null)
      throw new StatusException("Cannot delete idprofile shadow for action type  entries. OrgId is null.");

    if (userIdId == null)
      throw new StatusException("Cannot delete idprofile shadow for action type entries. UserIdId is null.");

    if (actionType == null)
      throw new StatusException("Cannot delete idprofile shadow for action type  entries. ActionTypeId is null.");

    IdProfileShadow idProfileShadow = new IdProfileShadow();
    idProfileShadow.setUserIdId(userIdId);
    idProfileShadow.setShadowOrgId(orgId);
    idProfileShadow.setShadowActionType(actionType);
    return deleteBoCount(idProfileShadow, connection);
  }
}
