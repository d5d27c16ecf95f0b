package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;

public class PluginRegBl extends BusinessLogic<PluginReg> {

	public PluginRegBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected PluginReg newBo() {
		return new PluginReg();
	}

	/**
	 * Builds a display map keyed by each registration ID as a string, in no particular order. Each
	 * row costs up to two further lookups, for the SecSign ID and the PIN account.
	 */
	public Map<String,Object> listPluginRegsForDisplay(final Connection con) throws SQLException, StatusException {

		List<PluginReg> allPluginRegBO = loadAll(con);

		
		Map<String, Object> pluginRegAllDetails = new HashMap<>();

		for (PluginReg pluginRegBO : allPluginRegBO) {
			String secSignID = null;
        	// Without a linked SecSign ID the "secSignId" entry stays null.
        	if (pluginRegBO.getSecSignIdId() != null) {
        		SecSignID secSignIDBO = new SecSignIdBL(context, session).findById(pluginRegBO.getSecSignIdId(),con);
            	secSignID = secSignIDBO.getUserName();
        	}
        	
			
        	Pin pinAccBO = new PinAccountManager(context, session).findById(pluginRegBO.getPinId(),con);
        	
        	Map<String, Object> pluginRegDetails = new HashMap<>();
        	pluginRegDetails.put("id", pluginRegBO.getId());
        	pluginRegDetails.put("dateCreated", pluginRegBO.getDateCreated());
        	pluginRegDetails.put("secSignId",secSignID);
        	pluginRegDetails.put("email",pluginRegBO.getEmail());
        	pluginRegDetails.put("ipAddress",pluginRegBO.getIpAddress());
        	pluginRegDetails.put("pinId",pluginRegBO.getPinId());
        	pluginRegDetails.put("pinAccount",pinAccBO.getExtAccountName());
        	pluginRegDetails.put("url", pluginRegBO.getUrl());
        	pluginRegDetails.put("siteName", pluginRegBO.getSiteName());
        	// Unknown plugin type IDs show as "Unknown".
        	pluginRegDetails.put("pluginType", PluginTypeBl.pluginTypeName(pluginRegBO.getPluginTypeId().intValue()));
        	pluginRegDetails.put("pluginName", pluginRegBO.getPluginName());
        	pluginRegDetails.put("lastInfoUpdate", pluginRegBO.getLastInfoUpdate());
        	
        	pluginRegAllDetails.put(pluginRegBO.getId().toString(), pluginRegDetails);
		}
		
		return pluginRegAllDetails;
	}

	@NotNull
	public List<PluginReg> findBySecSignId(final String secSignId, final Connection con) throws SQLException {
		final PluginReg registration = new PluginReg();
		registration.setIpAddress(secSignId);
		// Newest registrations come first.
		registration.setOrderBy("dateCreated DESC");
		return findByExample(registration, con);
	}

	/**
	 * Gets the Host for the Service, which is responsible to handle Authorize Requests for this PinAccount.
	 * @param pinAccount The Pin Account information.
	 * @param con The dababase connection.
	 * @return Service Host as String or null
	 */
	public String getServiceHost(final Pin pinAccount, final Connection con) {
		// Any exception, including one from a null pinAccount, is logged and yields null. So null
		// means either no registration or a failure.
		try {
			PluginReg registrationBO = new PluginReg();
            registrationBO.setPinId(pinAccount.getId());
			List<PluginReg> registrationList = findByExample(registrationBO, con);
			if (registrationList.isEmpty()) {
				return null;
			}
			// With several registrations for the account, the first returned is used; no order is
			// set.
			return registrationList.get(0).getUrl();
		} catch (Exception e) {
			// We should not fail, if the requested information has not been found!
			Logger.logException(e, "Can't get service host for pin account " + pinAccount);
		}
		return null;
	}

	/**
	 * Gets the Plugin Name for the Service, which is responsible to handle Authorize Requests for this PinAccount.
	 * @param pinAccount The Pin Account information.
	 * @param con The dababase connection.
	 * @return Plugin Name as String or null
	 */
	public String getPluginName(final Pin pinAccount, final Connection con) {
		// Same handling as getServiceHost: any failure is logged and null is returned.
		try {
			PluginReg registrationBO = new PluginReg();
            registrationBO.setPinId(pinAccount.getId());
			List<PluginReg> registrationList = findByExample(registrationBO, con);
			if (registrationList.isEmpty()) {
				return null;
			}
			// With several registrations, the first returned is used; no order is set.
			return registrationList.get(0).getPluginName();
		} catch (Exception e) {
			// We should not fail, if the requested information has not been found!
			Logger.logException(e, "Can't get plugin name for pin account " + pinAccount);
		}
		return null;
	}

}
