/*
 * Declares a signing session that is opened and closed, takes data, signatures and certificate
 * chains, and is checked against a PinProvider. The calls that act on the session may throw card
 * or status exceptions, while the state, message, count and size queries do not.
 */
package seltato;

/**
 * Holds details about a signing session.
 */
public interface SigningSession {

   void addData(byte[] data) throws CardStatusException, StatusException;

   boolean checkAgainst(PinProvider pinProvider) throws CardStatusException, StatusException;

   boolean isReady();

   void addSignature(byte[] signatureInfo, byte[] certificateData) throws CardStatusException,
      StatusException;

   void open() throws CardStatusException, StatusException;

   void addChain(byte[] requestId, byte[] chainOfTrust) throws CardStatusException, StatusException;

   void close() throws CardStatusException, StatusException;

   boolean isValid();

   boolean isSigned();

   boolean isComplete();

   String getStatusMessage();

   int getCount();

   int getSize();
}
