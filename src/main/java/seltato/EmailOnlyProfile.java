package seltato;

import welroren.user.bo.IdProfile;

/**
 * A profile built from an email address alone, for recipients without a user record.
 */
public class EmailOnlyProfile extends IdProfile {
  private static final long serialVersionUID = 20210406001L;
  
  /**
   * Creates a profile that only carries the given email address, which is also used as first name.
   * @param email - the email-address of the recipient (the user)
   */
  public EmailOnlyProfile(String email) {
    super();
    
    // The address doubles as the first name, so name displays show it; the last name is empty and
    // no language is set.
    setEmailAddress(email);
    setFirstName(email);
    setLastName("");
    setLanguage(null);
  }
}
