/*
 * Holds a signer import's name, description, user group and contact directory group. It also gives
 * subclasses defaults: the import is not required, and it yields no signers.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class SignerImportBase
{
  private String name;
  private String description;
  private UserGroup userGroup;
  private ContactDirGroup contactDirGroup;
  //
  //properties
  //

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public UserGroup getUserGroup()
  {
    return userGroup;
  }

  public void setUserGroup(UserGroup userGroup)
  {
    this.userGroup = userGroup;
  }

  public ContactDirGroup getContactDirGroup()
  {
    return contactDirGroup;
  }

  public void setContactDirGroup(ContactDirGroup contactDirGroup)
  {
    this.contactDirGroup = contactDirGroup;
  }

  public boolean isOptional()
  {
    return !this.isRequired();
  }

  /**
   * Returns false here, so isOptional is true unless a subclass overrides isRequired.
   */
  public boolean isRequired()
  {
    return false;
  }

  /**
   * Ignores every argument and returns an immutable empty map, so callers get no signer entries
   * unless a subclass overrides it.
   */
  public Map<String, String> collectSignerMap(
    WorkflPortfolio portfolio, Long stepId,
    int stepNumber, IdProfile idProfile, WflPfStepSigner signerConf, AppContext session, Connection connection
  ) throws StatusException, ErrorCodeException, SQLException
  {
    return Collections.emptyMap();
  }

  /**
   * Ignores every argument and returns an immutable empty set, so no signer ids are collected
   * unless a subclass overrides it.
   */
  public Set<String> collectSignerIds(
    WorkflPortfolio portfolio, Long stepId, int stepNumber, IdProfile idProfile, Map<String, String> signerMap
  ) throws StatusException, ErrorCodeException, SQLException
  {
    return Collections.emptySet();
  }
}
