/*
 * Holds the signer's key and certificate chain, and builds OCSP status queries sent by plain HTTP
 * POST. queryOcsp identifies the certificate by SHA-1 hashes of its issuer plus its serial, posts
 * the DER request through post and parses the reply. TimestampClient reuses post for its queries
 * too.
 */
package belvadex.core.trust;

import belvadex.core.Settings;
import belvadex.core.TraceLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;

// The signer's key and certificate chain, as loaded from the token
public class Credentials
{
	public X509Certificate signingCertificate;
	Key key;
	Certificate[] chain;

	public Credentials(Key key, Certificate[] chain)
	{
		this.key = key;
		this.chain = chain;
		// The first chain element must be the signer's X.509 certificate; an empty chain throws
		// here.
		this.signingCertificate = (X509Certificate)chain[0];
	}
	// the signing key
	public Key getSigningKey()
	{
		return key;
	}
	public Certificate[] getCertificateChain()
	{
		return chain;
	}
	// the OCSP response for the signing certificate, from va-universal-ocsp-url
	public OCSPResp getOcspResponse()
	{
		return queryOcsp(signingCertificate, Settings.getSetting(Settings.vaUniversalOcspUrl));
	}
	// asks the OCSP responder at url for the status of cert
	@SneakyThrows
	public static OCSPResp queryOcsp(X509Certificate cert, String url)
	{
		X509Certificate issuer = CertChainBuilder.findIssuer(cert);
		OCSPReqGenerator gen = new OCSPReqGenerator();
		// When no issuer is found, the certificate itself stands in the issuer position of the
		// request ID.
		gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuer != null ? issuer : cert, cert.getSerialNumber()));
		byte[] response = post(url, "application/ocsp-request", gen.generate().getEncoded());
		TraceLog.log("OCSP response from " + url + " for " + cert.getSubjectDN());
		// Malformed response bytes throw while parsing; SneakyThrows lets such checked exceptions
		// escape undeclared.
		return new OCSPResp(response);
	}
	static byte[] post(String url, String contentType, byte[] body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", contentType);
		try( OutputStream os = con.getOutputStream() ) {
			os.write(body);
		}
		// Any status other than 200 throws with the URL and code, so a non-200 body is never
		// handed to a caller.
		if( con.getResponseCode() != HttpURLConnection.HTTP_OK )
			throw new Exception(url + ": HTTP " + con.getResponseCode());
		try( InputStream is = con.getInputStream() ) {
			return is.readAllBytes();
		}
	}
}
