/*
 * Data access for profile change types, plus a static lookup that turns a type id into a display
 * name without touching the database.
 */
package seltato;

import welroren.user.bo.ProfileChangeTyp;

public class ProfileChangeTypDao extends BusinessLogic<ProfileChangeTyp>
{
    /*
         * ProfileChangeTypId example:
         *
         {  ProfileChangeTyp        { profileChangeTypId
         * ProfileChangeTypIdDescription       Mobile Phone Number
         *
         *          ProfileChangeTypId  1   }
         *  }
         */

    public ProfileChangeTypDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected ProfileChangeTyp newBo()
    {
        return new ProfileChangeTyp();
    }

    public static String describeType(int typeId)
    {
        // Only id 1 has a name. Every other value, including 0 and negatives, returns "Unknown".
        switch (typeId)
        {
            case 1: return "Mobile Phone Number";
            default: return "Unknown";
        }
    }
}
