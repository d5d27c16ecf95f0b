/*
 * Turns integer codes into fixed strings through three static lookups: message type IDs become
 * constant-style names, and authentication session states become either a name or a sentence of
 * description. Each lookup is a switch over an int, and each case returns a string literal, so no
 * case falls through to the next. Values that are not listed get a fallback string, and each
 * lookup picks its fallback differently. The class keeps no state, so the methods can be called in
 * any order and give the same result for the same argument.
 */
package seltato;

/**
 * Has no fields and only static methods, so there is nothing to construct or set up before calling
 * them.
 */
public class MessageNames {
	/**
	 * Returns the name for a message type ID, or "Unknown Msg Type ID" if the ID is not listed.
	 * The listed IDs form separate blocks: 0–2, 11–32, 41–73, 1000–1003, 2000–2112, 3000–3001 and
	 * 5000–5007. Any value between or outside these blocks, including a negative one, reaches
	 * default. For example, 2010 returns "PORTDESK_GET_FOLDERS_RESULT_MSG" and 5 returns "Unknown
	 * Msg Type ID". To add a type, add a case with an unused ID; reusing an ID would not compile,
	 * because Java rejects duplicate case labels.
	 */
	public static String getMessageTypeName(int messageTypeId) {
		switch (messageTypeId) {
		// The first block is 0–2; IDs 3 to 10 have no case and return the unknown text.
		case 0:
			return "RESULT_CODE_MSG";
		case 1:
			return "CRAM_CHALLENGE_MSG";
		case 2:
			return "CRAM_RESPONSE_MSG";
		// In the 11–32 block a request is not always followed by its result at the next ID:
		// REGISTER_DEVICE_MSG is 11, but REGISTER_DEVICE_RESULT_MSG is 41.
		case 11:
			return "REGISTER_DEVICE_MSG";
		case 12:
			return "GET_PENDING_AUTHS_MSG";
		case 13:
			return "AUTHENTICATION_ACTION_MSG";
		case 14:
			return "PENDING_AUTHS_RESULT_MSG";
		case 15:
			return "GET_SERVER_INFORMATION_MSG";
		case 16:
			return "SERVER_INFORMATION_RESULT_MSG";
		case 17:
			return "TEST_USER_ID_MSG";
		case 18:
			return "TEST_USER_ID_RESULT_MSG";
		case 19:
			return "GET_PERSONAL_DATA_MSG";
		case 20:
			return "PERSONAL_DATA_RESULT_MSG";
		case 21:
			return "SAVE_PERSONAL_DATA_MSG";
		case 22:
			return "CHANGE_PUBLIC_KEY_MSG";
		case 23:
			return "VERIFY_PRIVATE_KEY_MSG";
		case 24:
			return "FAILED_AUTHENTICATION_RESULT_MSG";
		case 25:
			return "GET_IDENTITY_INFO_MSG";
		case 26:
			return "IDENTITY_INFO_RESULT_MSG";
		case 27:
			return "UPDATE_DEVICE_TOKEN_MSG";
		case 28:
			return "GET_PENDING_SESSION_MSG";
		case 29:
			return "GET_PENDING_SESSION_RESULT_MSG";
		case 30:
			return "AUTHENTICATE_SESSION_MSG";
		case 31:
			return "DENY_SESSION_MSG";
		case 32:
			return "FROZEN_ID_RESULT_MSG";
		// IDs 33 to 40 are not listed. This block restarts at 41 with the result name for request
		// 11.
		case 41:
			return "REGISTER_DEVICE_RESULT_MSG";
		// From 42 to 59 each even ID names a request and the next odd ID names its result, e.g. 42
		// GET_RESTORATION_CODE_MSG and 43 GET_RESTORATION_CODE_RESULT_MSG.
		case 42:
			return "GET_RESTORATION_CODE_MSG";
		case 43:
			return "GET_RESTORATION_CODE_RESULT_MSG";
		case 44:
			return "GET_DEVICES_OF_ID_MSG";
		case 45:
			return "GET_DEVICES_OF_ID_RESULT_MSG";
		case 46:
			return "VALIDATE_RESTORATION_CODE_MSG";
		case 47:
			return "VALIDATE_RESTORATION_CODE_RESULT_MSG";
		case 48:
			return "ENABLE_RESTORATION_MSG";
		case 49:
			return "ENABLE_RESTORATION_RESULT_MSG";
		case 50:
			return "DELETE_MOBILE_DEVICE_MSG";
		case 51:
			return "DELETE_MOBILE_DEVICE_RESULT_MSG";
		case 52:
			return "REQUEST_CERTIFICATE_MSG";
		case 53:
			return "REQUEST_CERTIFICATE_RESULT_MSG";
		case 54:
			return "GET_SIGNING_PERMISSION_MSG";
		case 55:
			return "GET_SIGNING_PERMISSION_RESULT_MSG";
		case 56:
			return "GET_SIGNING_CA_LIST_MSG";
		case 57:
			return "GET_SIGNING_CA_LIST_RESULT_MSG";
		case 58:
			return "GET_PORTAL_PROFILE_MSG";
		case 59:
			return "GET_PORTAL_PROFILE_RESULT_MSG";
		// Not every entry here has a paired result name: 60 and 67 to 71 stand alone, while 61–66
		// and 72–73 come in request and result pairs.
		case 60:
			return "AUTHENTICATE_SESSION_NO_CR_MSG";
		case 61:
			return "CHECK_FOR_PENDING_SESSION_MSG";
		case 62:
			return "CHECK_FOR_PENDING_SESSION_RESULT_MSG";
		case 63:
			return "CHECK_FOR_UNCONFIRMED_EMAIL_ADDRESSES_MSG";
		case 64:
			return "CHECK_FOR_UNCONFIRMED_EMAIL_ADDRESSES_RESULT_MSG";
		case 65:
			return "RESEND_CONFIRM_EMAIL_MSG";
		case 66:
			return "RESEND_CONFIRM_EMAIL_RESULT_MSG";
		case 67:
			return "GET_APP_UPDATE_NOTIFICATION_MSG";
		case 68:
			return "UPDATE_DEVICE_HASH_MSG";
		case 69:
			return "DENY_SESSION_NO_CR_MSG";
		case 70:
			return "DELETE_SECSIGNID_MSG";
		case 71:
			return "DELETE_SECSIGNID_NO_CR_MSG";
		case 72:
			return "REQUEST_OIDC_AUTHORIZATION_MSG";
		case 73:
			return "REQUEST_OIDC_AUTHORIZATION_RESULT_MSG";
		// IDs 74 to 999 are not listed. This block covers 1000–1003 as two request and result
		// pairs.
		case 1000:
			return "GET_ENCRYPTED_SHARE_MSG";
		case 1001:
			return "GET_ENCRYPTED_SHARE_RESULT_MSG";
		case 1002:
			return "POOL_DECRYPTED_SHARE_MSG";
		case 1003:
			return "POOL_DECRYPTED_SHARE_RESULT_MSG";
		// This PORTDESK block runs from 2000 to 2112. There is no case for 2004, so
		// getMessageTypeName(2004) returns the unknown text.
		case 2000:
			return "PORTDESK_REQUEST_AUTH_SESSION_MSG";
		case 2001:
			return "PORTDESK_REQUEST_AUTH_SESSION_RESULT_MSG";
		case 2002:
			return "PORTDESK_REQUEST_GET_AUTH_SESSION_STATE_MSG";
		case 2003:
			return "PORTDESK_REQUEST_GET_AUTH_SESSION_STATE_RESULT_MSG";
		// The entry after 2003 is 2005, which is a result name with no matching request entry at
		// 2004.
		case 2005:
			return "PORTDESK_RELEASE_AUTH_SESSION_RESULT_MSG";
		case 2006:
			return "PORTDESK_CANCEL_AUTH_SESSION_MSG";
		case 2007:
			return "PORTDESK_CANCEL_AUTH_SESSION_RESULT_MSG";
		case 2008:
			return "PORTDESK_RESULT_CODE_MSG";
		// From 2009 to 2054 each odd ID is a request and the even ID after it is the result, e.g.
		// 2009 GET_FOLDERS and 2010 GET_FOLDERS_RESULT.
		case 2009:
			return "PORTDESK_GET_FOLDERS_MSG";
		case 2010:
			return "PORTDESK_GET_FOLDERS_RESULT_MSG";
		case 2011:
			return "PORTDESK_GET_FOLDER_CONTENT_MSG";
		case 2012:
			return "PORTDESK_GET_FOLDER_CONTENT_RESULT_MSG";
		case 2013:
			return "PORTDESK_CREATE_FOLDER_MSG";
		case 2014:
			return "PORTDESK_CREATE_FOLDER_RESULT_MSG";
		case 2015:
			return "PORTDESK_DELETE_ITEM_MSG";
		case 2016:
			return "PORTDESK_DELETE_ITEM_RESULT_MSG";
		case 2017:
			return "PORTDESK_RENAME_FOLDER_MSG";
		case 2018:
			return "PORTDESK_RENAME_FOLDER_RESULT_MSG";
		case 2019:
			return "PORTDESK_MOVE_FOLDER_MSG";
		case 2020:
			return "PORTDESK_MOVE_FOLDER_RESULT_MSG";
		case 2021:
			return "PORTDESK_RENAME_DOCUMENT_MSG";
		case 2022:
			return "PORTDESK_RENAME_DOCUMENT_RESULT_MSG";
		case 2023:
			return "PORTDESK_SET_DELETED_FLAG_MSG";
		case 2024:
			return "PORTDESK_SET_DELETED_FLAG_RESULT_MSG";
		case 2025:
			return "PORTDESK_GET_DELETED_ITEMS_MSG";
		case 2026:
			return "PORTDESK_GET_DELETED_ITEMS_RESULT_MSG";
		case 2027:
			return "PORTDESK_MOVE_ITEM_MSG";
		case 2028:
			return "PORTDESK_MOVE_ITEM_RESULT_MSG";
		case 2029:
			return "PORTDESK_CREATE_SHARED_ACCESS_LINK_MSG";
		case 2030:
			return "PORTDESK_CREATE_SHARED_ACCESS_LINK_RESULT_MSG";
		case 2031:
			return "PORTDESK_DELETE_SHARED_ACCESS_LINK_MSG";
		case 2032:
			return "PORTDESK_DELETE_SHARED_ACCESS_LINK_RESULT_MSG";
		case 2033:
			return "PORTDESK_UPDATE_SHARED_ACCESS_LINK_MSG";
		case 2034:
			return "PORTDESK_UPDATE_SHARED_ACCESS_LINK_RESULT_MSG";
		case 2035:
			return "PORTDESK_ACCEPT_FOLDER_ACCESS_INVITATION_MSG";
		case 2036:
			return "PORTDESK_ACCEPT_FOLDER_ACCESS_INVITATION_RESULT_MSG";
		case 2037:
			return "PORTDESK_CREATE_UPDATE_FOLDER_ACCESS_MSG";
		case 2038:
			return "PORTDESK_CREATE_UPDATE_FOLDER_ACCESS_RESULT_MSG";
		case 2039:
			return "PORTDESK_DELETE_FOLDER_ACCESS_MSG";
		case 2040:
			return "PORTDESK_DELETE_FOLDER_ACCESS_RESULT_MSG";
		case 2041:
			return "PORTDESK_SEND_EMAIL_MSG";
		case 2042:
			return "PORTDESK_SEND_EMAIL_RESULT_MSG";
		case 2043:
			return "PORTDESK_VALIDATE_SECSIGN_ID_MSG";
		case 2044:
			return "PORTDESK_VALIDATE_SECSIGN_ID_RESULT_MSG";
		case 2045:
			return "PORTDESK_GET_MESSAGE_MSG";
		case 2046:
			return "PORTDESK_GET_MESSAGE_RESULT_MSG";
		case 2047:
			return "PORTDESK_GET_ACCEPTED_FOLDERS_MSG";
		case 2048:
			return "PORTDESK_GET_ACCEPTED_FOLDERS_RESULT_MSG";
		case 2049:
			return "PORTDESK_INITIATE_UPLOAD_MSG";
		case 2050:
			return "PORTDESK_INITIATE_UPLOAD_RESULT_MSG";
		case 2051:
			return "PORTDESK_UPLOAD_PART_MSG";
		case 2052:
			return "PORTDESK_UPLOAD_PART_RESULT_MSG";
		case 2053:
			return "PORTDESK_COMPLETE_UPLOAD_MSG";
		case 2054:
			return "PORTDESK_COMPLETE_UPLOAD_RESULT_MSG";
		// 2055 has no result entry, so the pairing shifts: from 2056 the request takes the even
		// ID, e.g. 2056 CANCEL_UPDOWNLOAD and 2057 its result.
		case 2055:
			return "PORTDESK_UPLOAD_SMALL_DOC_MSG";
		case 2056:
			return "PORTDESK_CANCEL_UPDOWNLOAD_MSG";
		case 2057:
			return "PORTDESK_CANCEL_UPDOWNLOAD_RESULT_MSG";
		case 2058:
			return "PORTDESK_INITIATE_DOWNLOAD_MSG";
		case 2059:
			return "PORTDESK_INITIATE_DOWNLOAD_RESULT_MSG";
		case 2060:
			return "PORTDESK_DOWNLOAD_PART_MSG";
		case 2061:
			return "PORTDESK_DOWNLOAD_PART_RESULT_MSG";
		case 2062:
			return "PORTDESK_SEND_MESSAGE_MSG";
		case 2063:
			return "PORTDESK_SEND_MESSAGE_RESULT_MSG";
		// 2064 is a result name that stands alone, so from 2065 requests take odd IDs again, e.g.
		// 2065 GET_DRAFT_LIST and 2066 its result, up to 2111 and 2112.
		case 2064:
			return "PORTDESK_SEND_NEXT_MESSAGE_ATTACHMENT_RESULT_MSG";
		case 2065:
			return "PORTDESK_GET_DRAFT_LIST_MSG";
		case 2066:
			return "PORTDESK_GET_DRAFT_LIST_RESULT_MSG";
		case 2067:
			return "PORTDESK_GET_DRAFT_MSG";
		case 2068:
			return "PORTDESK_GET_DRAFT_RESULT_MSG";
		case 2069:
			return "PORTDESK_STORE_UPDATE_DRAFT_MSG";
		case 2070:
			return "PORTDESK_STORE_UPDATE_DRAFT_RESULT_MSG";
		case 2071:
			return "PORTDESK_DELETE_DRAFT_MSG";
		case 2072:
			return "PORTDESK_DELETE_DRAFT_RESULT_MSG";
		case 2073:
			return "PORTDESK_GET_RECURSIVE_DOC_LIST_MSG";
		case 2074:
			return "PORTDESK_GET_RECURSIVE_DOC_LIST_RESULT_MSG";
		case 2075:
			return "PORTDESK_CREATE_FOLDER_HIERARCHY_MSG";
		case 2076:
			return "PORTDESK_CREATE_FOLDER_HIERARCHY_RESULT_MSG";
		case 2077:
			return "PORTDESK_GET_QUOTA_MSG";
		case 2078:
			return "PORTDESK_GET_QUOTA_RESULT_MSG";
		case 2079:
			return "PORTDESK_GET_ADDRESS_BOOK_MSG";
		case 2080:
			return "PORTDESK_GET_ADDRESS_BOOK_RESULT_MSG";
		case 2081:
			return "PORTDESK_CREATE_UPDATE_ADDRESS_BOOK_ENTRY_MSG";
		case 2082:
			return "PORTDESK_CREATE_UPDATE_ADDRESS_BOOK_ENTRY_RESULT_MSG";
		case 2083:
			return "PORTDESK_DELETE_ADDRESS_BOOK_ENTRY_MSG";
		case 2084:
			return "PORTDESK_DELETE_ADDRESS_BOOK_ENTRY_RESULT_MSG";
		case 2085:
			return "PORTDESK_FIND_SECSIGNID_LIKE_MATCH_MSG";
		case 2086:
			return "PORTDESK_FIND_SECSIGNID_LIKE_MATCH_RESULT_MSG";
		case 2087:
			return "PORTDESK_CREATE_UPDATE_DELETE_NOTE_MSG";
		case 2088:
			return "PORTDESK_CREATE_UPDATE_DELETE_NOTE_RESULT_MSG";
		case 2089:
			return "PORTDESK_UPDATE_SECSIGNID_DETAILS_MSG";
		case 2090:
			return "PORTDESK_UPDATE_SECSIGNID_DETAILS_RESULT_MSG";
		case 2091:
			return "PORTDESK_SEND_CONFIRM_EMAIL_MSG";
		case 2092:
			return "PORTDESK_SEND_CONFIRM_EMAIL_RESULT_MSG";
		case 2093:
			return "PORTDESK_LOGOUT_MSG";
		case 2094:
			return "PORTDESK_LOGOUT_RESULT_MSG";
		case 2095:
			return "PORTDESK_GET_DONORED_FOLDERS_MSG";
		case 2096:
			return "PORTDESK_GET_DONORED_FOLDERS_RESULT_MSG";
		case 2097:
			return "PORTDESK_CHANGE_FOLDER_SORTING_MSG";
		case 2098:
			return "PORTDESK_CHANGE_FOLDER_SORTING_RESULT_MSG";
		case 2099:
			return "PORTDESK_CHECK_SESSION_MSG";
		case 2100:
			return "PORTDESK_CHECK_SESSION_RESULT_MSG";
		case 2101:
			return "PORTDESK_DOWNLOAD_SMALL_DOCUMENT_MSG";
		case 2102:
			return "PORTDESK_DOWNLOAD_SMALL_DOCUMENT_RESULT_MSG";
		case 2103:
			return "PORTDESK_GET_DOCUMENT_VERSIONS_MSG";
		case 2104:
			return "PORTDESK_GET_DOCUMENT_VERSIONS_RESULT_MSG";
		case 2105:
			return "PORTDESK_GET_USER_HISTORY_MSG";
		case 2106:
			return "PORTDESK_GET_USER_HISTORY_RESULT_MSG";
		case 2107:
			return "PORTDESK_SEARCH_MSG";
		case 2108:
			return "PORTDESK_SEARCH_RESULT_MSG";
		case 2109:
			return "PORTDESK_GET_ENCRYPTION_CERTIFICATES_MSG";
		case 2110:
			return "PORTDESK_GET_ENCRYPTION_CERTIFICATES_RESULT_MSG";
		case 2111:
			return "PORTDESK_SET_ENCRYPTION_CERTIFICATE_MSG";
		case 2112:
			return "PORTDESK_SET_ENCRYPTION_CERTIFICATE_RESULT_MSG";
		// IDs 2113 to 2999 are not listed. The PORTAPP block has a single pair, 3000 and 3001.
		case 3000:
			return "PORTAPP_REQUEST_AUTH_SESSION_MSG";
		case 3001:
			return "PORTAPP_REQUEST_AUTH_SESSION_RESULT_MSG";
		// The names from 5000 to 5007 repeat those from 2000 to 2007 without the PORTDESK_ prefix.
		// Like 2004, 5004 has no case and falls to default.
		case 5000:
			return "REQUEST_AUTH_SESSION_MSG";
		case 5001:
			return "REQUEST_AUTH_SESSION_RESULT_MSG";
		case 5002:
			return "REQUEST_GET_AUTH_SESSION_STATE_MSG";
		case 5003:
			return "REQUEST_GET_AUTH_SESSION_STATE_RESULT_MSG";
		case 5005:
			return "RELEASE_AUTH_SESSION_RESULT_MSG";
		case 5006:
			return "CANCEL_AUTH_SESSION_MSG";
		case 5007:
			return "CANCEL_AUTH_SESSION_RESULT_MSG";
		// The fallback does not include the ID, so every unlisted ID gives the same string.
		// getSessionStateName instead appends the value.
		default:
			return "Unknown Msg Type ID";
		}
	}

	/**
	 * Listed states form one range, 0 to 8. Any other value, negatives included, goes to default.
	 */
	public static String getSessionStateName(int sessionState) {
		switch (sessionState) {
		case 0:
			return "SESSION_STATE_NOSTATE";
		case 1:
			return "SESSION_STATE_PENDING";
		case 2:
			return "SESSION_STATE_EXPIRED";
		case 3:
			return "SESSION_STATE_AUTHENTICATED";
		case 4:
			return "SESSION_STATE_DENIED";
		case 5:
			return "SESSION_STATE_SUSPENDED";
		case 6:
			return "SESSION_STATE_CANCELED";
		case 7:
			return "SESSION_STATE_FETCHED";
		case 8:
			return "SESSION_STATE_INVALID";
		default:
			// The value is added to the text, so 9 returns "Unknown Auth Session State 9" and -1
			// returns "Unknown Auth Session State -1".
			return "Unknown Auth Session State " + sessionState;
		}
	}

	/**
	 * Each text begins with a short label before the colon. The labels follow
	 * getSessionStateName's cases, except that case 3 says "Accepted".
	 */
	public static String getSessionStateDescription(int sessionState) {
		switch (sessionState) {
		case 0:
			return "No State: Used when the session state is undefined.";
		case 1:
			return "Pending: The session is still pending for authentication.";
		case 2:
			return "Expired: The authentication timeout has been exceeded.";
		case 3:
			return "Accepted: The user was successfully authenticated and accepted the request.";
		case 4:
			return "Denied: The user has denied the request.";
		case 5:
			return "Suspended: The server suspended this session, because another authentication request was received while this session was still pending.";
		case 6:
			return "Canceled: The service has canceled this session.";
		case 7:
			return "Fetched: The device has already fetched the session, but the session hasn't been authenticated or denied yet.";
		case 8:
			return "Invalid: This session has become invalid.";
		// Unlisted states get the same text as case 0. For example, 9 is described as "No State",
		// while getSessionStateName(9) reports it as unknown.
		default:
			return "No State: Used when the session state is undefined.";
		}
	}
}
