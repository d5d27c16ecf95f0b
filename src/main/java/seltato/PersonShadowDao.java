/*
 * Data access for person shadows, which are copies of a person's data stored under a shadow
 * organisation id. The create, find and delete methods build an example object holding only the
 * filter fields and pass it to the inherited example-based queries. Finding by organisation also
 * loads the SecSignID of each shadow's creator with a second, nested query on the same connection.
 * Each method that takes a Connection uses it as given and leaves it open.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.Person;
import welroren.user.bo.PersonShadow;

public class PersonShadowDao extends BusinessLogic<PersonShadow>
{

    public PersonShadowDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected PersonShadow newBo()
    {
        return new PersonShadow();
    }

    /**
     * Creates a new shadow entry and copies all data from the person object.
     */

    public PersonShadow createShadow(Person person)
    {
        PersonShadow shadow = copyAll(person, newBo());
        // The timestamp is set after copyAll, so it records when the shadow was made rather than
        // any value copied from the person.
        shadow.setShadowDateCreated(new Date());
        shadow.setPersonId(person.getId()); // keep the original person id in the shadow
        return shadow;
    }

    @NotNull
    public List<PersonShadow> findByOrgId(Long orgId, Connection con) throws SQLException, StatusException
    {
        // The organisation id is required, so the query is always scoped to one organisation.
        if (orgId == null)
            throw new StatusException("Cannot get person shadow entries. OrgId is null.");
        PersonShadow psExample = new PersonShadow();
        psExample.setShadowOrgId(orgId);
        List<PersonShadow> shadows = findByExample(psExample, con);

        // The SecSignID lookup only runs when there are shadows to enrich, which saves a second
        // query on an empty result.
        if (!shadows.isEmpty())
        {
            // add the sec-sign-ids of the shadow creators
            PersonShadow listPattern = new PersonShadow();
            listPattern.setShadowCreatedBy(-1L); // select only a fixed column.
            PersonShadow subCriteria = new PersonShadow();
            subCriteria.setShadowOrgId(orgId);
            subCriteria.setSelectListPattern(listPattern);
            // The creator ids come from a nested select on the PersonShadow table, filtered by the
            // same organisation, so no id list is built in memory.
            subCriteria.setTableNameForNestedSelect("PersonShadow");

            SecSignID example = new SecSignID();
            example.setOrgId(orgId);

            try
            {
                // Ties the SecSignID query's UserIdId to the nested selection built above. The
                // numeric argument is passed through as it stands.
                example.addNestedSelect("UserIdId", 12, subCriteria);
            } catch (BoException e)
            {
                // BoException is rewrapped so callers only need to handle StatusException and
                // SQLException.
                throw new StatusException("Cannot get SecSignID from database: " + e.getMessage(), e);
            }

            List<SecSignID> secSignIdList = new SecSignIdBL(context, session).findByExample(example, con);

            // map the sec-sign-ids by userIdId
            HashMap<Long, SecSignID> map = new HashMap<Long, SecSignID>();
            // If two SecSignIDs share a userIdId, put() keeps the last one in list order.
            for (SecSignID bo : secSignIdList)
                map.put(bo.getUserIdId(), bo);

            // update sec-sign-ids
            for (PersonShadow ps : shadows)
                ps.setSecSignId(map.get(ps.getShadowCreatedBy()));
        }

        return shadows;


    }

    @NotNull
    public List<PersonShadow> findByPersonAndOrg(Long personId, Long shadowOrgId, Connection con) throws StatusException, SQLException
    {
        // The organisation is checked before the person, so when both are null the message names
        // OrgId.
        if (shadowOrgId == null)
            throw new StatusException("Cannot get person shadow entries. OrgId is null.");
        if (personId == null)
            throw new StatusException("Cannot get person shadow entries. PersonId is null.");

        PersonShadow ps = new PersonShadow();
        ps.setPersonId(personId);
        ps.setShadowOrgId(shadowOrgId);
        // Every matching row is returned, possibly several per person and organisation.
        return findByExample(ps, con);
    }

    public PersonShadow findFirstByPersonAndOrg(Long personId, Long shadowOrgId, Connection con) throws StatusException, SQLException
    {
        // No sort order is set on the example, so "first" means the first row in whatever order
        // findByExample returns.
        List<PersonShadow> shadows = findByPersonAndOrg(personId, shadowOrgId, con);
        // Returns null rather than throwing when the person has no shadow in that organisation.
        if (shadows.isEmpty())
            return null;
        else
            return shadows.get(0);
    }

    public long deleteByOrgId(Long shadowOrgId, Connection con) throws StatusException, SQLException
    {
        if (shadowOrgId == null)
            throw new StatusException("Cannot delete shadow entries for person. OrgId is null.");
        PersonShadow psExample = new PersonShadow();
        psExample.setShadowOrgId(shadowOrgId);
        // Deletes every shadow of the organisation and returns the count reported by
        // deleteBoCount. The count is 0 when none exist.
        return deleteBoCount(psExample, con);
    }

    public long deleteByPersonAndOrg(Long personId, Long shadowOrgId, Connection con) throws StatusException, SQLException
    {
        if (shadowOrgId == null)
            throw new StatusException("Cannot delete person shadow entries. OrgId is null.");
        if (personId == null)
            throw new StatusException("Cannot delete person shadow entries. PersonId is null.");

        PersonShadow psExample = new PersonShadow();
        psExample.setPersonId(personId);
        psExample.setShadowOrgId(shadowOrgId);
        // Both ids narrow the delete, so shadows of the same person in other organisations are
        // kept.
        return deleteBoCount(psExample, con);
    }

  /**
   * Stores a new person shadow; a second pending one for the same person violates the unique key of the
   * table.
   */
  public void savePersonShadow(PersonShadow shadow, Connection conn) throws DatabaseException2, SQLException {
    try {
      // The single shadow is wrapped in a one-element list to reuse the batch insert.
      insertBoList(java.util.Collections.singletonList(shadow), conn);
    }
    catch (StatusException | BoException e) {
      // StatusException and BoException are converted into DatabaseException2, while SQLException
      // passes through unchanged.
      throw new DatabaseException2("Cannot store the person shadow: " + e.getMessage(), 0, e);
    }
  }
}
