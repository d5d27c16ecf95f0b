/*
 * Supplies LDAP defaults that give no directory and deny users; getLdapDirectory delegates to
 * getLdapDir.
 */
package seltato;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;

public interface LdapDefaults {

    @Nullable
    default ExtLdapDir getLdapDirectory() {
        return getLdapDir();
    }

    @Nullable
    default ExtLdapDir getLdapDir() {
        return null;
    }

    default boolean isLdapUserAllowed(LdapConnector connector, String[] allowedUserGroups) {
        return false;
    }

}
