package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignSubjRepl;

/**
 * Stores subject replace in/out pairs per SMTP sign configuration, with each row linked to its
 * configuration by smtpSignConfigId.
 */
public class SmtpSignSubjReplDao extends BusinessLogic<SmtpSignSubjRepl> {

    public SmtpSignSubjReplDao(AppContext ctx, SecAppServerThread at) {
        super(ctx, at);
    }

    @Override
    protected SmtpSignSubjRepl newBo() {
        return new SmtpSignSubjRepl();
    }

    public List<SmtpSignSubjRepl> findBySmtpSignConfigId(@NotNull Long smtpSignConfigId, Connection con) {
        Logger.logFine("Get SmtpSignSubjRepl from database");

        SmtpSignSubjRepl ssr;

        Objects.requireNonNull(smtpSignConfigId, "Can not get SmtpSignSubjRepl: smtpSignConfigId is null");

        // The example carries only the config id, so it selects all subject replacements of that
        // configuration.
        ssr = new SmtpSignSubjRepl();
        ssr.setSmtpSignConfigId(smtpSignConfigId);
        try {
            return findByExample(ssr, con);
        } catch (SQLException ex) {
            Logger.logException(ex);
        }
        return Collections.emptyList();
    }

    /**
     * load the subject replace in/out pairs configured in the properties.
     *
     * @return all subject replacements that are defined in property file.
     */
    public List<SmtpSignSubjRepl> loadFromProperties() {
        SmtpSignSubjRepl sdiv;
        List<SmtpSignSubjRepl> res;
        String replIn, replOut;
        boolean status;
        int index;
        ServerOptions options;

        res = new ArrayList<>();
        options = GraphApiClient.getServerOptions();

        status = true;
        index = 0;
        // Reads pairs from index 0 upward until one side is missing; a gap ends the scan, so
        // entries at 0, 1 and 3 give a list of two.
        while (status) {
            replIn = options.getSmtpSubjectReplaceInput(index);
            replOut = options.getSmtpSubjectReplaceOutput(index);
            if (replIn == null || replOut == null) {
                status = false;
            } else {
                // there is a in/out pair
                sdiv = new SmtpSignSubjRepl();
                sdiv.setSubjectReplaceIn(replIn);
                sdiv.setSubjectReplaceOut(replOut);
                res.add(sdiv);
            }
            index++;
        }
        return res;
    }

    /**
     * deletes all SmtpSignSubjRepl of a smtpSign and adds provided
     * SmtpSignSubjRepls, set smtpSignConfigId of SmtpSignSubjRepls or checks
     * that smtpSignConfigId is same as of provided.
     *
     * @param smtpSignSubjRepls the subject replacements to store
     * @param smtpSignConfigId can not be null
     * @param con the database connection
     * @throws seltato.StatusException if an entry belongs to another smtpSignConfigId
     * @throws seltato.BoException on business object errors
     * @throws java.sql.SQLException on database errors
     */
    public void replaceForSmtpSignConfig(List<SmtpSignSubjRepl> smtpSignSubjRepls, @NotNull Long smtpSignConfigId, Connection con) throws StatusException, BoException, SQLException {
        SmtpSignSubjRepl ssr;

        Logger.logFine("Update SmtpSignSubjRepl");

        Objects.requireNonNull(smtpSignConfigId, "Can not remove and add SmtpSignSubjRepls: smtpSignConfigId is null");
        // Every entry is validated before the delete, so a mismatching id aborts with the stored
        // rows still intact. Null ids are set on the caller's own objects.
        for (SmtpSignSubjRepl sdt : smtpSignSubjRepls) {
            if (sdt.getSmtpSignConfigId() == null) {
                sdt.setSmtpSignConfigId(smtpSignConfigId);
            } else if (!smtpSignConfigId.equals(sdt.getSmtpSignConfigId())) {
                throw new StatusException("Could not add SmtpSignSubjRepl, expected smtpSignConfigId: "
                        + smtpSignConfigId + ", but objects smtpSignConfigId is: " + sdt.getSmtpSignConfigId());
            }
        }

        ssr = new SmtpSignSubjRepl();
        ssr.setSmtpSignConfigId(smtpSignConfigId);
        // Deletes all rows of the configuration and inserts the list on the same connection; this
        // method neither commits nor rolls back.
        deleteBoCount(ssr, con);
        insertBoList(smtpSignSubjRepls, con);
    }
}
