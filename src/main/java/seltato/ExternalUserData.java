package seltato;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * Stores user Id and authentication Information that was collected from an external authentication provider.
 *
 */
public class ExternalUserData
{
   /**
    * An identifier for the provider that delivered this request data.
    */
   private String providerId;
   /**
    * Remote name of the authenticated user.
    */
   private String userName;
   /**
    * Attributes that were delivered by the authentication provider.
    */
   private Map<String, List<String>> attributes;
   /**
    * The SecSign ID profile by which this account will appear in the SecSign ID app.
    */
   private IdProfile idProfile;

   /**
    * Creates the user data collected from an authentication provider.
    *
    * @param providerId the provider that provides these credentials
    * @param userName   The userName by which we know this user from the provider
    * @param idProfile  The SecSign ID profile by which this account will appear in the SecSign ID app.
    * @param attributes The attributes to display as additional information
    */
   public ExternalUserData(String providerId, String userName, IdProfile idProfile,
                           Map<String, List<String>> attributes)
   {
      // All four values are stored as given, with no null checks and no copies.
      this.providerId = providerId;
      this.userName = userName;
      this.idProfile = idProfile;
      this.attributes = attributes;
   }

   /**
    * An identifier for the provider that delivered this request data.
    *
    * @return The provider id.
    */
   public String getProviderId()
   {
      return providerId;
   }

   /**
    * Remote name of the authenticated user.
    *
    * @return The user name.
    */
   public String getUserName()
   {
      return userName;
   }

   /**
    * Attributes that were delivered by the authentication provider.
    *
    * @return The list of attributes delivered by the authentication provider.
    */
   public Map<String, List<String>> getAttributes()
   {
      // This returns the same map passed to the constructor, so changes made by the caller or by a
      // reader are visible through this object.
      return attributes;
   }

   /**
    * The SecSign ID profile by which this account will appear in the SecSign ID app.
    *
    * @return the idProfile
    */
   public IdProfile getIdProfile()
   {
      return idProfile;
   }

}
