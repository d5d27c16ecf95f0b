/*
 * Contract for obtaining the PortfolioCollector settings object, never null.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

public interface SettingsProvider {
    @NotNull
    PortfolioCollector getSettings();
}
