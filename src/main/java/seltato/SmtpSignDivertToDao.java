package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignDivertTo;

/**
 * Stores divert-to in/out pairs per SMTP sign configuration, with each row linked to its
 * configuration by smtpSignConfigId.
 */
public class SmtpSignDivertToDao extends BusinessLogic<SmtpSignDivertTo> {

    public SmtpSignDivertToDao(AppContext ctx, SecAppServerThread at) {
        super(ctx, at);
    }

    @Override
    protected SmtpSignDivertTo newBo() {
        return new SmtpSignDivertTo();
    }

    public List<SmtpSignDivertTo> findBySmtpSignConfigId(@NotNull Long smtpSignConfigId, Connection con) {
        Logger.logFine("Get SmtpSignDivertTo from database");
        SmtpSignDivertTo ssdt;

        Objects.requireNonNull(smtpSignConfigId, "Can not get SmtpSignDivertTo: smtpSignConfigId is null");

        // Only the config id is set on the example, so it selects every divert-to entry of that
        // configuration.
        ssdt = new SmtpSignDivertTo();
        ssdt.setSmtpSignConfigId(smtpSignConfigId);

        try {
            return findByExample(ssdt, con);
        } catch (SQLException ex) {
            Logger.logException(ex);
        }

        return Collections.emptyList();
    }

    /**
     * load the divert to in/out pairs configured in the properties.
     *
     * @return all divert to that are defined in property file.
     */
    public List<SmtpSignDivertTo> loadFromProperties() {
        Logger.logVerbose("Read SmtpSignDivertTo from properties file");
        SmtpSignDivertTo sdiv;
        List<SmtpSignDivertTo> res;
        String divertToIn, divertToOut;
        boolean status;
        int index;
        ServerOptions options;

        res = new ArrayList<>();
        options = GraphApiClient.getServerOptions();

        status = true;
        index = 0;
        // Scans indices from 0 and stops at the first index lacking either value; with pairs at 0,
        // 1 and 3, only two are returned.
        while (status) {
            divertToIn = options.getSmtpDivertToInput(index);
            divertToOut = options.getSmtpDivertToOutput(index);
            if (divertToIn == null || divertToOut == null) {
                status = false;
            } else {
                // The config id stays null here; replaceForSmtpSignConfig sets it when these
                // entries are stored.
                sdiv = new SmtpSignDivertTo();
                // there is a in/out pair
                sdiv.setDivertToIn(divertToIn);
                sdiv.setDivertToOut(divertToOut);
                res.add(sdiv);
            }
            index++;
        }
        return res;
    }

    /**
     * deletes all SmtpSignDivertTo of a smtpSign and adds provided
     * smtpSignDivertTos, set smtpSignConfigId of smtpSignDivertTos or checks
     * that smtpSignConfigId is same as of provided.
     *
     * @param smtpSignDivertTos the divert to entries to store
     * @param smtpSignConfigId can not be null
     * @param con the database connection
     * @throws SQLException on database errors
     * @throws seltato.StatusException if an entry belongs to another smtpSignConfigId
     * @throws seltato.BoException on business object errors
     */
    public void replaceForSmtpSignConfig(List<SmtpSignDivertTo> smtpSignDivertTos,
            @NotNull Long smtpSignConfigId, Connection con) throws StatusException, BoException, SQLException {

        SmtpSignDivertTo ssdt;

        Logger.logFine("Update SmtpSignDivertTo");

        Objects.requireNonNull(smtpSignConfigId, "Can not remove and add SmtpSignDivertTos: smtpSignConfigId is null");
        // All entries are checked before anything is deleted, so a foreign id throws while the
        // stored rows are still intact. Entries passed before the throw keep the id set on them.
        for (SmtpSignDivertTo sdt : smtpSignDivertTos) {
            if (sdt.getSmtpSignConfigId() == null) {
                sdt.setSmtpSignConfigId(smtpSignConfigId);
            } else if (!smtpSignConfigId.equals(sdt.getSmtpSignConfigId())) {
                throw new StatusException("Could not add SmtpSignDivertTo, expected smtpSignConfigId: "
                        + smtpSignConfigId + ", but objects smtpSignConfigId is: " + sdt.getSmtpSignConfigId());
            }
        }

        ssdt = new SmtpSignDivertTo();
        ssdt.setSmtpSignConfigId(smtpSignConfigId);
        // Removes every stored row of the configuration, then inserts the given list on the same
        // connection; this method does not commit or roll back.
        deleteBoCount(ssdt, con);
        insertBoList(smtpSignDivertTos, con);
    }
}
