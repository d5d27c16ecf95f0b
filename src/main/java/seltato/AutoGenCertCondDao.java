package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.AutoGenCertCond;

/**
 * Business logic of the conditions under which users get a certificate generated automatically
 * (table AutoGenCertCond): a certificate profile per e-mail domain of an organisation.
 */
public class AutoGenCertCondDao extends BusinessLogic<AutoGenCertCond> {

    public AutoGenCertCondDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected AutoGenCertCond newBo() {
        return new AutoGenCertCond();
    }

    /**
     * The conditions matching the set attributes of the pattern, in the order of the condition's
     * comparison (e-mail domain first).
     */
    @NotNull
    public List<AutoGenCertCond> findAll(@NotNull AutoGenCertCond pattern, Connection connection) throws SQLException {
        List<AutoGenCertCond> list = new java.util.ArrayList<>(findByExample(pattern, connection));
        java.util.Collections.sort(list);
        return list;
    }
}
