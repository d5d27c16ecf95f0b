/*
 * Adds a required integer result code and three optional tagged fields (server message, its type
 * and an email address) to the session message layer, and maps known result codes to names.
 * Parsing and encoding chain through the superclasses: parseParams, encodeParams and
 * encodeOptional call super first, so the result code always sits right after the superclass's
 * positional parameters. Tags this class does not handle are passed up. Subclasses extend the same
 * chain to append their own fields after the result code.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class AsnMessageBase extends AsnSessionMessage {

	private int resultCode;
	private String serverMessage;
	/**
	 * Defaults to 0 and is encoded only together with serverMessage, so a type set without a
	 * message is dropped on encode and reads back as 0.
	 */
	private int serverMessageType = 0;
	private String emailAddress;
	
	public AsnMessageBase(int resultCode) {
		// Message code 0 and version 1; subclasses such as AcknowledgeResponse replace the message
		// code afterwards with setMessageCode.
		this(0, 1, resultCode);
	}
	
	public AsnMessageBase(int messageCode, int versionNumber) {
		this(messageCode, versionNumber, 0);
	}
	
	public AsnMessageBase(int messageCode, int versionNumber, int resultCode) {
		super(messageCode, versionNumber);
		this.resultCode = resultCode;
	}

	@Override
	public int parseParams(Asn1Sequence params) throws ParseException {
		// super reads the superclass parameters and returns the index of the next unread element;
		// the result code must be the element at that index.
		int idx = super.parseParams(params);
		AsnObject asnObject = params.getElement(idx++);
		if (asnObject instanceof AsnInteger) {
			// intValue keeps only the low 32 bits of the integer.
			this.resultCode = ((AsnInteger) asnObject).getBigInteger().intValue();
		} else {
			throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
		}
		return idx;
	}
	
	@Override
	public void parseTagged(Asn1TaggedObject object) throws ParseException {
		AsnObject asnObject;
		switch (object.getTagNumber()) {
		case 0x64:
			// A null from getObject is only logged and leaves the field unchanged; a non-null
			// object of another class fails the cast with ClassCastException.
			asnObject = object.getObject(12);
			if (asnObject != null) {
				this.serverMessage = ((AsnUtf8String)asnObject).toString();
			} else {
				Logger.logError("Could not parse parameter tagged as 'serverMessage'.");
			}
			break;
			
		case 0x65:
			asnObject = object.getObject(10);
			if (asnObject != null) {
				this.serverMessageType = ((AsnEnumerated)asnObject).getBigInteger().intValue();
			} else {
				Logger.logError("Could not parse parameter tagged as 'serverMessageType'.");
			}
			break;
			
		case 0x78:
			asnObject = object.getObject(12);
			if (asnObject != null) {
				this.emailAddress = ((AsnUtf8String)asnObject).toString();
			} else {
				Logger.logError("Could not parse parameter tagged as 'emailAddress'.");
			}
			break;
			
		// Unknown tags go to the superclass, so a subclass that overrides this method must pass
		// its unknown tags here in turn.
		default:
			super.parseTagged(object);
			break;
		}
	}
	
	@Override
	public void encodeParams(Asn1Sequence params) throws ParseException {
		super.encodeParams(params);
		// Appended after super's elements, in the same order that parseParams reads them.
		params.addElement(new AsnInteger(BigInteger.valueOf(this.resultCode)));
	}
	
	@Override
	public void encodeOptional(Asn1Sequence params) {
		super.encodeOptional(params);
		if (this.serverMessage != null) {
			params.addElement(new Asn1TaggedObject(new AsnUtf8String(this.serverMessage), 0x64, true));
			params.addElement(new Asn1TaggedObject(new AsnEnumerated(BigInteger.valueOf(this.serverMessageType)), 0x65, true));
		}
		if (this.emailAddress != null) {
			params.addElement(new Asn1TaggedObject(new AsnUtf8String(this.emailAddress), 0x78, true));
		}
	}
	
	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}
	
	public void setServerMessageType(int serverMessageType) {
		this.serverMessageType = serverMessageType;
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	/**
	 * Returns the string description of a result code.
	 *
	 * @param resultCode The result code.
	 * @return The description as String.
	 */
	public static String describeResultCode(int resultCode) {
		// Case labels mix hex and decimal: 0x14 to 0x19 are 20 to 25, and 0x1e to 0x27 are 30 to
		// 39, so 40 continues that run.
		switch (resultCode) {
		case -1:
			return "OTHER_ERROR";

		case 0:
			return "OK";

		case 1:
			return "UNSUPPORTED_MESSAGE_TYPE";

		case 2:
			return "UNEXPECTED_MESSAGE";

		case 3:
			return "SECSIGN_APP_VERSION_TOO_OLD";

		case 4:
			return "ANONYMOUS_IDENTITY";

		case 5:
			return "CR_AUTHENTICATION_FAILED";

		case 6:
			return "DEVICE_ID_INVALID";

		case 7:
			return "KEY_ID_INVALID";

		case 8:
			return "CONTINUOUS_FAILURES_EXCEEDED";

		case 9:
			return "OVERALL_FAILURES_EXCEEDED";

		case 10:
			return "KEYCHANGE_FAILURES_EXCEEDED";

		case 0x14:
			return "DUPLICATE_USER_ID";

		case 0x15:
			return "USER_ID_NOT_FOUND";

		case 0x16:
			return "NO_SESSION_PENDING";

		case 0x17:
			return "ID_LOCKED";

		case 0x18:
			return "ID_IRRECOVERABLY_LOCKED";

		case 0x19:
			return "READY";

		case 0x1e:
			return "SESSION_ID_NOT_FOUND";

		case 0x1f:
			return "SESSION_EXPIRED";

		case 0x20:
			return "SESSION_SUSPENDED";

		case 0x21:
			return "SESSION_CANCELLED";

		case 0x22:
			return "SESSION_NOT_VALID_FOR_USER";

		case 0x24:
			return "SESSION_INVALID";

		case 0x25:
			return "SESSION_DENIED";

		case 0x26:
			return "FROZEN_ID_UNLOCKED";

		case 0x27:
			return "USER_ID_FROZEN";

		case 40:
			return "INVALID_SECSIGNID_USERNAME";

		case 100:
			return "SERVER_IN_MAINTENANCE_MODE";

		case 101:
			return "REQUEST_DENIED";

		case 102:
			return "IAP_RECEIPT_VALIDATION_FAILED";

		case 103:
			return "RESTORATION_CODE_WRONG";

		case 104:
			return "EMAIL_ADDRESS_MISSING";

		case 105:
			return "RESTORATION_CODE_TOO_OLD";

		case 106:
			return "NO_RESTORATION_CODE_SET";

		case 107:
			return "CANNOT_DELETE_CURRENT_DEVICE";

		case 108:
			return "CANNOT_SEND_EMAIL";

		case 200:
			return "SIGNING_IS_DISABLED";

		case 300:
			return "LDAP_PASSWORD_WRONG";

		case 301:
			return "LDAP_PASSWORD_MISSING";

		case 302:
			return "LDAP_PASSWORD_GIVEN";

		case 303:
			return "PASSWORD_POLICY_NOT_FOUND";

		case 304:
			return "LDAP_USER_NOT_IN_GROUP";
		}

		// Codes with no case, such as 11, 35 or 400, return an empty string, not null.
		return "";
	}

}
