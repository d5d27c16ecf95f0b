package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import welroren.bo.ContactShadow;
import welroren.mobile.bo.SecSignID;

/**
 * DAO extensions for contact shadow entries.
 * @see welroren.bo.ContactShadow
 */
public class ContactShadowBl extends BusinessLogic<ContactShadow> {
  /**
   * Constructs a business logic object for contact shadow objects.
   *
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public ContactShadowBl(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected ContactShadow newBo() {
    return new ContactShadow();
  }

  /**
   * Creates a shadow entity (clone) containing all information found in the given entity.
   * @param src source row that this shadow entity must clone
   * @return new shadow entity of the contact entity
   */
  public ContactShadow createShadow(Entity src) {
    // The creation date is set after copying, so it always reflects now and never the copied
    // value.
    ContactShadow shadow = copyAll(src, newBo());
    shadow.setCreationDate(new Date());
    return shadow;
  }

  /**
   * Gets all shadow entities for a organization.
   * @param orgId organization's ID
   * @param conn database connection
   * @return all shadow entities for a organization
   * @exception SQLException if there is a problem with the SQL statement used to retrieve the
   * information
   * @exception StatusException if the organization's ID is <code>null</code> or the SecSignIDs
   * cannot be queried
   */
  public List<ContactShadow> findByOrg(Long orgId, Connection conn)
          throws SQLException, StatusException {
    // A null orgId is rejected, so the example query is never left unrestricted by organization.
    if (null == orgId)
      throw new StatusException("Cannot get contact shadow entries. OrgId is null.");
    ContactShadow shadow = new ContactShadow();
    shadow.setOrgId(orgId);
    // The cast is unchecked and relies on findByExample returning ContactShadow rows.
    List<ContactShadow> shadowList = findByExample(shadow, conn);
    // The user query is skipped entirely when there are no shadows.
    if (! shadowList.isEmpty()) {
      ContactShadow shadowContact = new ContactShadow();
      shadowContact.setUserIdId(-1L);
      ContactShadow exampleShadow = new ContactShadow();
      exampleShadow.setOrgId(orgId);
      exampleShadow.setCriteria(shadowContact);
      exampleShadow.setAlias("ContactShadow");
      // This builds one SecSignID query, limited to orgId and linked through UserIdId to a
      // ContactShadow subquery. All users are therefore fetched together instead of once per
      // shadow.
      SecSignID exampleUser = new SecSignID();
      exampleUser.setOrgId(orgId);
      try {
        exampleUser.addCondition("UserIdId", 12, exampleShadow);
      } catch (BoException boe) {
        // The BoException is wrapped and kept as the cause.
        throw new StatusException("Cannot get SecSignID from database: " + boe.getMessage(), boe);
      }
      List<SecSignID> users = new SecSignIdBL(context, session).findByExample(exampleUser, conn);
      // The map is keyed by user ID; a duplicate ID keeps the last user.
      HashMap<Long, SecSignID> userMap = new HashMap<Long, SecSignID>();
      for (SecSignID user : users)
        userMap.put(user.getId(), user);
      for (ContactShadow current : shadowList)
        current.setSecSignId(userMap.get(current.getUserIdId()));
    }


    return shadowList;
  }

  /**
   * Deletes all shadow entries of a contact.
   * @param contactId ID of the contact whose shadow entries are removed
   * @param orgId organization's ID
   * @param conn database connection
   * @return count of deleted contact shadow entries
   * @exception StatusException if the contact's ID or the organization's ID is <code>null</code>
   * @exception SQLException if deleting contact shadow entries failed
   */
  public long deleteByContact(Long contactId, Long orgId, Connection conn)
          throws StatusException, SQLException {
    // orgId is checked first, so when both IDs are null the message names OrgId.
    if (null == orgId)
      throw new StatusException("Cannot delete contact shadow entries. OrgId is null.");
    else if (null == contactId)
      throw new StatusException("Cannot delete contact shadow entries. ContactId is null.");
    ContactShadow shadow = new ContactShadow();
    shadow.setContactId(contactId);
    shadow.setOrgId(orgId);
    // This deletes every shadow matching both contactId and orgId and returns the row count.
    return deleteBoCount(shadow, conn);
  }

  /**
   * Deletes all contact shadow entries of a person.
   * @param personId ID of the person whose contact shadow entries are removed
   * @param orgId organization's ID
   * @param conn database connection
   * @return count of deleted contact shadow entries
   * @exception StatusException if the person's ID or the organization's ID is <code>null</code>
   * @exception SQLException if deleting contact shadow entries failed
   */
  public long deleteByPerson(Long personId, Long orgId, Connection conn)
          throws StatusException, SQLException {
    if (null == orgId)
      throw new StatusException("Cannot delete contact shadow entries. OrgId is null.");
    else if (null == personId)
      throw new StatusException("Cannot delete contact shadow entries. PersonId is null.");
    ContactShadow shadow = new ContactShadow();
    shadow.setPersonId(personId);
    shadow.setOrgId(orgId);
    // This deletes every shadow matching both personId and orgId and returns the row count.
    return deleteBoCount(shadow, conn);
  }

  /**
   * Gets all shadow entities for a contact.
   * @param contactId contact's ID
   * @param orgId organization's ID
   * @param conn database connection
   * @return list of contact shadow entries
   * @exception SQLException if there is a problem with the SQL statement used to retrieve the
   * information
   * @exception StatusException if the contact's ID or the organization's ID is <code>null</code>
   */
  public List<ContactShadow> findByContact(Long contactId, Long orgId, Connection conn)
          throws StatusException, SQLException {
    if (null == orgId)
      throw new StatusException("Cannot get contact shadow entries. OrgId is null.");
    else if (null == contactId)
      throw new StatusException("Cannot get contact shadow entries. ContactId is null.");
    ContactShadow shadow = new ContactShadow();
    shadow.setContactId(contactId);
    shadow.setOrgId(orgId);
    // Both contactId and orgId form the example, so the match is restricted to one organization.
    return findByExample(shadow, conn);
  }

  public ContactShadow findFirstByContact(Long contactId, Long orgId, Connection conn)
          throws StatusException, SQLException {
    // The method returns null when nothing matches. "First" means first in findByExample's order,
    // since no ordering is set here.
    List<ContactShadow> shadows = findByContact(contactId, orgId, conn);
    if (shadows.isEmpty())
      return null;
    return shadows.get(0);
  }

  /**
   * Deletes all shadow entries of an organization.
   * @param orgId organization's ID
   * @param conn database connection
   * @return count of deleted contact shadow entries
   * @exception StatusException if the organization's ID is <code>null</code>
   * @exception SQLException if deleting contact shadow entries failed
   */
  public long deleteByOrg(Long orgId, Connection conn)
          throws StatusException, SQLException {
    if (null == orgId)
      throw new StatusException("Cannot delete shadow entries for contact. OrgId is null.");

    ContactShadow shadow = new ContactShadow();
    shadow.setOrgId(orgId);
    // This removes every shadow row of the organization and returns the row count.
    return deleteBoCount(shadow, conn);
  }

  /** Deletes the contact shadows matching the example and returns how many were deleted. */
  public long deleteShadow(ContactShadow shadow, Connection conn) throws StatusException, SQLException {
    return deleteBoCount(shadow, conn);
  }

  /**
   * Stores a new contact shadow; a second pending one for the same contact violates the unique key of the
   * table.
   */
  public void saveShadow(ContactShadow shadow, Connection conn) throws DatabaseException2, SQLException {
    try {
      insertBoList(java.util.Collections.singletonList(shadow), conn);
    }
    catch (StatusException | BoException e) {
      throw new DatabaseException2("Cannot store the contact shadow: " + e.getMessage(), 0, e);
    }
  }
}
