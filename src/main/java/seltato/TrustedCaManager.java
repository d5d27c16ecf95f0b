package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Request-scoped service for an org's trusted certificate authorities: listing them, loading one
 * with its URLs, certificates and check configuration, granting or revoking org access, updating
 * check types and re-initializing the chain validator.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class TrustedCaManager {
    @Injectable
    private AppContext transactionManager;
    @Injectable
    private Connection connection;
    @Injectable
    private InheritableConfigManager repository;

    /**
     * Static because the static findTrustedCas calls it. Like the other accessors, it fetches from
     * the registry on every call instead of holding an injected reference.
     */
    private final static TrustCenterDetail trustedCaService()
    {
        return BusinessLogicRegistry.getInstance(TrustCenterDetail.class);
    }

    private final TrustedCAAccessService orgAccessService()
    {
        return BusinessLogicRegistry.getInstance(TrustedCAAccessService.class);
    }

    private final TrustedCAURLDao caUrlService()
    {
        return BusinessLogicRegistry.getInstance(TrustedCAURLDao.class);
    }

    private final TrustedCACertsDao caCertService()
    {
        return BusinessLogicRegistry.getInstance(TrustedCACertsDao.class);
    }

    private final OrgCACheckConfService checkConfService()
    {
        return BusinessLogicRegistry.getInstance(OrgCACheckConfService.class);
    }

    @NotNull
    public List<TrustedCATO> listTrustedCas(@NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
    {
        // The lambda cannot throw checked exceptions, so a SQLException from the loader is wrapped
        // in SeltaToStateException.
        return repository.<TrustedCA, BusinessLogic<TrustedCA>>getConfigList(orgId, ConfigName.TRUSTCENTER_CONFIG, orgIdWrapper->
                {
                    try
                    {
                        return loadTrustedCas(orgIdWrapper.getOrgId());
                    }
                    catch(SQLException e)
                    {
                        throw new SeltaToStateException("Cannot load list of trusted CA and assignments to org.", e);
                    }
                }, connection)
                .stream().map(ca-> TrustedCATO.fromTrustedCA(ca)).collect(Collectors.toList());
    }
    
    @NotNull
    public List<TrustedCATO> listTrustCenters(@NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
    {
        return listTrustedCas(orgId);
    }

    /**
     * Find set of trusted certificate authorities for an org, marking each one as enabled or not for the org.
     * Includes the org id into TrustedCA so that it is not necessary to consider it separately; in a sense, this
     * is an object formed by a join of the org id and TrustedCA
     */
    private final List<TrustedCA> loadTrustedCas(@NotNull Long orgId) throws SQLException
    {
        // Every CA the lookup returns stays in the list; org access only decides the enabled flag,
        // it does not filter.
        List<TrustedCA> trustedCas = findTrustedCas(orgId, connection);
        // A set, so repeated access rows for one CA collapse into a single enabled id.
        Set<Long>       enabledIds = orgAccessService().listTrustedCAAccesses(orgId, connection).stream().map(TrustedCAAccess::getTrustedCaId).collect(Collectors.toSet());
        for (TrustedCA trustedCA : trustedCas)
        {
            trustedCA.setOrgId(orgId);
            trustedCA.setEnabled(enabledIds.contains(trustedCA.getTrustedCaId()));
        }
        return trustedCas;
    }

    @NotNull
    public TrustedCATO getTrustedCa(@NotNull Long trustedCaId, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
    {
        TrustedCA trustedCa = repository.getConfigById(trustedCaId, orgId, ConfigName.TRUSTCENTER_CONFIG, connection);
        return TrustedCATO.fromTrustedCA(enrichTrustedCa(trustedCa, orgId));
    }

    @NotNull
    public TrustedCATO getTrustCenter(@NotNull Long trustedCaId, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
    {
        return getTrustedCa(trustedCaId, orgId);
    }

    /**
     * Mutates and returns the same TrustedCA. URLs and certificates are filtered by CA id only,
     * while access and check configuration are filtered by both CA id and org id.
     */
    private final TrustedCA enrichTrustedCa(@NotNull TrustedCA trustedCa, @NotNull Long orgId) throws SQLException, ErrorCodeException
    {
        Long trustedCAId = trustedCa.getTrustedCaId();
        TrustedCAAccess access = new TrustedCAAccess();
        access.setOrgId(orgId);
        access.setTrustedCaId(trustedCAId);
        // A CA is enabled as soon as at least one access row exists for this org.
        boolean enabled = orgAccessService().countByExample(access, connection) > 0;
        trustedCa.setEnabled(enabled);
        trustedCa.setOrgId(orgId);
        TrustedCAURL urlFilter = new TrustedCAURL();
        urlFilter.setTrustedCaId(trustedCAId);
        trustedCa.setUrls(caUrlService().findByExample(urlFilter, connection));
        TrustedCACerts certFilter = new TrustedCACerts();
        certFilter.setTrustedCaId(trustedCAId);
        trustedCa.setCaCerts(caCertService().findByExample(certFilter, connection));
        OrgCACheckConf checkConfFilter             = new OrgCACheckConf();
        checkConfFilter.setTrustedCaId(trustedCAId);
        checkConfFilter.setOrgId(orgId);
        List<OrgCACheckConf> foundCheckConfEntries = checkConfService().findByExample(checkConfFilter, connection);
        // No check configuration row is accepted. Two or more rows are rejected instead of picking
        // one, e.g. 2 rows gives "Found 2 instances ...".
        if (CollectionUtils.isNotEmpty(foundCheckConfEntries) && foundCheckConfEntries.size() != 1)
        {
            throw new ErrorCodeException("Found " + foundCheckConfEntries.size() + " instances of certificate check types for trusted CA with id '" + trustedCAId
                    + "' and org '" + orgId + "'.");
        }

        trustedCa.setCheckConf(CollectionUtils.first(foundCheckConfEntries));

        return trustedCa;
    }

    /**
     * Enqueue reinitialization of the certificate chain validator, so that it uses the trust store data in the database.
     *
     * @param actionEnqueuer Enqueuer that receives the re-init action
     */
    public void enqueueReinit(@NotNull RunnableConsumer actionEnqueuer)
    {
        // Fails when the action is enqueued, not later when the queued action runs.
        Objects.requireNonNull(actionEnqueuer, "Cannot add re-initialization of the certificate chain validator to queue. Action enqueuer is null.");
        // The lambda defers the work to the enqueuer, and reinitValidator opens its own connection
        // instead of using the request's.
        actionEnqueuer.accept(()->reinitValidator());
     }

    /**
     * Enqueue the reinitialization of the certificate chain validator and then the given follow-up
     * action as post processing of the running request; a failure of either is only logged.
     */
    public void reload(@NotNull Runnable afterReload) throws ErrorCodeException
    {
        PostProcessingQueue queue = SecPkiSessionRegistry.getInstance().getPostProcessingQueue();
        enqueueReinit(queue::addPostProcessingCallback);
        queue.addPostProcessingCallback(afterReload);
    }

    /**
     * Reinitialize the certificate chain validator using the trust store data in the database.
     */
    public void reinitValidator()
    {
        // This local shadows the injected field, so the re-init commits or rolls back in its own
        // transaction. Failures are only logged, never thrown to the caller.
        Connection connection = null;
        try
        {
            connection = transactionManager.openConnection();
            transactionManager.reinitCertChainValidator(connection);
            transactionManager.commit(connection);
        }
        catch (Exception e)
        {
            transactionManager.rollbackAndLog(connection, "Could not re-init the DSMS certificate chain validator", e);
        }
        finally
        {
            transactionManager.close(connection);
        }
    }

    /**
     * The result can be null when loading failed, because the loader swallows errors.
     */
    public CaCertStore getTrustedCertificates(@NotNull Long orgId) throws SQLException, StatusException
    {
        return repository.<CaCertStore>getEntity(orgId, ConfigName.TRUSTCENTER_CONFIG, orgIdWrapper->loadTrustedCertificates(orgIdWrapper.getOrgId()), CaCertStore.class, connection);
    }

    /**
     * Attempt to load the trusted certificate list from the database.
     * Note that errors here are only logged and are therefore not treated as exceptions.
     *
     * @param orgId The organization id
     * @return CaCertStore from the data base (may be null if loading failed)
     */
    private final CaCertStore loadTrustedCertificates(@NotNull Long orgId)
    {
        // Stays null if loadCertStore throws. Both the failure and the null result are only
        // logged, so callers must handle null.
        CaCertStore caCertStore = null;
        try
        {
            caCertStore = caCertService().loadCertStore(connection, true, orgId);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            Logger.logWarning("Cannot load trusted certificates from data base: " +e.getMessage());
        }
        if (null != caCertStore)
        {
            Logger.logVerbose("Found " + caCertStore.size() + " trusted CA certificate issuers in data base for orgID=" + orgId);
        }
        else
        {
            Logger.logWarning("Did not find any trusted CA certificates in data base for orgID " + orgId);
        }
         return caCertStore;
    }

    /**
     * Grant access or revoke access to the trust center with the given ID.
     * 
     * @param trustedCaId ID of trust center to grant or revoke access to
     * @param enabled true for enabling the trustcenter, false for disabling it
     * @param orgId ID of the mandant the access is granted for
     */
    public void updateOrgAccess(@NotNull Long trustedCaId, boolean enabled, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
    {
        // The cast gives the lambda its target type so the Handler form of updateConfig is chosen.
        // Checked exceptions are wrapped because the lambda cannot throw them.
        repository.updateConfig(orgId, ConfigName.TRUSTCENTER_CONFIG, (Handler<OrgIdWrapper>) orgIdWrapper->
        {
            try
            {
                applyOrgAccess(trustedCaId, enabled, orgIdWrapper.getOrgId());
            }
            catch (StatusException | SQLException e)
            {
                throw new SeltaToStateException("Cannot update access of trustcenter.", e);
            }
        }, connection);
    }

    public void updateTrustCenterAssignment(@NotNull Long trustedCaId, boolean assigned, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
    {
        updateOrgAccess(trustedCaId, assigned, orgId);
    }

    private final void applyOrgAccess(@NotNull Long trustedCaId, boolean enabled, @NotNull Long orgId) throws StatusException, SQLException
    {
        Objects.requireNonNull(trustedCaId, "Cannot update trustcenter org access. TrustCenterId is null.");
        Objects.requireNonNull(orgId, "Cannot update trustcenter org access. OrgId is null.");
        
        Logger.logInfo((enabled ? "Assign trustcenter to mandant" : "Remove trustcenter from mandant") + " with orgId '" + orgId + "'.");
        TrustedCAAccessService accessService = orgAccessService();
        // Removal runs for both values of enabled, and enabling then re-adds the row. The end
        // state follows the flag rather than the access state before the call.
        accessService.removeTrustedCAAccess(trustedCaId, orgId, connection);
        if (enabled)
        {
            accessService.addTrustedCAAccess(trustedCaId, orgId, connection);
        }
    }

    /**
     * Update the check configuration for a trustcenter.
     *
     * @param trustedCaId ID of trust center to update check configuration for.
     * @param checkType check type
     * @param orgId ID of the organization to apply the check configuration for
     */
    public void updateCaCheckType(@NotNull Long trustedCaId, int checkType, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
    {
        Objects.requireNonNull(trustedCaId, "Cannot update trustcenter CA check type. TrustedCAId is null.");
        Objects.requireNonNull(orgId, "Cannot update trustcenter CA check type. OrgId is null.");

        Logger.logInfo("Update CA check type of trustcenter with ID '" + trustedCaId + "' for orgId '" + orgId + "'.");
        repository.updateConfig(orgId, ConfigName.TRUSTCENTER_CONFIG, (Handler<OrgIdWrapper>) orgIdWrapper->
        {
            try
            {
                // Checked failures are wrapped because the lambda cannot throw them, and they
                // abort the update before the cache is cleared.
                trustedCaService().updateCheckType(trustedCaId, checkType, orgId, connection);
            } catch (SQLException | StatusException |BoException e)
            {
                throw new SeltaToStateException("Cannot update CA check type", e);
                }

           }, connection);
        // Runs only after updateConfig returned without an exception, so the validator re-reads
        // check types on its next use.
        CertificateValidator.clearCheckConfCache();
    }

    public void setCheckType(@NotNull Long trustedCaId, int checkType, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
    {
        updateCaCheckType(trustedCaId, checkType, orgId);
    }

    /**
     * Static and using the connection passed in, so it works without an injected instance.
     */
    @NotNull
    public static List<TrustedCA> findTrustedCas(@NotNull Long orgId, Connection connection) throws SQLException
    {
        return (trustedCaService().findByOrgId(false, orgId, connection));
    }
}
