/*
 * Sorts integer workflow action type ids (the WorkflActionTypeTI constants) into signature
 * families and maps each id to a display name, a type code, a class name, a group number and
 * configuration switches. It also serves as the BusinessLogic DAO for WorkflActionType rows. The
 * static arrays define the families, and each is* predicate either scans one array or compares the
 * id against fixed constants. Two static blocks fill the lookup maps once at class load and then
 * freeze them, so every accessor reads the same shared, unchangeable state. parseActionTypeId
 * accepts either a numeric id or a constant name, and loadTypes reads all rows through the
 * inherited loadAll.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowActionTypeDao extends BusinessLogic<WorkflActionType> {

	/**
	 * Lists the types that need no signature. isNoSignatureType scans this array, so order does
	 * not matter and any id added here changes that predicate at once.
	 */
	public final static int noSignatureTypes[] = {WorkflActionTypeTI.VIEW_AND_CHECK, WorkflActionTypeTI.TIMESTAMP, WorkflActionTypeTI.FILL_FORM, WorkflActionTypeTI.ACKNOWLEDGEMENT};
	/**
	 * Holds every id that isSignatureType accepts: the eight entries of signingTypes plus
	 * INITIALS, the raw id 27 and GENERAL_SIGNATURE.
	 */
	public final static int signatureTypes[] = {WorkflActionTypeTI.SIMPLE_SIGNATURE, WorkflActionTypeTI.ADVANCED_SIGNATURE, WorkflActionTypeTI.QUALIFIED_SIGNATURE,WorkflActionTypeTI.QUALIFIED_SEAL,
										WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE,WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL,
										WorkflActionTypeTI.INITIALS, 27, WorkflActionTypeTI.GENERAL_SIGNATURE};
	/**
	 * Holds the eight local and remote signature and seal types, and getSigningTypeCodes builds
	 * its map from exactly these ids.
	 */
	public final static int signingTypes[] = {WorkflActionTypeTI.SIMPLE_SIGNATURE, WorkflActionTypeTI.ADVANCED_SIGNATURE, WorkflActionTypeTI.QUALIFIED_SIGNATURE,WorkflActionTypeTI.QUALIFIED_SEAL,
										WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE,WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL};
	public final static int nonSimpleTypes[] = {WorkflActionTypeTI.ADVANCED_SIGNATURE, WorkflActionTypeTI.QUALIFIED_SIGNATURE,WorkflActionTypeTI.QUALIFIED_SEAL,
										WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL,
										WorkflActionTypeTI.GENERAL_SIGNATURE};
	/**
	 * Feeds isSimpleFlowType. It mixes the steps that need no signature with the two simple
	 * signature variants and INITIALS, and leaves out every advanced and qualified type.
	 */
	public final static int simpleFlowTypes[] = {WorkflActionTypeTI.VIEW_AND_CHECK, WorkflActionTypeTI.TIMESTAMP,
	                                       	WorkflActionTypeTI.SIMPLE_SIGNATURE, WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE,
	                                       	WorkflActionTypeTI.FILL_FORM, WorkflActionTypeTI.INITIALS,WorkflActionTypeTI.ACKNOWLEDGEMENT};
	/**
	 * advancedSignTypes and qualifiedSignTypes each pair the local and remote form of one level,
	 * for isAdvancedSignature and isQualifiedSignature; neither seal appears in either array.
	 */
	public final static int advancedSignTypes[] = {WorkflActionTypeTI.ADVANCED_SIGNATURE, WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE};
	public final static int qualifiedSignTypes[] = {WorkflActionTypeTI.QUALIFIED_SIGNATURE, WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE};
	/**
	 * Feeds isRemoteType and lists all four remote variants, the remote seal included.
	 */
	public final static int remoteTypes[] = {WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE,WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE, WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL};
	/**
	 * Feeds isLocalSignature, which also drives isNotLocalSignature and the null-configuration
	 * branch of isEnabledForConf. SIMPLE_SIGNATURE is not listed here, so it counts as not local.
	 */
	public final static int localTypes[] = {WorkflActionTypeTI.ADVANCED_SIGNATURE, WorkflActionTypeTI.QUALIFIED_SIGNATURE, WorkflActionTypeTI.QUALIFIED_SEAL};
	/**
	 * Holds twelve ids. VIEW_AND_CHECK, ACKNOWLEDGEMENT, UPLOAD_DOCUMENT, CHECK_DOCUMENT,
	 * SECSIGNER and BULK_SIGNATURE are not among them.
	 */
	public final static int allTypes[] = {WorkflActionTypeTI.TIMESTAMP, WorkflActionTypeTI.FILL_FORM,
										WorkflActionTypeTI.SIMPLE_SIGNATURE, WorkflActionTypeTI.ADVANCED_SIGNATURE, WorkflActionTypeTI.QUALIFIED_SIGNATURE,WorkflActionTypeTI.QUALIFIED_SEAL,
										WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE,WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE,WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL,
										WorkflActionTypeTI.GENERAL_SIGNATURE, WorkflActionTypeTI.INITIALS};

	/**
	 * Maps a type id to its code string and is keyed by Long. A get with an int or Integer
	 * argument boxes to Integer and finds nothing, so callers must cast to long first, as
	 * getSigningTypeCodes does.
	 */
	private static final Map<Long, String> typeCodes;

	/**
	 * Maps a type id to a fully qualified signature class name and is keyed by Integer, so
	 * getClassName can pass its int directly. It covers more types than the switch in
	 * getSignatureClassName, among them VIEW_AND_CHECK, GENERAL_SIGNATURE, TIMESTAMP, SECSIGNER,
	 * INITIALS and BULK_SIGNATURE.
	 */
	private static final Map<Integer, String> signatureClassNames;

	static {
		// Built in a private HashMap and only then wrapped as unmodifiable, so any put on
		// typeCodes after class initialisation throws UnsupportedOperationException. Each constant
		// is widened to long so that the keys match the map's Long type.
		Map<Long, String> tmp = new HashMap<>();
		tmp.put((long) WorkflActionTypeTI.VIEW_AND_CHECK, "89000000");
		tmp.put((long) WorkflActionTypeTI.SIMPLE_SIGNATURE, "89000001");
		tmp.put((long) WorkflActionTypeTI.ADVANCED_SIGNATURE, "89000002");
		tmp.put((long) WorkflActionTypeTI.QUALIFIED_SIGNATURE, "89000003");
		tmp.put((long) WorkflActionTypeTI.QUALIFIED_SEAL, "89000004");
		tmp.put((long) WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE, "89000015");
		tmp.put((long) WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE, "89000005");
		tmp.put((long) WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE, "89000006");
		tmp.put((long) WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL, "89000014");
		tmp.put((long) WorkflActionTypeTI.TIMESTAMP, "89000016");
		tmp.put((long) WorkflActionTypeTI.FILL_FORM, "89000017");
		tmp.put((long) WorkflActionTypeTI.ACKNOWLEDGEMENT, "");
		tmp.put((long) WorkflActionTypeTI.UPLOAD_DOCUMENT, "89000019");
		tmp.put((long) WorkflActionTypeTI.GENERAL_SIGNATURE, "89000018");
		tmp.put((long) WorkflActionTypeTI.INITIALS, "89000021");
		tmp.put((long) WorkflActionTypeTI.BULK_SIGNATURE, "89000024");
		typeCodes = Collections.unmodifiableMap(tmp);
	}

	static {
		Map<Integer, String> tmp = new HashMap<>();
		tmp.put(WorkflActionTypeTI.VIEW_AND_CHECK, "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
		tmp.put(WorkflActionTypeTI.SIMPLE_SIGNATURE, "welroren.secsignid.rest." +
		                                             "signatureportal.v1.LocalSignature.Simple.Signature");
		tmp.put(WorkflActionTypeTI.ADVANCED_SIGNATURE, "welroren.secsignid.rest.signatureportal.v1.LocalSignature" +
		                                               ".Advanced.Signature");
		tmp.put(WorkflActionTypeTI.QUALIFIED_SIGNATURE, "welroren.secsignid.rest.signatureportal.v1.LocalSignature" +
		                                                ".Qualified.Signature");
		tmp.put(WorkflActionTypeTI.QUALIFIED_SEAL, "welroren.secsignid.rest.signatureportal.v1.LocalSignature" +
		                                           ".DigitalSeal.Signature");
		tmp.put(WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE, "welroren.secsignid.rest." +
		                                                    "signatureportal.v1.RemoteSignature.Simple.Signature");
		tmp.put(WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE, "welroren.secsignid.rest" +
		                                                      ".signatureportal.v1.RemoteSignature.Advanced" +
		                                                      ".Signature");
		tmp.put(WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE, "welroren.secsignid.rest" +
		                                                       ".signatureportal.v1.RemoteSignature.Qualified" +
		                                                       ".Signature");
		tmp.put(WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature" +
		                                                  ".DigitalSeal.Signature");
		tmp.put(WorkflActionTypeTI.GENERAL_SIGNATURE,"welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature");
		tmp.put(WorkflActionTypeTI.TIMESTAMP, "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
		tmp.put(WorkflActionTypeTI.SECSIGNER, "welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature");
		// INITIALS resolves to the same class name as SIMPLE_SIGNATURE.
		tmp.put(WorkflActionTypeTI.INITIALS, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
		tmp.put(WorkflActionTypeTI.BULK_SIGNATURE, "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature");
		signatureClassNames = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Builds a new mutable map on every call, so callers may change it without touching typeCodes.
	 * For each id in signingTypes it takes the stored code, or the id's decimal text when no code
	 * is stored.
	 */
	public static Map<Long, String> getSigningTypeCodes() {
		Map<Long, String> map = new HashMap<>();
		for (int signingType : signingTypes) {
			map.put((long) signingType,
			        getTypeCodes().getOrDefault((long) signingType, String.valueOf(signingType)));
		}
		return map;
	}

	/**
	 * Returns the shared unmodifiable map itself rather than a copy, so any write attempt throws.
	 */
	public static Map<Long, String> getTypeCodes() {
		return typeCodes;
	}

	/**
	 * Returns null for any type without an entry, for example FILL_FORM, ACKNOWLEDGEMENT or
	 * CHECK_DOCUMENT.
	 */
	public static String getClassName(int type) {
		return signatureClassNames.get(type);
	}

	/**
	 * A linear scan: the result is true if any entry equals the id, and an unknown id simply gives
	 * false. The other array-based predicates below work the same way.
	 */
	public static boolean isNoSignatureType(int type) {
		for (int t : noSignatureTypes) if (t == type) return true;
		return false;
	}

	public static boolean isSignatureType(int type) {
		for (int t : signatureTypes) if (t == type) return true;
		return false;
	}

	public static boolean isSimpleFlowType(int type) {
		for (int t : simpleFlowTypes) if (t == type) return true;
		return false;
	}

	public static boolean isRemoteType(int type) {
		for (int t : remoteTypes) if (t == type) return true;
		return false;
	}
	
	/**
	 * True for every id except the three local signatures and the two seals. Remote signatures,
	 * GENERAL_SIGNATURE, INITIALS and unknown ids therefore all give true.
	 */
	public static boolean isNotSignatureOrSeal(int type) {
		return type != WorkflActionTypeTI.QUALIFIED_SEAL
			&& type != WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL
			&& type != WorkflActionTypeTI.SIMPLE_SIGNATURE
			&& type != WorkflActionTypeTI.ADVANCED_SIGNATURE
			&& type != WorkflActionTypeTI.QUALIFIED_SIGNATURE;
	}
	
	/**
	 * Both the local and the remote seal count here; getGroup puts the same pair into group 4.
	 */
	public static boolean isSeal(int type) {
		return type == WorkflActionTypeTI.QUALIFIED_SEAL
			|| type == WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL;
	}

	public static boolean isLocalSignature(int type) {
		for (int t : localTypes) if (t == type) return true;
		return false;
	}

	/**
	 * Each of these three methods matches one single constant. isAdvancedSignature and
	 * isQualifiedSignature below accept the local and remote forms together.
	 */
	public static boolean isQualifiedRemote(int type) {
		return type == WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE;
	}

	public static boolean isQualifiedLocal(int type) {
		return type == WorkflActionTypeTI.QUALIFIED_SIGNATURE;
	}

	public static boolean isAdvancedLocal(int type) {
		return type == WorkflActionTypeTI.ADVANCED_SIGNATURE;
	}

	public static boolean isAdvancedSignature(int type) {
		for (int t : advancedSignTypes) if (t == type) return true;
		return false;
	}

	public static boolean isQualifiedSignature(int type) {
		for (int t : qualifiedSignTypes) if (t == type) return true;
		return false;
	}

	/**
	 * True for unknown ids and for SIMPLE_SIGNATURE as well, since only the three entries of
	 * localTypes make it false.
	 */
	public static boolean isNotLocalSignature(int type) {
		return !isLocalSignature(type);
	}

	/**
	 * With no configuration the answer falls back to isNotLocalSignature, so VIEW_AND_CHECK or
	 * TIMESTAMP gives true and ADVANCED_SIGNATURE gives false. With a configuration,
	 * VIEW_AND_CHECK and FILL_FORM are always allowed and six types read their own flag. Every
	 * other id gives false, including TIMESTAMP and the local advanced, qualified and seal types.
	 */
	public static boolean isEnabledForConf(int type, WorkflowConf conf) throws StatusException {
		if (conf == null) return isNotLocalSignature(type);

		switch (type) {
			case WorkflActionTypeTI.VIEW_AND_CHECK:
				return true;
			case WorkflActionTypeTI.FILL_FORM:
				return true;
			case WorkflActionTypeTI.SIMPLE_SIGNATURE:
				return conf.isSimpleSignatureEnabled();
			case WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE:
				return conf.isAdvancedRemoteSignatureEnabled();
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE:
				return conf.isQualifiedRemoteSignatureEnabled();
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL:
				return conf.isQualifiedRemoteSealEnabled();
			case WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE:
				return conf.isSimpleRemoteSignatureEnabled();
			case WorkflActionTypeTI.INITIALS:
				return conf.isInitialsEnabled();
			default:
				return false;
		}
	}
	/**
	 * A missing configuration means no postal finish for any type. Otherwise each supported type
	 * reads one boolean setting by its key, and types without a key, such as ADVANCED_SIGNATURE or
	 * GENERAL_SIGNATURE, give false.
	 */
	public static boolean isPostalEnabled(int type, WorkflowConf conf) throws StatusException {
		if (conf == null) return false;

		switch (type) {
			case WorkflActionTypeTI.VIEW_AND_CHECK:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_viewcheck");
			case WorkflActionTypeTI.FILL_FORM:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_fillform");
			case WorkflActionTypeTI.UPLOAD_DOCUMENT:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_uploaddocuments");
			case WorkflActionTypeTI.CHECK_DOCUMENT:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_checkdocuments");
			case WorkflActionTypeTI.SIMPLE_SIGNATURE:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_simplesig");
			case WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_remote_advsig");
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_remote_qualsig");
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_remote_seal");
			case WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_remote_simplesig");
			case WorkflActionTypeTI.INITIALS:
				return conf.getBooleanSetting("allowed_postalfinish_extuser_initals");

			default:
				return false;
		}
	}
	 
	/**
	 * Never returns null: an id outside the switch, say 99, yields "UNKNOWN ACTION TYPE (99)".
	 */
	public static String getTypeName(int actionTypeId) {
		switch (actionTypeId) {
			case WorkflActionTypeTI.VIEW_AND_CHECK:
				return "VIEW_AND_CHECK";
			case WorkflActionTypeTI.SIMPLE_SIGNATURE:
				return "SIMPLE_SIGNATURE";
			case WorkflActionTypeTI.ADVANCED_SIGNATURE:
				return "ADVANCED_SIGNATURE";
			case WorkflActionTypeTI.QUALIFIED_SIGNATURE:
				return "QUALIFIED_SIGNATURE";
			case WorkflActionTypeTI.QUALIFIED_SEAL:
				return "QUALIFIED_SEAL";
			case WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE:
				return "ADVANCED_REMOTE_SIGNATURE";
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE:
				return "QUALIFIED_REMOTE_SIGNATURE";
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL:
				return "QUALIFIED_REMOTE_SEAL";
			case WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE:
				return "SIMPLE_REMOTE_SIGNATURE";
			case WorkflActionTypeTI.GENERAL_SIGNATURE:
				return "GENERAL_SIGNATURE";
			case WorkflActionTypeTI.TIMESTAMP:
				return "TIMESTAMP";
			case WorkflActionTypeTI.FILL_FORM:
				return "FILL_FORM";
			case WorkflActionTypeTI.UPLOAD_DOCUMENT:
				return "UPLOAD_DOCUMENT";
			case WorkflActionTypeTI.CHECK_DOCUMENT:
				return "CHECK_DOCUMENT";
			case WorkflActionTypeTI.ACKNOWLEDGEMENT:
				return "ACKNOWLEDGEMENT";
			case WorkflActionTypeTI.SECSIGNER:
				return "SECSIGNER";
			case WorkflActionTypeTI.INITIALS:
				return "INITIALS";
			case WorkflActionTypeTI.BULK_SIGNATURE:
				return "BULK_SIGNATURE";
			default:
				return "UNKNOWN ACTION TYPE (" + actionTypeId + ")";
		}
	}

	/**
	 * Tries the text as a decimal number first, so "5" returns 5 without any check that such a
	 * type exists. Anything Long.valueOf rejects, including text with surrounding spaces, is
	 * looked up as a constant name through WorkflActionType.Type.fromName. A null result from
	 * fromName, or an IllegalArgumentException thrown by it, ends in one StatusException that
	 * names the input.
	 */
	public static Long parseActionTypeId(String actionType) throws StatusException {
		try {
			return Long.valueOf(actionType);
		} catch (NumberFormatException nfe) {
			// not numeric, try the action type constant name
			try {
				WorkflActionType.Type actionTypeConstant = WorkflActionType.Type.fromName(actionType);
				if (actionTypeConstant == null) {
					// Thrown as IllegalArgumentException so that the catch below turns both the
					// null result and a throwing fromName into the same StatusException.
					throw new IllegalArgumentException(nfe);
				} else {
					return actionTypeConstant.getId();
				}
			} catch (IllegalArgumentException iae) {
				throw new StatusException("Neither a valid action type id nor action type string constant: " + actionType, iae);
			}
		}
	}

	/**
	 * The local and remote forms of one level share a number: simple is 1, advanced 2, qualified
	 * 3, seal 4 and GENERAL_SIGNATURE 5. INITIALS and every unlisted id give 6, and the raw id 27
	 * gives 8. For example, ADVANCED_REMOTE_SIGNATURE and ADVANCED_SIGNATURE both yield 2.
	 */
	public static int getGroup(int actionType) {
		switch (actionType) {

			case WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE:
			case WorkflActionTypeTI.SIMPLE_SIGNATURE:
				return 1;

			case WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE:
			case WorkflActionTypeTI.ADVANCED_SIGNATURE:
				return 2;

			case WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE:
			case WorkflActionTypeTI.QUALIFIED_SIGNATURE:
				return 3;

			case WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL:
			case WorkflActionTypeTI.QUALIFIED_SEAL:
				return 4;

			case WorkflActionTypeTI.GENERAL_SIGNATURE:
				return 5;

			case WorkflActionTypeTI.INITIALS:
				return 6;

			case 27:
				return 8;

			default:
				return 6;
		}
	}

	/**
	 * A switch limited to the eight signing types, returning for them the same strings as
	 * signatureClassNames. Everything else gives null, including GENERAL_SIGNATURE and INITIALS,
	 * which getClassName does resolve.
	 */
	public static String getSignatureClassName(int actionType) {
		switch (actionType) {

			case WorkflActionTypeTI.SIMPLE_SIGNATURE:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature";
			case WorkflActionTypeTI.ADVANCED_SIGNATURE:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature";
			case WorkflActionTypeTI.QUALIFIED_SIGNATURE:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature";
			case WorkflActionTypeTI.QUALIFIED_SEAL:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature";
			case WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature";
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature";
			case WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature";
			case WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature";

		}
		return null;
	}
	
	/**
	 * Reads every WorkflActionType row through the inherited loadAll, using the connection the
	 * caller passes in.
	 */
	@NotNull
	public List<WorkflActionType> loadTypes(Connection connExt) throws SQLException {
		return loadAll(connExt);
	}
	
	/**
	 * Returns every id in the same family as the argument, local form first; for example,
	 * QUALIFIED_REMOTE_SEAL gives {QUALIFIED_SEAL, QUALIFIED_REMOTE_SEAL}. Any other id,
	 * GENERAL_SIGNATURE included, gives a one-element array holding the id itself, and each call
	 * builds a new array.
	 */
	public static int[] getGroupIds(int actionType) {
		switch (actionType) {

			case WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE:
			case WorkflActionTypeTI.SIMPLE_SIGNATURE:
				return new int[] {WorkflActionTypeTI.SIMPLE_SIGNATURE, WorkflActionTypeTI.SIMPLE_REMOTE_SIGNATURE};

			case WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE:
			case WorkflActionTypeTI.ADVANCED_SIGNATURE:
				return new int[] {WorkflActionTypeTI.ADVANCED_SIGNATURE, WorkflActionTypeTI.ADVANCED_REMOTE_SIGNATURE};

			case WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE:
			case WorkflActionTypeTI.QUALIFIED_SIGNATURE:
				return new int[] {WorkflActionTypeTI.QUALIFIED_SIGNATURE,
				WorkflActionTypeTI.QUALIFIED_REMOTE_SIGNATURE};

			case WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL:
			case WorkflActionTypeTI.QUALIFIED_SEAL:
				return new int[] {WorkflActionTypeTI.QUALIFIED_SEAL, WorkflActionTypeTI.QUALIFIED_REMOTE_SEAL};

			default:
				return new int[] {actionType};
		}
	}
	
	public WorkflowActionTypeDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	/**
	 * Returns a new, empty WorkflActionType on every call.
	 */
	@Override
	protected WorkflActionType newBo() {
		return new WorkflActionType();
	}
}
