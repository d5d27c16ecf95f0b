package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertSrvMgrType;

public class CertSrvMgrTypeDao  extends BusinessLogic<CertSrvMgrType> {

    /**
     * Konstuktor.
     *
     * @param context Applikationskontext.
     * @param session Aktuelle Session.
     */
    public CertSrvMgrTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected CertSrvMgrType newBo() {
        return new CertSrvMgrType();
    }

    public List<CertSrvMgrType> listAll(Connection connection) throws SQLException {
        return loadAll(connection);
    }

    /**
     * Gibt den Namen des CSM-Typen zurück, der für die id steht.
     *
     * @param id Id des CSM-Typen.
     *
     * @return Menschenlesbarer Name des CSM-Typen.
     *         Unbekannter Typ als Name, wenn es keinen Typen mit der id gibt.
     */
    public static String typeName(Long id) {
        // A null id maps to -1 and gives "unknown (-1)". intValue keeps only the low 32 bits, so
        // 4294967297 is read as 1.
        final int typeId = (null == id) ? (-1) : id.intValue();
        switch (typeId) {
            case 1:
                return "D-Trust CSM";
            case 2:
                return "D-Trust CSM Test";
            default:
                return "unknown (" + typeId + ")";
        }
    }

}
