/*
 * Checked exception carrying only a message, raised by portfolio view lookups.
 */
package seltato;

public class PortfolioException extends Exception {
    public PortfolioException(String message) {
        super(message);
    }
}
