package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.bo.Contact;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.user.bo.IdCard;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;
import welroren.user.bo.WorksFor;

/**
 * Data access object for Person business objects.
 *
 */
public class PersonDao2 extends BusinessLogic<Person>
{
  public PersonDao2(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected Person newBo()
  {
    return new Person();
  }

  /**
   * Save or update this business object.
   *
   * If field emailAddressVerifd is null:<br>
   *   set field emailAddressVerifd to false
   *
   * @param person            bo to save or update
   * @param connection        database connection
   * @throws java.sql.SQLException if database query is invalid, or another SQL error occurs
   * @throws BoException in case invalid values are entered (oid, length)
   * @throws StatusException for data error, e.g. missing mandatory field
    */
  @Override
  public void upsertBo(Person person, Connection connection) throws BoException, StatusException, SQLException
  {
    // set emailAddressVerifd to false
    if (person.getEmailAddressVerifd() == null)
      person.setEmailAddressVerifd(Boolean.FALSE);

    // The default is applied before saving, so rows saved through this method never have a null
    // emailAddressVerifd.
    super.upsertBo(person, connection);
  }

  /**
   * Find the person in the db by its ID.
   *
   * @param personId          personId to find
   * @param connection        database connection
   * @return                  found person, or null
   * @throws SQLException     if database query is invalid, or another SQL error occurs
   * @throws StatusException for data error, e.g. missing mandatory field
   */
  public Person findPerson(Long personId, Connection connection) throws SQLException, StatusException
  {
    // A plain lookup without contacts, ID cards or organizations.
    return findPersonDetails(connection, personId, false, false);
  }

  /** Same as {@link #findPerson(Long, Connection)}. */
  public Person findPersonById(Long personId, Connection connection) throws SQLException, StatusException
  {
    return findPerson(personId, connection);
  }

  /**
   * Find the person, with the contacts.
   * This is only a wrapper for <code>findPersonDetails</code>.
   *
   * @param connection database connection
   * @param personId id of the requested person, null is accepted (leads to a null result)
   * @param withOrgs include org details
   * @return the found person with its details, or null
   * @throws StatusException for data error, e.g. missing mandatory field
   */
  public Person findPersonWithContacts(Connection connection, Long personId, boolean withOrgs) throws SQLException, StatusException
  {
    return findPersonDetails(connection, personId, true, withOrgs);
  }

  /**
   * Loads the person and, on request, its contacts with country name and code plus its ID cards
   * (withContacts) and the organizations it works for (withOrgs). A null ID or an unknown person
   * gives null.
   */
  public Person findPersonDetails(Connection connection, Long personId, boolean withContacts, boolean withOrgs) throws SQLException, StatusException
  {
    if (null == personId) {
      Logger.logVerbose("Searched person is null since the personID is null.");
      return null;
    }

    // find the corresponding Person entry
    Person person = findById(personId, connection);
    if (null != person) {

      // check withContacts
      if (withContacts) {
        ContactBl contactBusinessLogic = new ContactBl(context, session);
        CountryBl countryBusinessLogic = new CountryBl(context, session);
        List<Contact> contactList = contactBusinessLogic.findByPersonId(personId, connection);

        // if there is one, get the country
        if (!contactList.isEmpty()) {
          for (Contact contact : contactList) {
            // Contacts without a country ID, or whose country is not found, are left without
            // country name and code.
            if (contact.getCountryId() != null) {
              Country country = countryBusinessLogic.findById(contact.getCountryId(), connection);
              if (country != null) {
                contact.setCountryName(country.getName());
                contact.setCountryCode(country.getCode());
              }
            }
          }

          // The contacts array is set only when at least one contact exists. Otherwise the person
          // keeps its current value.
          person.setContacts(contactList.toArray(new Contact[0]));
        }

        // get IDCards
        IdCardDao idCardsDao = new IdCardDao(context, session);
        List<IdCard> idCards = idCardsDao.findByPersonId(personId, connection);
        // As with contacts, ID cards are set only when at least one is found.
        if (!idCards.isEmpty())
          person.setIdCards(idCards.toArray(new IdCard[0]));
      }

      // check withOrgs
      if (withOrgs) {
        // lookup: get orgs the person works for
        OrgDao orgDao = new OrgDao(context, session);
        List<Org> people = orgDao.findByPersonId(personId, connection);

        // Unlike contacts, an empty organization list is still set as an empty array. Only a null
        // list is skipped.
        if (null != people)
          person.setOrgs(people.toArray(new Org[0]));
      }
    }

    return person;
  }

  /**
   * Insert or update the supplied Person object into the database together with its contacts, ID cards and organizations.
   *
   * @param person the Person object to save into database
   * @param connection database connection
   * @throws java.sql.SQLException if database query is invalid, or another SQL error occurs
   * @throws StatusException for data errors
   * @throws BoException for errors that make it impossible to proceed
   */
  public void savePersonWithChildren(Person person, Connection connection) throws SQLException, StatusException, BoException
  {
    // set the creation date
    person.setDateCreated(new Date(System.currentTimeMillis()));
    // The person is saved first, so its ID is available for linking the children below.
    upsertBo(person, connection);
    Long personId = person.getId();

    // handle the Contacts array
    ContactBl contactBusinessLogic = new ContactBl(context, session);
    Contact[] contacts = person.getContacts();
    int nc = (null == contacts ? 0 : contacts.length);
    for (int i = 0; i < nc; ++i) {
      Contact contactEntry = contacts[i];
      // Only the listed fields are copied into a fresh Contact. The passed contact's own ID and
      // other fields are not carried over.
      Contact newContact = new Contact();

      newContact.setPersonId(personId);
      newContact.setContactType(contactEntry.getContactType());
      newContact.setStreet(contactEntry.getStreet());
      newContact.setHouseNumber(contactEntry.getHouseNumber());
      newContact.setZipCode(contactEntry.getZipCode());
      newContact.setCity(contactEntry.getCity());
      newContact.setState(contactEntry.getState());
      newContact.setCountryId(contactEntry.getCountryId());
      newContact.setPhone(contactEntry.getPhone());

      contactBusinessLogic.upsertBo(newContact, connection);
    }

    // handle the IDCards array
    IdCardDao idCardDao = new IdCardDao(context, session);
    IdCard[] idcards = person.getIdCards();
    int ni = (null == idcards ? 0 : idcards.length);
    for (int i = 0; i < ni; ++i) {
      IdCard idCard = idcards[i];
      // Unlike contacts, ID cards are saved as passed, only relinked to this person.
      idCard.setPersonId(personId);

      idCardDao.upsertBo(idCard, connection);
    }

    // handle the WorksFor array
    WorksForDao worksForDao = new WorksForDao(context, session);
    Org[] orgs = person.getOrgs();
    int no = (null == orgs ? 0 : orgs.length);
    for (int i = 0; i < no; ++i) {
      Org org = orgs[i];
      // Only the organization ID is taken from each Org to build the person-to-organization link.
      WorksFor worksFor = new WorksFor();

      worksFor.setPersonId(personId);
      worksFor.setOrgId(org.getOrgId());

      worksForDao.upsertBo(worksFor, connection, false);
    }
  }

  /**
   * Find the Person that belongs to the logged-in UserIdId.
   *
   * @param loggedInUserIdId ID of the logged-in UserId
   *
   * @param connection database connection
   * @return a found person object, or null
   * @throws java.sql.SQLException if database query is invalid, or another SQL error occurs
   * @throws StatusException for data errors
   * @throws BoException for errors that make it impossible to proceed
   */
  public Person findPersonByUserId(Long loggedInUserIdId, Connection connection) throws StatusException, SQLException, BoException, AnnotationFieldException, QbePatternConditionException
  {
    // select * from person p
    //    where p.id in (select u1.personid from userid u where u.id= loggedInUserId)
    UserId selectListPatternUserId = new UserId();
    selectListPatternUserId.setId(loggedInUserIdId);
    selectListPatternUserId.setTableNameForNestedSelect("UserId");

    // subselect of one field (FIND SecSignID subquery) - the select list pattern
    UserId subSelectUserId = new UserId();
    // Only personId is set on the select-list pattern, making it the single column of the nested
    // select.
    subSelectUserId.setPersonId((long) 1);
    selectListPatternUserId.setSelectListPattern(subSelectUserId);

    Person queryPerson = new Person();
    queryPerson.addPatternCondition("personId", 12, selectListPatternUserId);

    List<Person> people = findByExample(queryPerson, connection);
    int npersons = people.size();
    // No person for the user gives null. More than one is treated as a data error.
    if (npersons < 1)
      return null;

    if (npersons > 1)
      throw new StatusException("Found " + npersons + " Persons in the database for UserIdId " + loggedInUserIdId + ".");

    return people.get(0);
  }

  /**
   * Writes the values of the given person into the persons matching the pattern and returns
   * their number.
   */
  public long updatePerson(Person person, Person where, Connection connection) throws DatabaseException2, SQLException {
    try {
      return replaceBo(person, where, connection);
    }
    catch (StatusException | BoException e) {
      throw new DatabaseException2("Cannot update the person " + where.getId() + ": " + e.getMessage(), 0, e);
    }
  }

  /** Writes the changed person (found by its id). */
  public void updatePerson(Person person, Connection connection) throws DatabaseException2, SQLException {
    try {
      updateBo(person, connection);
    }
    catch (StatusException | LookupException e) {
      throw new DatabaseException2("Cannot update the person " + person.getId() + ": " + e.getMessage(), 0, e);
    }
  }
}
