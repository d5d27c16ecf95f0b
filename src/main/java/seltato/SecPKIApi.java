package seltato;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.secpki.bo.ReqGetImportContList;
import welroren.secpki.bo.ReqGetImportMediumList;
import welroren.secpki.bo.ReqSaveHashesInTree;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Client of the SecPKI server for applications. The servers are those of the SecPKI API
 * properties (welroren.secappserver.N and welroren.secappserverport.N, N counting from 0), read
 * from the file named by the system property welroren.secpkiapi.properties, else from
 * secpkiapi.properties in the working directory. The answer of the server is returned as it is,
 * so the caller reads its status; a request that cannot be sent, or that gets an answer of
 * another type, fails with a SecPKIApiException.
 */
public class SecPKIApi extends AbstractSecPkiClient
{
    /** Name of the system property that names the properties file. */
    public static final String PROPERTIES_FILE_PROPERTY = "welroren.secpkiapi.properties";

    /** The properties file used when the system property is not set. */
    public static final String DEFAULT_PROPERTIES_FILE = "secpkiapi.properties";

    /** Status of a request that did not reach the server or got no fitting answer. */
    public static final int STATUS_NOT_SENT = -1;

    private static final int TLS_VERSION_MAJOR = 3;

    private static final int CONNECT_TIMEOUT_MILLIS = 30000;

    private static final int READ_TIMEOUT_MILLIS = 120000;

    public SecPKIApi() throws SecPKIApiException
    {
        this(loadOptions());
    }

    protected SecPKIApi(SecPkiApiOptions options) throws SecPKIApiException
    {
        super(options, null, new TlsSettings(options));
        initConnectionHandler();

        List<TCPHostPort> servers = new ArrayList<TCPHostPort>();
        for (int i = 0; ; i++)
        {
            String host = options.getSecAppServer(i);
            if (host == null)
            {
                break;
            }
            int port = options.getSecAppServerPort(i);
            if (port < 0)
            {
                throw new SecPKIApiException(STATUS_NOT_SENT, "No port configured for SecPKI server " + i + " (" + host + ").");
            }
            servers.add(new TCPHostPort(host, port));
        }
        if (servers.isEmpty())
        {
            throw new SecPKIApiException(STATUS_NOT_SENT, "No SecPKI server configured.");
        }
        setHosts(servers.toArray(new TCPHostPort[servers.size()]));
    }

    static SecPkiApiOptions loadOptions() throws SecPKIApiException
    {
        String fileName = System.getProperty(PROPERTIES_FILE_PROPERTY, DEFAULT_PROPERTIES_FILE);
        final File file = new File(fileName);
        try
        {
            return new FileOptions(file);
        }
        catch (IOException ex)
        {
            throw new SecPKIApiException(STATUS_NOT_SENT, "Cannot read the SecPKI API properties " + file.getAbsolutePath() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Asks the server for its status.
     */
    public ServerStatusResponse getServerStatus() throws SecPKIApiException
    {
        return send(new ServerStatusRequest(), ServerStatusResponse.class);
    }

    /**
     * Verifies the certificate of the request.
     */
    public welroren.secpki.bo.ResVerifyCertificate verifyCertificate(welroren.secpki.bo.ReqVerifyCertificate request)
        throws SecPKIApiException
    {
        return send(request, welroren.secpki.bo.ResVerifyCertificate.class);
    }

    /**
     * Adds the user of the request with its certificates.
     */
    public UserPinResponse insertUser(UserCertificateRequest2 request) throws SecPKIApiException
    {
        return send(request, UserPinResponse.class);
    }

    /**
     * Signs the documents of the request.
     */
    public ExtendedResponse sign(welroren.secpki.bo.ReqSign request) throws SecPKIApiException
    {
        return send(request, ExtendedResponse.class);
    }

    /**
     * Verifies the signatures of the request.
     */
    public ResVerifySignature verifySignature(ReqVerifySignature request) throws SecPKIApiException
    {
        return send(request, ResVerifySignature.class);
    }

    /**
     * Stores the hashes of the request in the server's hash tree.
     */
    public ProbeResponse saveHashesInTree(ReqSaveHashesInTree request) throws SecPKIApiException
    {
        return send(request, ProbeResponse.class);
    }

    /**
     * Opens an authentication session for a SecSign ID.
     */
    public SecSignIdDataResponse requestAuthSession(RequestAuthSessionRequest request) throws SecPKIApiException
    {
        return send(request, SecSignIdDataResponse.class);
    }

    /**
     * Reads the state of an authentication session.
     */
    public SecSignIdStateResponse getAuthSessionState(GetAuthSessionStateRequest request) throws SecPKIApiException
    {
        return send(request, SecSignIdStateResponse.class);
    }

    /**
     * Lists the import media of the archive in the ranges of the request.
     */
    public ImportMediumListResponse getImportMediumList(ReqGetImportMediumList request) throws SecPKIApiException
    {
        return send(request, ImportMediumListResponse.class);
    }

    /**
     * Lists the containers of an import medium of the archive.
     */
    public ImportContListResponse getImportContList(ReqGetImportContList request) throws SecPKIApiException
    {
        return send(request, ImportContListResponse.class);
    }

    /**
     * Lists the soft sign units of the organisation.
     */
    public SoftSignUnitsResponse getSoftSignUnits(GetSoftSignUnitsRequest request) throws SecPKIApiException
    {
        return send(request, SoftSignUnitsResponse.class);
    }

    /**
     * Adds a soft sign unit.
     */
    public AddSoftSignUnitResponse addSoftSignUnit(AddSoftSignUnitRequest request) throws SecPKIApiException
    {
        return send(request, AddSoftSignUnitResponse.class);
    }

    /**
     * Removes a soft sign unit.
     */
    public RemoveSoftSignUnitResponse removeSoftSignUnit(RemoveSoftSignUnitRequest request) throws SecPKIApiException
    {
        return send(request, RemoveSoftSignUnitResponse.class);
    }

    /**
     * Changes a soft sign unit.
     */
    public UpdateSoftSignUnitResponse updateSoftSignUnit(UpdateSoftSignUnitRequest request) throws SecPKIApiException
    {
        return send(request, UpdateSoftSignUnitResponse.class);
    }

    /**
     * Lists the names of the server's PC/SC card readers.
     */
    public PcscReaderNamesResponse getAvailablePcscReaderNames(GetPcscReaderNamesRequest request) throws SecPKIApiException
    {
        return send(request, PcscReaderNamesResponse.class);
    }

    /**
     * Lists the card readers of the server with their state.
     */
    public CardReaderStateResponse getCardReaderState(GetCardReaderStateRequest request) throws SecPKIApiException
    {
        return send(request, CardReaderStateResponse.class);
    }

    /**
     * Adds a card reader.
     */
    public AddCardReaderResponse addCardReader(AddCardReaderRequest request) throws SecPKIApiException
    {
        return send(request, AddCardReaderResponse.class);
    }

    /**
     * Changes a card reader.
     */
    public UpdateCardReaderResponse updateCardReader(UpdateCardReaderRequest request) throws SecPKIApiException
    {
        return send(request, UpdateCardReaderResponse.class);
    }

    /**
     * Removes a card reader.
     */
    public RemoveCardReaderResponse removeCardReader(RemoveCardReaderRequest request) throws SecPKIApiException
    {
        return send(request, RemoveCardReaderResponse.class);
    }

    /**
     * Makes a user the member of the named user groups.
     */
    public UpdateUserRolesResponse updateUserRoles(UpdateUserRoleRequest request) throws SecPKIApiException
    {
        return send(request, UpdateUserRolesResponse.class);
    }

    /**
     * Searches users by their attributes.
     */
    public UserIdArrayResponse searchUserId(SearchUserIdRequest request) throws SecPKIApiException
    {
        return send(request, UserIdArrayResponse.class);
    }

    protected <R extends SecPKIResponse> R send(SecPKIRequest request, Class<R> responseType) throws SecPKIApiException
    {
        if (request.getOrgShortName() == null && getOrgShortName() != null)
        {
            request.setOrgShortName(getOrgShortName());
        }
        Serializable answer;
        try
        {
            // The server's certificate is checked by the client's own verifier after the
            // handshake: a configured trusted certificate, else its chain and host name.
            answer = sendWithRetry(request, false);
        }
        catch (StatusException ex)
        {
            throw new SecPKIApiException(STATUS_NOT_SENT, "Request " + request.getRequestName() + " could not be sent: " + ex.getMessage(), ex);
        }
        if (responseType.isInstance(answer))
        {
            return responseType.cast(answer);
        }
        // An error answer of another type still carries the server's status.
        if (answer instanceof SecPKIResponse)
        {
            throw new SecPKIApiException((SecPKIResponse) answer);
        }
        throw new SecPKIApiException(STATUS_NOT_SENT, "Request " + request.getRequestName() + " got no "
            + responseType.getSimpleName() + " but " + (answer == null ? "no answer" : answer.getClass().getName()) + ".");
    }

    @Override
    public byte[] downloadCertificate(String uri) throws IOException
    {
        return FileUtil.readFile(uri);
    }

    @Override
    protected int adjustTlsMinorVersion(int maxTlsVersionMinor)
    {
        return maxTlsVersionMinor;
    }

    /** The SecPKI API options read from a properties file. */
    private static final class FileOptions extends SecPkiApiOptions
    {
        FileOptions(File file) throws IOException
        {
            getProperties().mergePropertyUtil(file);
        }
    }

    /** TLS session cache, version and timeouts of the client. */
    private static final class TlsSettings implements TlsSessionCacheHolder
    {
        private final SecPkiApiOptions options;

        private TlsSessionCache sessionCache;

        TlsSettings(SecPkiApiOptions options)
        {
            this.options = options;
        }

        @Override
        public synchronized TlsSessionCache getSessionCache()
        {
            if (sessionCache == null)
            {
                try
                {
                    sessionCache = new TlsSessionCache(new BlumBlumShubRandom(new SecureRandom()));
                }
                catch (StatusException ex)
                {
                    throw new IllegalStateException("Cannot create the TLS session cache: " + ex.getMessage(), ex);
                }
            }
            return sessionCache;
        }

        @Override
        public int getTlsVersionMajor()
        {
            return TLS_VERSION_MAJOR;
        }

        @Override
        public int getTlsVersionMinor()
        {
            return options.getTlsMaxVersionMinor();
        }

        @Override
        public int getConnectTimeout()
        {
            return CONNECT_TIMEOUT_MILLIS;
        }

        @Override
        public int getReadTimeout()
        {
            return READ_TIMEOUT_MILLIS;
        }
    }
}
