/*
 * Coarse statuses onto which the PortfolioState entries map, several states per value.
 */
package seltato;

public enum PortfolioStatus {
  CREATED,
  PENDING,
  FINISHED,
  REJECTED,
  UNKNOWN,
  DELETED,
  WAITING,
  RESHOWN,
  CANCELED,
  INVALIDATED
}
