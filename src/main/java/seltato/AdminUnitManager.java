/*
 * Screen controller for the admin area: it builds the admin views by name and passes each card
 * reader, software key, user and group operation to the service reached through the
 * ApplicationContext from getContext(). The service methods share one pattern: build a request,
 * call the service, return quietly on a null response, show any non-zero status code through
 * showStatus, and on an exception show status -1 with its message and log it. Views get this
 * object as their controller, so their edits come back through these methods. Successful adds
 * write the server-assigned id back into the passed object, and the remove methods later read that
 * id.
 */
package seltato;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class AdminUnitManager extends AbstractScreen {

	public AdminUnitManager() {
	}

	/**
	 * Maps a view name to a newly built view; null and any name not listed here give null, so
	 * callers must handle a missing view.
	 */
	@Override
	public ScreenView createView(String name) {

		if (null == name) {
			return null;
		}

		switch (name) {

		case "AdminMainMenu":
			return createAdminMainMenu();

		case "CardReaderList":
			return createCardReaderList();

		case "SoftSignUnitList":
			return createSoftSignUnitList();

		default:
			return null;
		}

	}

	protected AdminMainMenuView createAdminMainMenu() {
		// The cast only works if the context's createMainMenu returns an AdminMainMenuView for
		// this controller; otherwise a ClassCastException is thrown.
		return (AdminMainMenuView) ((ApplicationContext) getContext()).createMainMenu(this);
	}

	public ScreenView createSoftSignUnitList() {
		SoftSignUnitListView ts = new SoftSignUnitListView();
		ts.setController(this);
		ts.init();
		ts.setApplicationName("masssig");
		ts.setViewName("SoftSignUnitList");
		ts.setTitle("Software-Keys am Server");
		// The parent name is one that createView resolves, so going up from this list leads back
		// to the admin main menu.
		ts.setParentViewName("AdminMainMenu");
		// Info and error texts are cleared so the new view starts without a message.
		ts.setInfoText((String) null);
		ts.setErrorText((String) null);
		return ts;
	}

	public ScreenView createCardReaderList() {
		CardReaderListView l = new CardReaderListView();

		l.setController(this);
		l.init();
		l.setApplicationName("masssig");
		l.setViewName("CardReaderList");
		l.setTitle("Kartenleser am Server");
		l.setParentViewName("AdminMainMenu");
		l.setInfoText((String) null);
		l.setErrorText((String) null);
		return l;
	}

	/**
	 * Returns the server's software keys, or null after a null response, a non-zero status (which
	 * is shown first) or an exception.
	 */
	public SoftSignUnit[] getSoftSignUnits() {
		GetSoftSignUnitsRequest request = new GetSoftSignUnitsRequest();
		try {
			SoftSignUnitsResponse response = ((ApplicationContext) getContext()).getService()
					.getSoftSignUnits(request);
			if (null == response) {
				return null;
			}

			final int resultCode = response.getStatusCode();
			// Zero is the only success code; any other value is shown with the server's message
			// and ends the call with null.
			if (0 != resultCode) {
				((ApplicationContext) getContext()).showStatus(resultCode, response.getStatusMsg(),
						true);
				return null;
			}
			return response.getSoftSignUnits();
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * On success the response id is stored in sssu through setSecPkiServerId; removeSoftSignUnit
	 * reads that id later. Nothing is returned, so callers learn of a failure only through the
	 * status display.
	 */
	public void addSoftSignUnit(SoftSignUnit sssu) {
		AddSoftSignUnitRequest request = new AddSoftSignUnitRequest();
		request.setSoftSignUnit(sssu);

		try {

			AddSoftSignUnitResponse response = ((ApplicationContext) getContext()).getService()
					.addSoftSignUnit(request);
			if (response == null) {
				return;
			}

			final int statusCode = response.getStatusCode();
			if (0 == statusCode) {
				final long id = response.getId();
				sssu.setSecPkiServerId(id);
				return;
			}
			((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
					true);
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
		}
	}

	public void removeSoftSignUnit(SoftSignUnit sssu) {
		RemoveSoftSignUnitRequest request = new RemoveSoftSignUnitRequest();
		// Precondition: sssu must already carry a server id, as set by addSoftSignUnit. The id is
		// read before the try block, so a null id throws here and is not shown through showStatus.
		request.setId(sssu.getSecPkiServerId().intValue());

		try {

			RemoveSoftSignUnitResponse response = ((ApplicationContext) getContext()).getService()
					.removeSoftSignUnit(request);
			if (response == null) {
				return;
			}

			final int statusCode = response.getStatusCode();
			if (0 == statusCode) {
				return;
			}
			((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
					true);
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
		}
	}

	/**
	 * Sends the whole unit; success and a null response both return silently, and only a non-zero
	 * status or an exception reaches showStatus.
	 */
	public void updateSoftSignUnit(SoftSignUnit sssu) {
		UpdateSoftSignUnitRequest request = new UpdateSoftSignUnitRequest();
		request.setSoftSignUnit(sssu);

		try {

			UpdateSoftSignUnitResponse response = ((ApplicationContext) getContext()).getService()
					.updateSoftSignUnit(request);
			if (response == null) {
				return;
			}

			final int statusCode = response.getStatusCode();
			if (0 == statusCode) {
				return;
			}
			((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
					true);
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
		}
	}

	/**
	 * Asks the server for the PC/SC reader names it can see, with the same null-on-failure rules
	 * as getSoftSignUnits.
	 */
	public String[] getAvailablePcscReaderNames() {
		GetPcscReaderNamesRequest request = new GetPcscReaderNamesRequest();
		try {
			PcscReaderNamesResponse response = ((ApplicationContext) getContext()).getService()
					.getAvailablePcscReaderNames(request);
			if (null == response) {
				return null;
			}

			final int resultCode = response.getStatusCode();
			if (0 != resultCode) {
				((ApplicationContext) getContext()).showStatus(resultCode, response.getStatusMsg(),
						true);
				return null;
			}
			return response.getReaderNames();
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return null;
		}

	}

	/**
	 * Fetches the state of all readers and keeps only those on the given server node. A successful
	 * response without a reader array gives an empty array, while failures give null, so callers
	 * can tell "no readers" from "could not ask".
	 */
	public CardReader[] getCardReaders(long nodeIdFilter) {
		GetCardReaderStateRequest request = new GetCardReaderStateRequest();

		try {
			final CardReaderStateResponse response = ((ApplicationContext) getContext()).getService()
					.getCardReaderState(request);
			if (null == response) {
				return null;
			}

			final int resultCode = response.getStatusCode();
			if (0 != resultCode) {
				((ApplicationContext) getContext()).showStatus(resultCode, response.getStatusMsg(),
						true);
				return null;
			}
			CardReader[] inReaders = response.getCardReaders();
			if (null == inReaders) {
				return new CardReader[] {};
			}
			List<CardReader> outReaders = new ArrayList<CardReader>(
					inReaders.length);
			for (CardReader r : inReaders) {
				// The Integer node id is compared as an int with the long filter: filter 3 keeps
				// readers with node id 3 and drops those with 4. A reader whose node id is null
				// throws, and the catch turns that into status -1 and a null result.
				if (r.getServerNodeId().intValue() == nodeIdFilter) {
					outReaders.add(r);
				}
			}
			return outReaders.toArray(new CardReader[] {});
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Unlike the other add and update methods, this returns the response on success, after copying
	 * the new id into reader, and null on any failure, so callers can test the result.
	 */
	public AddCardReaderResponse addCardReader(CardReader reader) {
		AddCardReaderRequest request = new AddCardReaderRequest();
		request.setCardReader(reader);
		try {

			AddCardReaderResponse response = ((ApplicationContext) getContext()).getService()
					.addCardReader(request);
			if (response == null) {
				return null;
			}

			final int statusCode = response.getStatusCode();
			if (0 == statusCode) {
				final long id = response.getId();
				reader.setSecPkiServerId(id);
				return response;
			}
			((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
					true);
			return null;
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Registers a user from the given certificates; the request always carries UserStatus active,
	 * and the name attributes are added only when given.
	 */
	public UserId insertUser(byte[] authentication_cert,
			byte[] encryption_cert,
			byte[] sigCa_cert,
			String firstName, // -> an attribute "Vorname"
			String lastName // -> an attribute "Nachname"
	) {
		UserCertificateRequest2 request = new UserCertificateRequest2();
		request.setAuthenticationCertificate(authentication_cert);
		request.setEncryptionCertificate(encryption_cert);
		request.setSignatureCaCertificate(sigCa_cert);
		List<NamedPair> additionalAttributes = new LinkedList<NamedPair>();
		additionalAttributes.add(new NamedPair("UserStatus", "active"));

		// Names that StringUtils.isEmpty reports as empty are left out, not sent as empty
		// attributes.
		if (false == StringUtils.isEmpty(firstName)) {
			additionalAttributes.add(new NamedPair("Vorname", firstName));
		}

		if (false == StringUtils.isEmpty(lastName)) {
			additionalAttributes.add(new NamedPair("Nachname", lastName));
		}
		request.setAttributes(additionalAttributes
				.toArray(new NamedPair[] {}));

		try {
			final UserPinResponse response = ((ApplicationContext) getContext()).getService()
					.insertUser(request);
			if (null == response) {
				return null;
			}
			final int statusCode = response.getStatusCode();
			if (0 != statusCode) {
				((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
						true);
				return null;
			}
			final UserId userId = response.getUser();
			// A success status without a UserId, or with one whose id is null, still counts as
			// failure: the throw below sends it to the catch, which shows status -1 with the
			// message and returns null.
			Long id = ((null == userId) ? null : userId.getId());
			if (null == id) {
				throw new Exception("No UserId in response.");
				
			}
			return userId;

		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Groups come from the context's fetchUserGroups, not from getService(). If the response
	 * carries no group list, the conversion throws, and the catch shows it and returns null.
	 */
	public UserGroup[] getUserGroups() {
		final UserGroup[] result;
		try {
			final UserGroupsResponse response = ((ApplicationContext) getContext()).fetchUserGroups();
			if (response == null) {
				return null;
			}

			final int statusCode = response.getStatusCode();
			if (statusCode != 0) {
				((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
						true);
				return null;
			}
			result = response.getUserGroups().toArray(new UserGroup[0]);
		} catch (Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return null;
		}
		return result;
	}

	/**
	 * Sends the user id with the group names; returns true only on status 0, and false after a
	 * null response, an error status or an exception.
	 */
	public boolean updateUserRoles(int signatureCardUserId,
			String[] signatureNesUserGroupNames) {
		try {
			UpdateUserRoleRequest request = new UpdateUserRoleRequest();
			request.setUserId(signatureCardUserId);
			request.setGroupNames(signatureNesUserGroupNames);
			
			final UpdateUserRolesResponse response = ((ApplicationContext) getContext()).getService()
					.updateUserRoles(request);
			if (null == response) {
				return false;
			}

			final int statusCode = response.getStatusCode();
			if (0 != statusCode) {
				((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
						true);
				return false;
			}
			return true;
		} catch (Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return false;
		}
	}

	/**
	 * Searches for a user by the authentication certificate, or by the encryption certificate when
	 * the first is null. Every case where the search cannot be made (no certificate, null
	 * response, error status, exception) returns true, so doubt always counts as a match.
	 */
	public boolean hasUserWithCertificate(byte[] authentication_cert,
			byte[] encryption_cert) {
		byte[] cert = (null != authentication_cert) ? authentication_cert
				: encryption_cert;
		if (null == cert) {
			return true;
		}
		// create a user id search request
		SearchUserIdRequest request = new SearchUserIdRequest();
		// The search matches on the Base64 text of the chosen certificate.
		request.setAttributes(new NamedPair[] { new NamedPair("Certificate", new String(
				Base64Codec.encode(cert, true))) });

		try {
			final UserIdArrayResponse response = ((ApplicationContext) getContext())
					.getService().searchUserId(request);
			if (null == response) {
				return true;
			}

			final int statusCode = response.getStatusCode();
			if (0 != statusCode) {
				((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
						true);
				return true;
			}

			UserId[] userIds = response.getUserIds();
			// Only the first returned UserId is checked: a match needs a non-empty array whose
			// first entry has an id.
			return (null != userIds) && (userIds.length != 0)
					&& (null != userIds[0].getId());

		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
			return true;
		}
	}

	/**
	 * Sends the whole reader; as in updateSoftSignUnit, only a non-zero status or an exception is
	 * reported.
	 */
	public void updateCardReader(final CardReader reader) {
		UpdateCardReaderRequest request = new UpdateCardReaderRequest();
		request.setCardReader(reader);

		try {

			UpdateCardReaderResponse response = ((ApplicationContext) getContext()).getService()
					.updateCardReader(request);
			if (response == null) {
				return;
			}

			final int statusCode = response.getStatusCode();
			if (0 == statusCode) {
				return;
			}
			((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
					true);
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
		}
	}

	public void removeCardReader(CardReader r) {
		RemoveCardReaderRequest request = new RemoveCardReaderRequest();
		// As in removeSoftSignUnit, r must already hold its server id, or this line throws outside
		// the try block.
		request.setId(r.getSecPkiServerId().intValue());

		try {

			RemoveCardReaderResponse response = ((ApplicationContext) getContext()).getService()
					.removeCardReader(request);
			if (response == null) {
				return;
			}

			final int statusCode = response.getStatusCode();
			if (0 == statusCode) {
				return;
			}
			((ApplicationContext) getContext()).showStatus(statusCode, response.getStatusMsg(),
					true);
		} catch (final Exception e) {
			((ApplicationContext) getContext()).showStatus(-1, e.getMessage(), true);
			Logger.logException(e);
		}
	}

}
