/*
 * Wraps one certificate from a signature, with an optional OCSP response, and reports its trust
 * status and an HTML description for verification reports. getStatus first requires a chain to a
 * trusted CA through CertChainBuilder. It then uses the stored response or fetches one with
 * Credentials.queryOcsp, and keeps the fetched response in the field for later calls.
 */
package belvadex.core.trust;

import belvadex.core.Language;
import belvadex.core.Settings;
import belvadex.core.TraceLog;

import java.security.cert.X509Certificate;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;

// A certificate found in a signature, with its OCSP status
public class CertInfo implements Handler
{
	X509Certificate certificate;
	OCSPResp ocspResponse;
	String ocspUrl;

	// ocspResponse null: asked at ocspUrl (null: va-universal-ocsp-url) when needed
	public CertInfo(X509Certificate certificate, OCSPResp ocspResponse, String ocspUrl)
	{
		this.certificate = certificate;
		this.ocspResponse = ocspResponse;
		this.ocspUrl = ocspUrl;
	}
	// 1 revoked by OCSP, 2 not chaining to a trusted CA, else 0
	public int getStatus()
	{
		try {
			CertChainBuilder.buildChain(certificate);
		} catch(Exception ex) {
			// Any chain failure counts as untrusted, and the OCSP step is then never reached.
			return 2;
		}
		try {
			if( ocspResponse == null )
				ocspResponse = Credentials.queryOcsp(certificate, ocspUrl != null ? ocspUrl : Settings.getSetting(Settings.vaUniversalOcspUrl));
			BasicOCSPResp basic = (BasicOCSPResp)ocspResponse.getResponseObject();
			// Only the first single response is read. A fetch or parse error is logged, and the
			// status falls through to 0.
			if( basic.getResponses()[0].getCertStatus() instanceof RevokedStatus )
				return 1;
		} catch(Exception ex) {
			TraceLog.logError("OCSP status unknown", ex);
		}
		return 0;
	}
	// the certificate as HTML for the report
	public String describe(boolean withIssuer, boolean withValidity)
	{
		String html = Language.get("GUI_SUBJECT").getText() + ": " + certificate.getSubjectX500Principal().getName("RFC2253") + "<br>";
		if( withIssuer )
			html += Language.get("GUI_ISSUER").getText() + ": " + certificate.getIssuerX500Principal().getName("RFC2253") + "<br>";
		html += Language.get("GUI_SERIALNUMBER").getText() + ": " + certificate.getSerialNumber() + "<br>";
		if( withValidity )
			html += Language.get("GUI_VALIDITY").getText() + ": " + certificate.getNotBefore() + " - " + certificate.getNotAfter() + "<br>";
		return html;
	}
}
