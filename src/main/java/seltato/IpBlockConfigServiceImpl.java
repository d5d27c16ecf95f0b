/*
 * Keeps one IP block configuration row for the default organization and turns it into runtime
 * blocking. getIpBlockConfig reads that row or builds a default, and saveIpBlockConfig stores one.
 * applyIpBlockConfig reads it and either enables IpBlocker with a rate limiter and an allow/block
 * range checker built from it, or disables the blocker. Range lists are stored as UTF-8 bytes of
 * comma-and-space separated entries, written by stringToBytes and read back by parseIpRanges.
 */
package seltato;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IpBlockConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class IpBlockConfigServiceImpl implements IpBlockConfigService {

    @Injectable
    private IpBlockConfigRepository ipBlockConfigRepository;

    @Injectable
    private AppContext dataSession;

    @Injectable
    private Connection connection;


    @NotNull
    @Override
    public IpBlockConfig getIpBlockConfig() throws DaoException {
        IpBlockConfig example = new IpBlockConfig();
        example.setOrgId(OrgDao.getDefaultOrgId(dataSession, connection));

        // No row gives a built default config that is not saved; exactly one row is loaded by the
        // org id key; more than one is an error.
        long amount = ipBlockConfigRepository.countMatching(example);
        if (amount == 0) {
            return IpBlockConfigDao.createDefaultConfig(OrgDao.getDefaultOrgId(dataSession, connection));
        } else if (amount == 1) {
            return ipBlockConfigRepository.findByKey(OrgDao.getDefaultOrgId(dataSession, connection));
        } else {
            throw new DaoException("There are " + amount + " entries in the IP Block Config table");
        }
    }


    @Override
    public void saveIpBlockConfig(@NotNull IpBlockConfig ipBlockConfig) throws DaoException {
        Objects.requireNonNull(ipBlockConfig, "Cant update ipblockconfig because the bo is null");

        // The org id is forced to the default organization before saving, whatever the caller set.
        ipBlockConfig.setOrgId(OrgDao.getDefaultOrgId(dataSession, connection));

        IpBlockConfig existingConfig = new IpBlockConfig();
        existingConfig.setOrgId(OrgDao.getDefaultOrgId(dataSession, connection));

        // With no row for that org the config is saved; otherwise the existing row, matched by org
        // id, and the new values are passed to countBetween.
        if (ipBlockConfigRepository.countMatching(existingConfig) == 0) {

            ipBlockConfigRepository.save(ipBlockConfig);
        } else {
            ipBlockConfigRepository.countBetween(existingConfig, ipBlockConfig);

        }
    }

    // create instances of rate limiter, IP range checker and enable or disable the ip blocker
    @Override
    public void applyIpBlockConfig() throws DaoException, UnknownHostException {
        IpBlockConfig ipBlockConfig = this.getIpBlockConfig();

        // The blocker is enabled only when getEnabled passes isExactlyTrue; every other value
        // takes the disable branch.
        if (SoapRequestUtils.isExactlyTrue(ipBlockConfig.getEnabled())) {

            Logger.logInfo("Initialize the IP Blocker with settings from the DB.");

            RateLimiter rateLimiter = new RateLimiter(ipBlockConfig.getTimeWindowMs(),
                                                      ipBlockConfig.getMaxRequests(),
                                                      ipBlockConfig.getBlockTimeMs(),
                                                      ipBlockConfig.getInactiveExpiryMs(),
                                                      ipBlockConfig.getCleanupPeriodMs());
            
            // Null stored ranges parse to empty lists, so a missing allow or block list gives the
            // checker no ranges for that side.
            IpRangeChecker ipRangeChecker = new IpRangeChecker(parseIpRanges(ipBlockConfig.getAllowRanges()),
                                                               parseIpRanges(ipBlockConfig.getBlockRanges()));
            IpBlocker.enable(rateLimiter,
                             ipRangeChecker,
                             ipBlockConfig.getAlwaysAllowLocal(),
                             ipBlockConfig.getBlockNotAllowed());
        } else {
            Logger.logInfo("IP Blocker is disabled.");
            IpBlocker.disable();
        }
    }

    @NotNull
    @Override
    public String bytesToString(byte[] ranges) {
        if (ranges == null) {
            return "";
        }


        return new String(ranges, StandardCharsets.UTF_8);

    }

    @Override
    public byte[] stringToBytes(@Nullable String ipRangeString) {
        // Null or blank input gives null, not an empty array.
        if (ipRangeString == null || ipRangeString.trim().isEmpty()) {
            return null;
        }

        // Process the string to the desired format:
        // 1. Replace all line breaks with commas
        // 2. Split by comma
        // 3. Trim each element
        // 4. Remove duplicates
        // 5. Join with ", "
        String processedString = Arrays.stream(ipRangeString.replaceAll("\\R", ",") // all line breaks replaced by ","
                .split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .collect(Collectors.joining(", "));

        return processedString.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    @NotNull
    public List<IpRange> parseIpRanges(byte[] ipRanges) throws UnknownHostException {

        List<IpRange> ipRangeList = new LinkedList<>();

        if (ipRanges == null) {
            return ipRangeList;
        }

        String rangesString = bytesToString(ipRanges);

        if (!rangesString.isEmpty()) {
            // Splits on ", ", the separator stringToBytes writes; an empty string gives an empty
            // list.
            for(String ipRange : rangesString.split(", ")) {
                String trimmedIpRanges = ipRange.trim();
                ipRangeList.add(new IpRange(trimmedIpRanges));
            }
        }
        return ipRangeList;

    }

    /**
     * starts a background task that processes the IP blocker's log queue
     */
    @Override
    public void startCleanupTask() {
        // Each call creates a new single-thread executor and submits a writer over the queue from
        // IpBlocker.getLogQueue.
        IpBlockLogWriter ipBlockLogWriter = new IpBlockLogWriter(IpBlocker.getLogQueue());
        Executors.newSingleThreadExecutor().submit(ipBlockLogWriter);
    }

}
