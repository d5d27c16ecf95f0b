/*
 * Turns a two-byte card status word into an exception whose text comes from MessageCatalog. The
 * int constructor looks up a catalog entry by exact code. Failing that, it tries the 63Cx and 6Cxx
 * families, and otherwise uses a generic entry followed by the hex code. The catalog text is kept
 * as the description and, prefixed with the caller's message, as the message. getMessage then puts
 * the hex status word in front.
 */
package seltato;

/** Wraps error status words (SW1 & SW2) received from the card. 
 */

public class CardStatusException extends Exception {
	
	/**
	 * SW1 in the high byte and SW2 in the low byte, e.g. 0x6a82.
	 */
	private int statusWord;
	/**
	 * Holds the caller's text, a catalog label, then the description; getMessage adds the hex code
	 * in front.
	 */
	private String message;
	/**
	 * Catalog text for the status word alone, without the caller's text.
	 */
	private String description;


	public CardStatusException(int sw1, int sw2, String message) {
		
		// Callers pass sign-extended bytes, so the masks matter: (byte) 0x90 arrives as -112, and
		// -112 & 0xff = 0x90, giving (0x90 << 8) | 0x00 = 0x9000. Unmasked, the sign bits would
		// fill the upper bits.
		this(((sw1 & 0xff) << 8) | (sw2 & 0xff), message);
	}

	
	/**
	 * code is taken as a 16-bit SW1SW2 value; the message field is filled by the switch and then
	 * replaced at the end.
	 */
	public CardStatusException(int code, String callerMessage) {
		
		statusWord = code;
		message = null;

		switch(code) {
		case 0x6282: {message = MessageCatalog.getString(94000001); break;}
		case 0x6283: {message = MessageCatalog.getString(94000002); break;}
		case 0x6284: {message = MessageCatalog.getString(94000003); break;}
		case 0x6300: {message = MessageCatalog.getString(94000004); break;}
		case 0x6400: {message = MessageCatalog.getString(94000005); break;}
		case 0x6401: {message = MessageCatalog.getString(94000006); break;}
		case 0x6402: {message = MessageCatalog.getString(94000007); break;}
		case 0x64a1: {message = MessageCatalog.getString(94000008); break;}
		case 0x64a2: {message = MessageCatalog.getString(94000009); break;}
		case 0x64a3: {message = MessageCatalog.getString(94000010); break;}
		case 0x64a8: {message = MessageCatalog.getString(94000011); break;}
		case 0x6581: {message = MessageCatalog.getString(94000012); break;}
		case 0x6700: {message = MessageCatalog.getString(94000013); break;}
		case 0x6882: {message = MessageCatalog.getString(94000014); break;}
		case 0x6981: {message = MessageCatalog.getString(94000015); break;}
		case 0x6982: {message = MessageCatalog.getString(94000016); break;}
		case 0x6983: {message = MessageCatalog.getString(94000017); break;}
		case 0x6984: {message = MessageCatalog.getString(94000018); break;}
		case 0x6985: {message = MessageCatalog.getString(94000019); break;}
		case 0x6986: {message = MessageCatalog.getString(94000020); break;}
		case 0x6987: {message = MessageCatalog.getString(94000021); break;}
		case 0x6988: {message = MessageCatalog.getString(94000022); break;}
		case 0x6a00: {message = MessageCatalog.getString(94000023); break;}
		case 0x6a80: {message = MessageCatalog.getString(94000024); break;}
		case 0x6a81: {message = MessageCatalog.getString(94000025); break;}
		case 0x6a82: {message = MessageCatalog.getString(94000026); break;}
		case 0x6a83: {message = MessageCatalog.getString(94000027); break;}
		case 0x6a84: {message = MessageCatalog.getString(94000028); break;}
		case 0x6a88: {message = MessageCatalog.getString(94000029); break;}
		case 0x6b00: {message = MessageCatalog.getString(94000030); break;}
		case 0x6d00: {message = MessageCatalog.getString(94000031); break;}
		case 0x6e00: {message = MessageCatalog.getString(94000032); break;}
		case 0x6f00: {message = MessageCatalog.getString(94000033); break;}
		case 0x6f01: {message = MessageCatalog.getString(94000034); break;}
		case 0x6f02: {message = MessageCatalog.getString(94000035); break;}
		case 0x6f03: {message = MessageCatalog.getString(94000036); break;}
		case 0x6f05: {message = MessageCatalog.getString(94000037); break;}
		case 0x6f07: {message = MessageCatalog.getString(94000038); break;}
		case 0x6f08: {message = MessageCatalog.getString(94000039); break;}
		case 0x6f0a: {message = MessageCatalog.getString(94000040); break;}
		case 0x6f0b: {message = MessageCatalog.getString(94000041); break;}
		case 0x6f81: {message = MessageCatalog.getString(94000042); break;}
		case 0x9000: {message = MessageCatalog.getString(94000000); break;}

		default: {
			// Clearing the low nibble matches 0x63c0 to 0x63cf; e.g. 0x63c2 appends " = 2".
			if (0x63c0 == (code & 0xfff0)) {
				message = MessageCatalog.getString(94000043) + " = " + (code & 0x000f);
			}
			else if (0x6c00 == (code & 0xff00)) {
				message = MessageCatalog.getString(94000044) + " = " + (code & 0x00ff);
			}
			else {
				// toHexString gives lowercase hex with no leading zeros.
				message = MessageCatalog.getString(94000045) + ": " + Integer.toHexString(code);
			}
		}
		}
		
		// At this point the field holds only the catalog text from the switch.
		description = message; // Good readable description of the error code.
		// A null callerMessage shows up as the text "null" here.
		this.message = callerMessage + " " + MessageCatalog.getString(94000046) + ": " + message;  // Prefix with the caller's message.
	}
	
	
	public int getStatusWord() {
		
		return statusWord;
	}

	
	@Override
    public String getMessage() {
        // E.g. 0x6a82 yields "6a82 " followed by the combined message.
        return Integer.toHexString(statusWord) + " " + message;
    }

	
	public String getDescription() {
	    return description;
	}
}
