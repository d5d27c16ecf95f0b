package seltato;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * An enumeration for the different workflow signer types. in workflow portfolios and in templates. 
 */
public class SignerType {

	// local user
	public static final int USER = 1;
	// local group
	public static final int GROUP = 2;
	// external signer
	public static final int EXTERN = 3;
	/**
	 * Values 1 to 9 are local types. They are stored in the database and must not be renumbered.
	 */
	public static final int REMOTE_PLACEHOLDER = 4;
	public static final int DELEGATE_SIGNER = 5;
	public static final int SUBSTITUTE = 6;
	// permalink placeholder
	public static final int REMOTE_NUMBER = 7;
	// bulksignature external signer
	public static final int BS_EXTERN = 8;
	// group corresponding to a directory contact group
	public static final int CONTACTDIR_GROUP = 9;

	/**
	 * The remote types use 1000 and 1001. WorkflowMessages.getActionMessage maps the same two
	 * codes.
	 */
	public static final int REMOTE_GROUP = 1000;
	public static final int REMOTE_USER = 1001;

	// ================================ name + type ===========================

	/**
	 * Parses the signer type from the specified signer type name.
	 *
	 * @param signerTypeName the workflow signer type defined in the database.
	 * @return the parsed signer type.
	 */
	public static int parseSignerType(String signerTypeName) {
		// Matching ignores case. Null, empty and unknown names all give USER, so a bad name is
		// never reported.
		if(signerTypeName != null) {
			switch(signerTypeName.toLowerCase()) {
				case "user":
					return USER;
				case "group":
					return GROUP;
				case "placeholder":
					return REMOTE_PLACEHOLDER;
				case "bulksignature":
					return BS_EXTERN;
				case "delegate":
					return DELEGATE_SIGNER;
				case "substitute":
					return SUBSTITUTE;
				case "external":
					return EXTERN;
				case "remoteuser":
					return REMOTE_USER;
				case "remotegroup":
					return REMOTE_GROUP;
				case "permalinkplaceholder":
					return REMOTE_NUMBER;
				case "contactdirgroup":
					return CONTACTDIR_GROUP;
			}
		}

		return USER;
	}

	/**
	 * Get the corresponding signer type name for an signer type id.
	 * 
	 * @param signerType the type
	 * 
	 * @return the name
	 */
	public static String getTypeName(int signerType) {
		// This is the inverse of parseSignerType for every listed type, so a name converted to a
		// type and back keeps its text. Unknown codes become "user", which parses back to 1, not
		// to the original code.
		switch (signerType) {
			case USER:
				return "user";
			case GROUP:
				return "group";
			case EXTERN:
				return "external";
			case REMOTE_PLACEHOLDER:
				return "placeholder";
			case DELEGATE_SIGNER:
				return "delegate";
			case SUBSTITUTE:
				return "substitute";
			case REMOTE_NUMBER:
				return "permalinkplaceholder";
			case BS_EXTERN:
				return "bulksignature";
			case REMOTE_GROUP:
				return "remotegroup";
			case REMOTE_USER:
				return "remoteuser";
			case CONTACTDIR_GROUP:
				return "contactdirgroup";
			default:
				Logger.logVerbose("Unknown signature portal signer type. Use USER as default.");
				return "user";
		}
	}

	/**
	 * Get the corresponding msg key for an signer type.
	 * 
	 * @param signerType the type
	 * 
	 * @return the msg key
	 */
	public static String getTypeKey(int signerType) {
		// For codes 1 to 5, 9, 1000 and 1001 these keys equal those used by
		// WorkflowMessages.getActionMessage. Keep both in step.
		switch (signerType) {
		case USER:
			return "88000000";
		case GROUP:
			return "88000002";
		case EXTERN:
			return "88000001";
		case REMOTE_PLACEHOLDER:
			return "88000003";
		case DELEGATE_SIGNER:
			return "88000009";
		case SUBSTITUTE:
			return "88000029";
		case REMOTE_NUMBER:
			return "88000010";
		case BS_EXTERN:
			return "88000011";
		case REMOTE_GROUP:
			return "88000007";
		case REMOTE_USER:
			return "88000008";
		case CONTACTDIR_GROUP:
			return "88000030";
		default:
			Logger.logVerbose("Unknown signature portal signer type. Use USER as default.");
			return "user";
		}
	}

	/**
	 * Get the msg key for this signer type.
	 * @return the key
	 */
	public String getKey() {
		// Reads the stored type only, not the pattern or step signer.
		return getTypeKey(type);
	}

	// ================================ statics ================================

	public static boolean isPlaceholderSigner(WorkflStepSigner signer) {
		// A null signer or null type gives false before the flag is read. Otherwise, a signer of
		// any type counts as a placeholder when its placeholder flag is set.
		return signer != null && signer.getSignerType() != null ?
			signer.getSignerType() == REMOTE_PLACEHOLDER || signer.getIsPlaceholder() : false;
	}

	public static boolean isExternalSigner(WorkflStepSigner signer) {
		return signer != null && signer.getSignerType() != null ?
			signer.getSignerType() == EXTERN || signer.getIsExtern() : false;
	}

	/**
	 * A null list gives false. Null elements are handled by isExternalSigner.
	 */
	public static boolean containsExternalSigner(List<WflPfStepSigner> signers) {
		if (signers == null) {
			return false;
		}

		for (WflPfStepSigner signer : signers) {
			if (isExternalSigner(signer)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first external signer in list order, or null when there is none or the list is
	 * null.
	 */
	@Nullable
	public static WflPfStepSigner findExternalSigner(List<WflPfStepSigner> signers) {
		if (signers == null) {
			return null;
		}

		for (WflPfStepSigner signer : signers) {
			if (isExternalSigner(signer)) {
				return signer;
			}
		}

		return null;
	}

	public static boolean isPermalinkPlaceholder(WorkflStepSigner signer) {
		return signer != null && signer.getSignerType() != null ? signer.getSignerType() == REMOTE_NUMBER : false;
	}

	public static boolean isUserSigner(WorkflStepSigner signer) {
		return signer != null && signer.getSignerType() != null ? signer.getSignerType() == USER : false;
	}

	public static boolean isGroupSigner(WorkflStepSigner signer) {
		return signer != null && signer.getSignerType() != null ? signer.getSignerType() == GROUP : false;
	}

	// ================================= members ===============================

	private String name;
	private int type;

	// at most one of these is set
	private WrkflSgnrPattern pattern;
	private WorkflStepSigner stepSigner;

	// ================================ constructors ===========================

	public SignerType(String name) {
		// The name is kept exactly as given, so "User" stays "User" with type USER, and an unknown
		// name keeps its text while the type becomes USER.
		this.name = name;
		this.type = parseSignerType(name);
	}

	public SignerType(int type) {
		this.type = type;
		// An unknown code keeps its value in type, while name becomes "user".
		this.name = getTypeName(type);
	}

	/** The type as stored in a signer row; a missing type counts as USER. */
	public SignerType(Long type) {
		this(type == null ? USER : type.intValue());
	}

	public SignerType(WrkflSgnrPattern signer) {
		// getSignerType must not return null, or intValue throws a NullPointerException.
		this(signer.getSignerType().intValue());
		pattern = signer;
	}

	public SignerType(WorkflStepSigner signer) {
		this(signer.getSignerType().intValue());
		stepSigner = signer;
	}

	// ================================ methods ================================

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isUser() {
		return type == USER;
	}

	public boolean isRemoteUser() {
		// With a pattern, these checks read the pattern's current type, not the copy made at
		// construction. isUser always reads the stored type.
		return pattern != null ?
			pattern.getSignerType() == REMOTE_USER : type == REMOTE_USER;
	}

	public boolean isExternal() {
		return pattern != null ?
			pattern.getSignerType() == EXTERN : type == EXTERN;
	}

	public boolean isGroup() {
		return pattern != null ?
			pattern.getSignerType() == GROUP : type == GROUP;
	}

	public boolean isRemoteGroup() {
		return pattern != null ?
			pattern.getSignerType() == REMOTE_GROUP : type == REMOTE_GROUP;
	}

	public boolean isPlaceholder() {
		return pattern != null ?
			pattern.getSignerType() == REMOTE_PLACEHOLDER : type == REMOTE_PLACEHOLDER;
	}

	public boolean isContactDirGroup() {
		return pattern != null ?
			pattern.getSignerType() == CONTACTDIR_GROUP : type == CONTACTDIR_GROUP;
	}

	/** Same as {@link #isUser()}. */
	public boolean isUserSigner() {
		return isUser();
	}

	/** Same as {@link #isGroup()}. */
	public boolean isGroupSigner() {
		return isGroup();
	}

	/** A group of an external directory: same as {@link #isRemoteGroup()}. */
	public boolean isDirectoryGroupSigner() {
		return isRemoteGroup();
	}

	/** Same as {@link #isContactDirGroup()}. */
	public boolean isContactGroupSigner() {
		return isContactDirGroup();
	}

	/** A placeholder that has not been replaced by a signer yet: same as {@link #isPlaceholder()}. */
	public boolean isUnresolvedPlaceholder() {
		return isPlaceholder();
	}

	/** Same as {@link #containsExternalSigner(List)}. */
	public static boolean hasExternalSigner(List<WflPfStepSigner> signers) {
		return containsExternalSigner(signers);
	}

	public boolean isBulkSignature() {
		return stepSigner != null ?
			type == BS_EXTERN : false;
	}
}
