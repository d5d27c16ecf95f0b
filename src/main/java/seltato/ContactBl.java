package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;

/**
 * Business logic class for Contact objects.
 */
public class ContactBl extends BusinessLogic<Contact>
{
  /**
   * Constructs a business logic object for contact objects.
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public ContactBl(AppContext context, SecAppServerThread session)
  {
    super(context, session);
  }
  
  @NotNull
  public List<Contact> findByPersonId(Long personId, Connection conn) throws SQLException, StatusException {
    // "PERSONID" is the attribute matched against personId. The result is declared @NotNull.
    return findListByIdAndAttr(personId, "PERSONID", conn);
  }
  
  @Override
  protected Contact newBo()
  {
    return new Contact();
  }

  /**
   * Checks for fields with null values that are required. This method does not perform a check for attribute values that are
   * invalid.
   * @param obj Contact object that is checked
   * @return <code>List</code> of fields with null values
   */
  public static List<String> missingFields(Contact obj)
  {
    // An empty list means every required field is set. A null obj throws NullPointerException on
    // the first getter.
    List<String> missingFields = new ArrayList<String>();
    
    if(null == obj.getOrgId())
      missingFields.add("orgID");
    if(null == obj.getTelNr())
      missingFields.add("telNr");
    if(null == obj.getCo())
      missingFields.add("co");
    if(null == obj.getAddress1())
      missingFields.add("address1");
    // address2 is treated as required here, like address1.
    if(null == obj.getAddress2())
      missingFields.add("address2");
    if(null == obj.getZipCode())
      missingFields.add("zipCode");
    if(null == obj.getCity())
      missingFields.add("city");
    if(null == obj.getState())
      missingFields.add("state");
    // The reported names spell "orgID" and "countryID" with an uppercase ID, unlike the getters.
    if(null == obj.getCountryId())
      missingFields.add("countryID");

    return missingFields;
  }

  /** The contacts matching the given one as a pattern. */
  public List<Contact> findContacts(Contact pattern, Connection conn) throws SQLException {
    return findByExample(pattern, conn);
  }

  /** The number of contacts matching the given one as a pattern. */
  public long countContacts(Contact pattern, Connection conn) throws SQLException {
    return countRows(pattern, conn);
  }

  /** Stores a new contact; its generated id is set on it. */
  public void insertContact(Contact contact, Connection conn) throws DatabaseException2, SQLException {
    try {
      insert(contact, conn);
    }
    catch (StatusException | BoException e) {
      throw new DatabaseException2("Cannot store the contact: " + e.getMessage(), 0, e);
    }
  }

  /** Writes the changed contact (found by its id). */
  public void updateContact(Contact contact, Connection conn) throws DatabaseException2, SQLException {
    try {
      updateBo(contact, conn);
    }
    catch (StatusException | LookupException e) {
      throw new DatabaseException2("Cannot update the contact " + contact.getId() + ": " + e.getMessage(), 0, e);
    }
  }

  /** Writes the values of the contact to the contacts matching the example. */
  public void updateContact(Contact contact, Contact where, Connection conn) throws DatabaseException2, SQLException {
    try {
      replaceBo(contact, where, conn);
    }
    catch (StatusException | LookupException e) {
      throw new DatabaseException2("Cannot update the contact " + where.getId() + ": " + e.getMessage(), 0, e);
    }
  }

  /** Deletes the contacts matching the example. */
  public long deleteContact(Contact where, Connection conn) throws StatusException, SQLException {
    return deleteByExample(where, conn);
  }
}
