package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A class containing additional information on each database
 * table the {@link ConfigExchangeTable} maps to.
 *
 */
class ConfigExchangeTableInfo {

    //<editor-fold desc="Private members">
    private final String name;
    /**
     * Only a name and this flag are kept. Both are fixed after construction.
     */
    private final boolean required;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    /**
     * Creates a new instance of {@link ConfigExchangeTableInfo} from
     * the given name of a table and a Boolean value indicating whether
     * the referenced table is required.
     *
     * @param name
     *           The name of a mapped database table.
     * @param required
     *           A Boolean value indicating whether the represented
     *           table (name) is required or not.
     */
    ConfigExchangeTableInfo(
        @NotNull
        final String name,
		final boolean required
    ) {
        // The name must not be null because buildLowerCaseIndex lowercases every column name.
        Objects.requireNonNull(
            name,
            "Cannot create " + ConfigExchangeTableInfo.class.getSimpleName()
                + ". Given name of table must not be null."
        );

        this.name = name;
		this.required = required;
    }
    //</editor-fold>

    //<editor-fold desc="Getter">
    final String getName() {
        return this.name;
    }

	final boolean isRequired() {
		return this.required;
	}
    //</editor-fold>
}
