package seltato;

import java.util.List;

/**
 * The outcome of the validation of a signature: its status code (1 valid, see
 * {@link SignatureValidator}), the summary and the detail lines of the report, the messages of the
 * validation steps, the OCSP response used for the signer certificate and the signature level of
 * its chain.
 */
public class SignatureResult
{
	private final int status;
	private final List<String> summary;
	private final List<String> details;
	private final List<LogMessage> messages;
	private final OcspResponseData ocspResponse;
	private final Integer signatureLevel;
	private final String detailMessage;

	/**
	 * @param status the status code of the validation
	 * @param summary the summary lines of the report
	 * @param details the detail lines of the report
	 * @param messages the messages of the validation steps
	 * @param ocspResponse (can be null) the OCSP response of the signer certificate
	 * @param signatureLevel (can be null) the signature level of the signer's chain
	 * @param detailMessage (can be null) a text on the outcome
	 */
	public SignatureResult(int status, List<String> summary, List<String> details, List<LogMessage> messages,
		OcspResponseData ocspResponse, Integer signatureLevel, String detailMessage)
	{
		this.status = status;
		// The lists are kept as given, not copied, and the getters return the same instances.
		this.summary = summary;
		this.details = details;
		this.messages = messages;
		this.ocspResponse = ocspResponse;
		this.signatureLevel = signatureLevel;
		this.detailMessage = detailMessage;
	}

	/**
	 * @return the status code of the validation, 1 for a valid signature
	 */
	public int getResult()
	{
		// getResult, getResultCode and getStatusCode all return the same status.
		return status;
	}

	public int getResultCode()
	{
		return status;
	}

	public int getStatusCode()
	{
		return status;
	}

	/**
	 * @return the summary lines of the report
	 */
	public List<String> getEntries()
	{
		return summary;
	}

	/**
	 * @return the detail lines of the report
	 */
	public List<String> getDetails()
	{
		return details;
	}

	/**
	 * @return the messages of the validation steps
	 */
	public List<LogMessage> getMessages()
	{
		return messages;
	}

	@Override
	public String toString()
	{
		// Parts that are null are left out. Status 1 with level 2 and no OCSP response gives
		// "SignatureResult[status=1, level=2]".
		return "SignatureResult[status=" + status + (signatureLevel == null ? "" : ", level=" + signatureLevel)
			+ (ocspResponse == null ? "" : ", with OCSP response") + (detailMessage == null ? "" : ", " + detailMessage) + "]";
	}
}
