package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.CertStackDownld;

/**
 * The CertStackDownld table must hold exactly one row. Both methods fail with SQLException
 * otherwise.
 */
public class CertStackDownldDao extends BusinessLogic<CertStackDownld> {

	/**
	 * Konstuktor.
	 * 
	 * @param context Das Applikationskontext.
	 * @param session Aktuelle Session.
	 */
	public CertStackDownldDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected CertStackDownld newBo() {
		return new CertStackDownld();
	}

	/**
	 * Speichert das übergebene Zertifikat Bundle in die Tabelle CertStackDownld.
	 * 
	 * @param stackName Name des Zertifikat-Bundles.
	 * @param newCertStack Die aktuellen Zertifikatskette die in der Datenbank gespeichert werden soll.
	 * @param con Datenbank-Verbinung.
	 * @throws SQLException Fehler beim Abfragen der Datenbank oder nicht genau ein Eintrag in der Tabelle.
	 * @throws BoException Fehler beim Anlegen des BO, speichern in die Datenbank.
	 * @throws StatusException Fehler beim Ersetzen des Eintrags.
	 */
	public void storeCertStack(String stackName, byte[] newCertStack, Connection con) throws SQLException, BoException, StatusException {
		CertStackDownld currCertStack = new CertStackDownld();
		// An empty example matches every row, so numElems is the size of the whole table.
		List<CertStackDownld> certList = findByExample(currCertStack, con);
		int numElems = certList.size();
		if (numElems != 1)
			throw new SQLException("Database corrupt: Found " + numElems
					+ " elements in table 'CertStackDownld'.");

	    final CertStackDownld upsertCert = new CertStackDownld();
        upsertCert.setCertStackName(stackName);
        // The download date is reset to the current time on every store.
        upsertCert.setDateChanged(new Date());
        upsertCert.setCertStack(newCertStack);
        // The empty example matches the whole table, which the check above has limited to one row.
        replaceBo(upsertCert, new CertStackDownld(), con);
	}

    /**
	 * Gibt den Eintrag mit den URLs zur aktuellen Zertifikatskette zurück.
	 * 
	 * @param con Datenbank-Verbindung.
	 * @return Der Eintrag mit den URLs zu der zuletzt heruntergeladenen Zertifikatskette.
     * @throws SQLException Fehler beim Abfragen der Datenbank.
	 */
	public CertStackDownld getCertStack(Connection con) throws SQLException {
		CertStackDownld currCert = new CertStackDownld();
		List<CertStackDownld> certList = findByExample(currCert, con);
		int numElems = certList.size();
		if (numElems != 1)
			throw new SQLException("Database corrupt: Found " + numElems
					+ " elements in table 'CertStackDownld'.");

		// Datenbank auslesen
		currCert = certList.get(0);

		// Callers can rely on both URLs being non-null in the returned entry.
		if (null == currCert.getCertStackNameUrl())
			throw new SQLException(
					"Database corrupt: No URL for certificate stack name given in table 'CertStackDownld'.");
		if (null == currCert.getCertStackUrl())
			throw new SQLException(
					"Database corrupt: No URL for certificate stack given in table 'CertStackDownld'.");
		return currCert;
	}

}
