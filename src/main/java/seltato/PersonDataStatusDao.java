package seltato;

import welroren.user.bo.PersonDataStatus;

/**
 * Database access to the ID personal data status (fixed language, shared between organizations).
 *
 */
public class PersonDataStatusDao extends BusinessLogic<PersonDataStatus>
{
  public PersonDataStatusDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  /**
   * Supplies empty PersonDataStatus instances for the inherited generic operations.
   */
  @Override
  protected PersonDataStatus newBo()
  {
    return new PersonDataStatus();
  }
}
