package seltato;

import welroren.user.bo.PersonDataChoice;

/**
 * DAO definition for person data choice (CRUD operations).
 *
 */
public class PersonDataChoiceDao extends BusinessLogic<PersonDataChoice>
{
  public PersonDataChoiceDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  /**
   * Supplies empty PersonDataChoice instances for the inherited generic operations.
   */
  @Override
  protected PersonDataChoice newBo()
  {
    return new PersonDataChoice();
  }
}
