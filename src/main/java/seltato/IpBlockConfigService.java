package seltato;

import java.net.UnknownHostException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IpBlockConfig;

/**
 * Reads, stores and applies the IP block settings of the default organisation. Ranges are held as
 * comma-separated UTF-8 bytes.
 */
public interface IpBlockConfigService {

    @NotNull
    IpBlockConfig getIpBlockConfig() throws DaoException;

    void saveIpBlockConfig(@NotNull IpBlockConfig config) throws DaoException;

    void applyIpBlockConfig() throws DaoException, UnknownHostException;


    /**
     * Decode the bytes as a UTF-8 string; null gives an empty string.
     */
    @NotNull
    String bytesToString(byte[] ranges);

    /**
     * Parse a string that contains values splitted by comma or the newline
     */
    byte[] stringToBytes(@Nullable String ipRangeString);

    @NotNull
    List<IpRange> parseIpRanges(byte[] ipRanges) throws UnknownHostException;

    void startCleanupTask();
}
