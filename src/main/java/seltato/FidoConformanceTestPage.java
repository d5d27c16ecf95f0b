package seltato;

import java.sql.Connection;

/**
 * This class renders the page or html template for FIDOTest interoperability from https://webauthn.org
 */
public class FidoConformanceTestPage extends AdminPage 
{
	private String companyName;
	
	// ============================================================================================================
	public FidoConformanceTestPage(String companyName, SecSignIdWebServer request, Connection connection) 
	{		
		super(request, "fido_conformance_test_interop_webapp.html", connection);
		this.companyName = companyName;		
	}
	
	// ============================================================================================================	
	/*
	 * Fill placeholders in the source html template   
	 *
	 */
	@Override
	protected void fillPlaceholders(final StringBuilder pageContent)
	{		
		// An unset or empty company name falls back to a fixed default.
		String companyName = this.companyName;
		if(companyName == null || companyName.isEmpty())
			companyName = "Acme Software";
		
		String exampleCorpName = "EXAMPLE CORPORATION";
		// The template must contain this text. Otherwise idx is -1 and replace throws, which
		// render() only logs, and the URL below is then left unchanged.
		int idx = pageContent.indexOf(exampleCorpName);
		// Only the first occurrence is replaced.
		pageContent.replace(idx, idx + exampleCorpName.length(), companyName);
		
		// point the web app to this server's conformance test endpoint
		String fidoTestUrl = "https://webauthn.org";
		idx = pageContent.indexOf(fidoTestUrl);
		
		final String host = UrlBuilder
				.forOrganization(request.getOriginId())
				.appendPath("/rest/v2/FIDOConformanceTest")
				.build();
		// The same -1 rule applies to the URL marker.
		pageContent.replace(idx, idx + fidoTestUrl.length(), host);
	}
}
