package seltato;

import java.util.List;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Sign-me process client that creates, checks, cancels and authorizes
 * sign-me signature processes.
 *
 */
public class RemoteSignMeProcess
extends SignMeIdentityVerifier
{

  // /////////////////////////////////////////////////////////////////////////

  public static
  RemoteSignMeProcess fromRemoteProvider(RemoteSigProv remoteProvider)
  throws StatusException
  {
    // The provider's user name goes into the constructor parameter named ignored.
    RemoteSignMeProcess result = new RemoteSignMeProcess(
      remoteProvider.getUrlOrPath(),
      remoteProvider.getApiVersion(),
      remoteProvider.getClientId(),
      remoteProvider.getClientSecret(),
      remoteProvider.getUserName(),
      remoteProvider.getAccountId(),
      remoteProvider.getAccountSecret());

    return result;
  } // end fromRemoteProvider


  // /////////////////////////////////////////////////////////////////////////


  /** lock for seal-me authorizations. */
  private static final Object lock = new Object();


  // /////////////////////////////////////////////////////////////////////////


  /**
   * Passes the access data on to the superclass.
   */
  public
  RemoteSignMeProcess(String urlOrPath, Long apiVersion, String clientId, String clientSecret, String ignored, String accountId,
                      String accountSecret) throws StatusException {
    // The last superclass argument is always null here.
    super(urlOrPath, apiVersion, clientId, clientSecret, ignored, accountId, accountSecret, null);

  } // end public constructor



  /**
   * Returns the state of the given sign-me signature process.
   */
  public
  SignatureProcess checkSignProcess(String processId, boolean fail, boolean cancel, boolean isSeal, boolean shortString)
  throws ErrorCodeException, SignMeException
  {
    Logger.logVerbose("Checking the sign-me signature process state.");

    // The session flag varies by call: cancel and start pass true, sealMe passes false, and create
    // passes isSeal.
    SignatureProcess result = getOrCreateSession(shortString)
      .getSignatureProcess(processId, fail, cancel, isSeal);

    return result;
  } // end checkSignProcess


  public
  void cancelSignProcess(String processId)
  throws SignMeException, ErrorCodeException
  {
    getOrCreateSession(true)
      .cancelSignatureProcess(processId);
  }


  public
  SignatureProcess createSignProcess(String clientTransId, String globalTransId, List<SignProcessDocument> streamHashes, SigProcessNames procNames, boolean isSeal)
  throws ErrorCodeException, SignMeException
  {
    // streamHashes must not be null, since its size is logged.
    Logger.logTrace("Creating a sign-me process for " + streamHashes.size() + " hashes.");

    // Passes the client transaction id with a null user name. startSignProcess does the reverse.
    SignatureProcess result = getOrCreateSession(isSeal)
      .createSignatureProcess(clientTransId, null, globalTransId, streamHashes, procNames);

    return result;
  } // end createSignProcess


  public
  SignatureProcess startSignProcess(String userName, String globalTransId, List<SignProcessDocument> streamHashes, SigProcessNames procNames)
  throws ErrorCodeException, SignMeException
  {
    SignatureProcess result = getOrCreateSession(true)
      .createSignatureProcess(null, userName, globalTransId, streamHashes, procNames);

    return result;
  } // end startSignProcess


  /**
   * Handles seal-me authorization for an existing process.
   */
  public
  void sealMe(String procId, String userName, SignUnit2 clientAuthOfLocalProcess)
  throws ErrorCodeException, SignMeException
  {
    // The lock is static, so seal-me authorizations are serialized across all instances. Each
    // challenge is answered before another one is requested.
    synchronized (lock)
    {
      try
      {
        signSealChallenge(
          getOrCreateSession(false),
          procId,
          userName,
          clientAuthOfLocalProcess);
      }
      catch (Exception e)
      {
        // Every failure, ErrorCodeException and SignMeException included, is rewrapped as an
        // ErrorCodeException.
        throw new ErrorCodeException("seal-me challenge authorization failed.", e);
      }
    } // end synchronized
  } // end public sealMe


  // /////////////////////////////////////////////////////////////////////////


  private final
  void signSealChallenge(
    SignMeApiSession session,
    String procId,
    String userName,
    SignUnit2 clientAuthOfLocalProcess)
  throws ErrorCodeException, SignMeException
  {
    // Step 1 returns the challenge, which is signed and sent back as step 2 on the same session.
    byte[] challenge = checkVerificationProcess(session, procId, userName);

    Logger.logFine("Received seal-me process challenge = " + HexUtil.toHex(challenge));

    // hash the challenge
    Sha512Digest random384Bits = new Sha512Digest();
    // The 48-byte SHA-384 digest of the challenge is signed, not the raw challenge.
    random384Bits.update(challenge);
    challenge = random384Bits.digest();

    // sign the hash and convert the signature to X9.62 format
    byte[] clSig;
    try
    {
      // A failure in either signing or conversion ends as an ErrorCodeException.
      clSig = EcSignatureVerifier.toX962(
        clientAuthOfLocalProcess.signAuth(challenge, false));
    }
    catch (Exception e)
    {
      throw new ErrorCodeException("Could not convert the seal-me process authentication signature to X9.62 format.", e);
    }

    Logger.logFine("Signed seal-me process challenge = " + HexUtil.toHex(clSig));

    // send the signature to authorize the process
    submitAuthorization(session, clSig);
  }


  private final
  byte[] checkVerificationProcess(SignMeApiSession session, String procId, String userName)
  throws ErrorCodeException, SignMeException
  {
    Logger.logVerbose("Authorizing the sign-me process.");

    // Uses the apiSecret inherited from the superclass.
    byte[] result = session.authorizeProcess(
      procId,
      apiSecret,
      userName);

    return result;
  } // end checkVerificationProcess


  /**
   * Sends the signed challenge as the second authorization step.
   */
  private final
  void submitAuthorization(SignMeApiSession session, byte[] signature)
  throws ErrorCodeException, SignMeException
  {
    Logger.logVerbose("Authorizing the sign-me process, step 2.");

    session.authorizeProcessStep2(signature);
  } // end submitAuthorization


  // /////////////////////////////////////////////////////////////////////////


  /**
   * Builds a name of at most 80 characters from the sanitized original name,
   * an underscore and the given suffix.
   * @param originalName non-null.
   */
  public static final
  String lookupPerson(String originalName, String email)
  {
    int nameSize = 80;

    // The limit leaves room for the underscore and the suffix. For example, a 6-character email
    // gives 80 - 6 - 1 = 73, so the result is at most 73 + 1 + 6 = 80 characters.
    int limit = nameSize -email.length() -1;

    String sanitizedName = sanitizeName(originalName, limit);

    String result = sanitizedName + "_" +email;

    return result;
  } // end lookupPerson


  private static final
  String sanitizeName(String originalName, int nameLimit)
  {
    // Truncation happens before sanitizing, and each character maps to exactly one, so the length
    // is min(limit, name length). For example, "A.B & C!" becomes "a.b_&_c_".
    int sizeBeforeLimit = Math.min(nameLimit, originalName.length());
    StringBuilder result = new StringBuilder(sizeBeforeLimit);

    for (int n=0; n < sizeBeforeLimit; n++)
    {
      char c = originalName.charAt(n);

      // Letters and digits, non-ASCII ones included, are kept but lowercased.
      if (Character.isLetterOrDigit(c))
        result.append(Character.toLowerCase(c));
      else
      {
        switch (c)
        {
        case '.': case '-': case '_':
        case '+':
        case '&':
        {
          result.append(c);
          break;
        }
        default:
          result.append('_');
        } // end switch
      } // end else
    } // end for

    return result.toString();
  } // end sanitizeName


  // /////////////////////////////////////////////////////////////////////////

} // end public class RemoteSignMeProcess
