package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The content of an eIDAS trusted list (ETSI TS 119 612): its territory and the certificates of
 * its trust services. The certificates are read from the digital identities of the services
 * (ServiceInformation/ServiceDigitalIdentity/DigitalId/X509Certificate); the signature of the
 * list itself is not checked here.
 */
public class TrustedListInfo {

	private final String territory;
	private final List<X509CertImpl> certificates = new ArrayList<>();

	/**
	 * Reads the list and writes each certificate, once, into the ZIP as "cert&lt;n&gt;.der".
	 *
	 * @param trustedList the XML of the trusted list
	 * @param additionalCerts further certificates to write into the ZIP; may be null
	 * @param serviceTypes receives the service type identifiers of the services the certificates
	 *            belong to
	 * @param zipOut receives the certificates
	 * @throws ParseException if the XML or a certificate cannot be parsed
	 * @throws IOException if the ZIP cannot be written
	 */
	public TrustedListInfo(byte[] trustedList, X509CertImpl[] additionalCerts, TreeSet<String> serviceTypes,
			ZipOutputStream zipOut) throws ParseException, IOException {
		XmlElement root = XmlParser.parse(trustedList);
		territory = findText(root, "SchemeTerritory");
		// Holds the hex DER of every certificate written, so the list and additionalCerts share
		// one dedup.
		Set<String> stored = new TreeSet<>();
		List<XmlElement> services = new ArrayList<>();
		// The search stops at a match, so ServiceInformation elements nested inside one are not
		// collected separately.
		collect(root, "ServiceInformation", services);
		for (XmlElement service : services) {
			// This is the first match anywhere in the service, trimmed; null if the service names
			// none.
			String serviceType = findText(service, "ServiceTypeIdentifier");
			List<XmlElement> identities = new ArrayList<>();
			collect(service, "ServiceDigitalIdentity", identities);
			for (XmlElement identity : identities) {
				List<XmlElement> encoded = new ArrayList<>();
				collect(identity, "X509Certificate", encoded);
				for (XmlElement element : encoded) {
					// All whitespace is removed before decoding, since the Base64 in the XML may
					// be wrapped or indented.
					byte[] der = Base64Codec.decode(element.getTextContent().replaceAll("\\s", ""));
					if (null == der) {
						throw new ParseException("The trusted list holds a certificate that is not Base64 encoded.", 0);
					}
					// A service type is recorded only when its certificate was new; a duplicate
					// certificate adds no type.
					if (addCertificate(new X509CertImpl(der), stored, zipOut) && null != serviceType) {
						serviceTypes.add(serviceType.trim());
					}
				}
			}
		}
		// The additional certificates come last. Their numbering continues after the list's, and
		// they add no service type.
		if (null != additionalCerts) {
			for (X509CertImpl certificate : additionalCerts) {
				addCertificate(certificate, stored, zipOut);
			}
		}
	}

	private boolean addCertificate(X509CertImpl certificate, Set<String> stored, ZipOutputStream zipOut) throws IOException {
		byte[] der = certificate.getEncoded();
		if (!stored.add(HexUtil.toHex(der))) {
			return false;
		}
		certificates.add(certificate);
		// Entries are numbered from 1 in the order added: the first is cert1.der.
		zipOut.putNextEntry(new ZipEntry("cert" + certificates.size() + ".der"));
		zipOut.write(der);
		zipOut.closeEntry();
		return true;
	}

	/**
	 * Depth-first in document order; the children of a match are not searched.
	 */
	private static void collect(XmlElement element, String localName, List<XmlElement> found) {
		for (XmlElement child : element.getChildren()) {
			if (localName.equals(child.getLocalName())) {
				found.add(child);
			} else {
				collect(child, localName, found);
			}
		}
	}

	private static String findText(XmlElement element, String localName) {
		List<XmlElement> found = new ArrayList<>();
		collect(element, localName, found);
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}

	/**
	 * @return the territory the list names, e.g. "DE", or null
	 */
	public String getTerritory() {
		return territory;
	}

	/**
	 * @return the certificates written into the ZIP, each once
	 */
	public List<X509CertImpl> getCertificates() {
		return Collections.unmodifiableList(certificates);
	}
}
