/*
 * Generates PowerShell scripts that federate a domain with SAML through the MSOnline cmdlets and
 * returns them as a .ps1 file. A POST calls buildExportFile, which always starts the script with
 * the module install and Connect-MsolService steps. It then appends, by the part parameter, either
 * domain creation and DNS verification, or domain confirmation and federation settings built from
 * the organization's SAML metadata URL and service provider certificate. GET only reports that
 * execution is not server side, and PUT is refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AzureOfficeSetupResource extends RestRequestHandler
{

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// When isRedirectEnabled is true the request is rejected with a wrong-parameter-count
		// error, so GET and POST accept only the plain form.
		if(this.isRedirectEnabled())
			throw wrongParameterCountError();

		resultMap.put("serverSide", isServerSide());
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws StatusException, ErrorCodeException, SQLException
	{
		if(this.isRedirectEnabled())
			throw wrongParameterCountError();

		// resultMap is replaced wholesale by the export map, so nothing put there earlier
		// survives.
		resultMap = buildExportFile(conn);
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	private final Map<String, Object> buildExportFile(Connection conn) throws ErrorCodeException, StatusException, SQLException
	{
		String execL = getParameter("execL");
		// Long.valueOf throws NumberFormatException for a missing or non-numeric id, and it is not
		// caught here; the id selects the service provider in part two and also goes into the file
		// name.
		Long id = Long.valueOf(getParameter("id"));
		StringBuilder script = new StringBuilder(getModuleInstallScript());
		script.append(getConnectScript());

		String part = getParameter("part");
		String domainName = getParameter("domain");
		// A missing part fails on equals; a value other than one or two yields a script with only
		// the install and connect steps.
		if (part.equals("one"))
		{
			script.append(getCreateDomainScript(domainName));
			script.append(getDnsVerificationScript(domainName));
		}
		else if (part.equals("two"))
		{
			String loginUrl;
			try
			{
				// A ParseException here becomes an ErrorCodeException; the URL is later used as
				// the issuer, passive logon and logoff URI alike.
				loginUrl = SamlSession.buildMetadataUrl(getOrgId());
			}
			catch (ParseException e)
			{
				throw new ErrorCodeException("SAML sign-on URL not found!", e);
			}
			String certStr;
			AppContext.clearCaches();
			Long serviceProvider;
			try
			{
				// Any failure of the lookup, not only a database error, is wrapped in a
				// StatusException that carries the original message.
				serviceProvider = SecPkiSessionRegistry.getInstance().getServiceProvDao().findServiceProvId(id, getOrgId());
			}
			catch(Exception e)
			{
				throw new StatusException("Failed to retrieve the SAML service provider from the database: "+e.getMessage(), e);
			}
			byte[] cert = SecPkiSessionRegistry.getInstance().getCertificateRegistry().loadCertificate(serviceProvider, getOrgId()).getCertificateBytes();
			// With no certificate bytes the scripts get an empty $cert value instead of failing
			// here.
			if(cert==null)
				certStr = "";
			else
			{
				// strip the PEM frame and whitespace to get the bare certificate content
				certStr = CertificateHashUtil.encodeBase64(cert);
				certStr = certStr.replaceAll("-----BEGIN CERTIFICATE-----", "");
				certStr = certStr.replaceAll("-----END CERTIFICATE-----", "");
				certStr = certStr.replaceAll("[\\n\\t ]", "");
			}
			// Confirmation is appended before the authentication settings, so the generated script
			// runs Confirm-MsolDomain first.
			script.append(getConfirmDomainScript(domainName, loginUrl, certStr));
			script.append(getSetDomainAuthScript(domainName, loginUrl, certStr));
		}
		//holds the exported file(s) when the method is done
		Map<String, Object> resultMap = new HashMap<>();

		// DOWNLOAD and REMOTE fill the map identically, and any other execL returns an empty map;
		// for id 42 and part two the file name is SAML_Azure_Office_Setup42_Part_two.ps1.
		if(execL.equals("DOWNLOAD"))
		{
			resultMap.put("export", "SAML_Azure_Office_Setup"+id+"_Part_"+part+".ps1");
			resultMap.put("file", script.toString());
		}
		else if (execL.equals("REMOTE"))
		{
			resultMap.put("export", "SAML_Azure_Office_Setup"+id+"_Part_"+part+".ps1");
			resultMap.put("file", script.toString());
		}
		return resultMap;
	}

	/**
	 * Always false; GET exposes this value as the serverSide entry.
	 */
	private static boolean isServerSide()
	{
		return false;
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return methodsGetPost;
	}


	// Installs the MSOnline PowerShell module if it is missing
	private static String getModuleInstallScript()
	{
		StringBuilder script = new StringBuilder();
		script.append("If(-not(Get-InstalledModule MSOnline -ErrorAction silentlycontinue)){\n")
			  .append("    Install-Module MSOnline -Confirm:$False -Force\n")
			  .append("}\n");
		return script.toString();
	}

	private static String getConnectScript()
	{
		StringBuilder script = new StringBuilder();
		script.append("Connect-MsolService\n");
		return script.toString();
	}

	private static String getCreateDomainScript(String domainName)
	{
		StringBuilder script = new StringBuilder();
		script.append("New-MsolDomain -Name ").append(domainName).append(" -Authentication Federated\n");
		return script.toString();
	}

	private static String getDnsVerificationScript(String domainName)
	{
		StringBuilder script = new StringBuilder();
		script.append("Get-MsolDomainVerificationDns -DomainName ").append(domainName).append(" -Mode DnsTxtRecord");
		return script.toString();
	}

	private static String getConfirmDomainScript(String domainName,
												 String loginUrl,
												 String certificate)
	{
		StringBuilder script = new StringBuilder();
		// The variables are declared first so that the cmdlet line can refer to them; loginUrl
		// fills all three URI variables and the protocol is fixed to SAMLP.
		script.append("$domainname = \"").append(domainName).append("\"\n")
			  .append("$logoffuri = \"").append(loginUrl).append("\"\n")
			  .append("$passivelogonuri = \"").append(loginUrl).append("\"\n")
			  .append("$cert = \"").append(certificate).append("\"\n")
			  .append("$issueruri = \"").append(loginUrl).append("\"\n")
			  .append("$protocol = \"SAMLP\"\n")
			  .append("Confirm-MsolDomain -DomainName $domainname -IssuerUri $issueruri -FederationBrandName $domainname -LogOffUri $logoffuri -PassiveLogOnUri $passivelogonuri -SigningCertificate $cert -PreferredAuthenticationProtocol $protocol\n");
		return script.toString();
	}

	private static String getSetDomainAuthScript(String domainName,
												 String loginUrl,
												 String certificate)
	{
		StringBuilder script = new StringBuilder();
		// Redeclares the same variables as getConfirmDomainScript, so this fragment also works on
		// its own, and after that fragment it only reassigns identical values.
		script.append("$domainname = \"").append(domainName).append("\"\n")
			  .append("$logoffuri = \"").append(loginUrl).append("\"\n")
			  .append("$passivelogonuri = \"").append(loginUrl).append("\"\n")
			  .append("$cert = \"").append(certificate).append("\"\n")
			  .append("$issueruri = \"").append(loginUrl).append("\"\n")
			  .append("$protocol = \"SAMLP\"\n")
			  .append("Set-MsolDomainAuthentication -DomainName $domainname -FederationBrandName $domainname -Authentication Federated -IssuerUri $issueruri -LogOffUri $logoffuri -PassiveLogOnUri $passivelogonuri -SigningCertificate $cert -PreferredAuthenticationProtocol $protocol\n");
		return script.toString();
	}
}
