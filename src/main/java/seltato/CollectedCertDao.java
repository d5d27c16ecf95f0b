package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CollectedCert;

/**
 * Data access object for the Collected Cert object.
 */
public class CollectedCertDao extends BusinessLogic<CollectedCert> {
	/**
	 * Standard constructor.
	 *
	 * @param context The application context.
	 * @param session The current session.
	 */
	public CollectedCertDao(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected CollectedCert newBo() {
		return new CollectedCert();
	}

	/**
	 * Stores the given certificate in the DB. If the certificate is already known for the org, nothing is stored.
	 *
	 * @param sigCert Certificate. Must not be {null}.
	 *
	 * @param orgId Organization ID. Must not be null.
	 *
	 * @param connection The JDBC connection to a database.
	 *
	 * @throws BoException A BO exception occured.
	 *
	 * @throws SQLException An SQL exception occured.
	 *
	 * @throws StatusException No email address found in the certificate.
	 */
	public void storeCertificate(@NotNull final X509CertImpl sigCert, @NotNull final Long orgId, final Connection connection) throws BoException, SQLException, StatusException {
		Objects.requireNonNull(orgId, "Can not store certificate for null orgId");
		Objects.requireNonNull(sigCert, "Can not store null certificate");

		// A certificate already known as a user certificate for this org is skipped, and no
		// CollectedCert row is written.
		if (BusinessLogicRegistry.getInstance(UserCertificateManager.class)
				.findUserCertificate(sigCert.getTimestamp(), String.valueOf(sigCert.getSerialNumber()), orgId, connection) != null) {
			// Certificate already stored
			return;
		}

		String subjectEmail = sigCert.getSubject().getEmailAddress();
		if (subjectEmail == null) {
			// If no email address found in subject, search subject name alternative
			final Optional<String> optional = Arrays.stream(sigCert.getExtensions(Asn1ObjectId.forConstant(Asn1ObjectId.SUBJECT_ALT_NAME)))
					.filter(ext -> ext instanceof StatementSet)
					.map(ext -> ((StatementSet) ext).getSerialNumber())
					.findFirst();
			// Without an address a StatusException is thrown and nothing is stored.
			subjectEmail = optional.orElseThrow(() ->
					new StatusException("Could not add certificate for " + sigCert.getSubject().getName() + ": No email address found in subject or subject name alternative"));
		}

		final CollectedCert collectedCert = new CollectedCert();
		collectedCert.setOrgId(orgId);
		collectedCert.setCertOwnerEmail(subjectEmail);
		collectedCert.setValidNotAfter(sigCert.getNotAfter());
		collectedCert.setValidNotBefore(sigCert.getNotBefore());
		collectedCert.setActive(true);

		// The duplicate check runs before the encoded certificate is set. It therefore matches on
		// org, email, validity dates and active flag only: a different certificate with the same
		// values is not stored.
		if (countByExample(collectedCert, connection) == 0L) {
			// No duplicate found - store in db
			collectedCert.setCert(sigCert.getEncoded());
			upsertBo(collectedCert, connection);
		}
	}

	/**
	 * Fetches the most recent valid certificate from the database for a compliance e-mail.
	 *
	 * @param recipient Recipient of the compliance e-mail for which the certificate should be fetched. Must not be null.
	 * @param orgId Id of the org to which the wanted certificate belongs. Must not be null.
	 * @param con Connection to database.
	 *
	 * @return Certificate which matches the given parameters or <code>null</code>.
	 *
	 * @throws SQLException Error occured while fetching the certificate from the db.
	 * @throws BoException Error occured internally.
	 */
	@Nullable
	public CollectedCert findCertificate(@NotNull final String recipient, @NotNull final Long orgId, final Connection con) throws SQLException, BoException {
		Objects.requireNonNull(orgId, "Can not get certificate: orgId is null");
		Objects.requireNonNull(recipient, "Can not get certificate: recipient is null");

		// Only active certificates of this org whose owner email equals the recipient are
		// searched.
		final CollectedCert collectedCert = new CollectedCert();
		collectedCert.setOrgId(orgId);
		collectedCert.setCertOwnerEmail(recipient);
		collectedCert.setActive(true);

		final Date now = new Date();
		final CollectedCert lessEqualNow = new CollectedCert();
		lessEqualNow.addCriterion("validNotBefore", 8, now);
		final CollectedCert greaterEqualNow = new CollectedCert();
		greaterEqualNow.addCriterion("validNotAfter", 6, now);

		collectedCert.addSubCriteria(lessEqualNow);	// Certificate is valid the point it was used for the compliance email
		collectedCert.addSubCriteria(greaterEqualNow); // Certificate is still valid.
		// With newest first, get(0) is the match with the latest validNotAfter. No match gives
		// null.
		collectedCert.setOrderBy("validNotAfter DESC"); // Array is ordered descending by the date not_valid_after. Newest certificate first.

		final List<CollectedCert> certificates = findByExample(collectedCert, con);
		return certificates.isEmpty() ? null : certificates.get(0);
	}
}
