package seltato;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every handler passed in was built by a constructor that throws without a checkbox selection or a
 * String password. These methods can therefore rely on both being present.
 */
public interface ConfigExchangeProcessor {

    /**
     * Checks if the request is valid.
     *
     * @param handler the given request parameters inside a {@link ConfigExchangeRequestHandler}.
     * @param requiresCurrentPass {@code true} means, that the admin's current password is required to pass this step
     * @return {@code true} if valid. Otherwise {@code false}.
     */
    boolean isValidRequest(@NotNull ConfigExchangeRequestHandler handler, boolean requiresCurrentPass);

    /**
     * Query the database for the configuration data according to the request.
     *
     * @param handler the given request parameters inside a {@link ConfigExchangeRequestHandler}.
     * @return the configuration data as a map
     */
    @Nullable
    Map<String, Object> buildConfigData(@NotNull ConfigExchangeRequestHandler handler);

    /**
     * Query the database for the configuration data and the encryption ID according to the request.
     *
     * @param handler the given request parameters inside a {@link ConfigExchangeRequestHandler}.
     * @return generated config file as byte array data
     */
    byte[] buildConfigFile(@NotNull ConfigExchangeRequestHandler handler);
}
