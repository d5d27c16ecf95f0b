/*
 * Severity levels that each PortfolioState assigns to its message.
 */
package seltato;

public enum MessageSeverity {
  INFO, WARNING, SUCCESS, ERROR
}
