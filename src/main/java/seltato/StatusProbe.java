package seltato;

/**
 * Status probe to check whether the authentication provider is ready or healthy.
 */
public interface StatusProbe extends PinCardSession {

  /**
   * Checks if authentication provider is ready.
   *
   * @return 'true' when authentication provider is ready
   * @throws CardStatusException when the card status cannot be read
   * @throws StatusException when the status cannot be read
   */
  boolean isReady() throws CardStatusException, StatusException;

  /**
   * Checks if authentication provider is healthy.
   *
   * @return 'true' when authentication provider is healthy
   * @throws CardStatusException when the card status cannot be read
   * @throws StatusException when the status cannot be read
   */
  boolean isHealthy() throws CardStatusException, StatusException;
}
