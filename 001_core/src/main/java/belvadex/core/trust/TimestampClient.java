/*
 * Requests RFC 3161 time stamps over HTTP and wraps the returned token. request hashes nothing
 * itself: it sends the given digest with an algorithm OID from the hash setting, an optional
 * policy, a nonce and a request for the server certificate. It then validates the reply against
 * that request. The other methods expose the token's bytes, certificates, signature check and
 * time.
 */
package belvadex.core.trust;

import belvadex.core.Settings;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

// An RFC 3161 client of the server at timestamp-url; request() returns the token
public class TimestampClient
{
	TimeStampToken token;

	TimestampClient(TimeStampToken token)
	{
		this.token = token;
	}
	@SneakyThrows
	public static TimestampClient request(byte[] digest)
	{
		// Normalizes the name, so "SHA-256", "sha256" and "SHA256" all match. Any other value,
		// including every SHA-1 spelling, selects SHA-1.
		String algorithm = Settings.getSetting(Settings.timestampHashAlgo).replace("-", "").toUpperCase();
		String oid = algorithm.equals("SHA256") ? TSPAlgorithms.SHA256 : algorithm.equals("SHA512") ? TSPAlgorithms.SHA512 : TSPAlgorithms.SHA1;
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		// Asks the server to embed its certificate in the token, which getCertStore can later
		// return.
		gen.setCertReq(true);
		String policy = Settings.getSetting(Settings.timestampPolicyOid);
		if( policy != null && policy.length() > 0 )
			gen.setReqPolicy(policy);
		// The nanosecond clock serves as the nonce, which validate checks the response echoes.
		TimeStampRequest req = gen.generate(oid, digest, BigInteger.valueOf(System.nanoTime()));
		TimeStampResponse resp = new TimeStampResponse(
			Credentials.post(Settings.getSetting(Settings.timestampUrl), "application/timestamp-query", req.getEncoded()));
		resp.validate(req);
		// A response carrying no token throws, reporting the server's status text.
		if( resp.getTimeStampToken() == null )
			throw new Exception("timestamp refused: " + resp.getStatusString());
		return new TimestampClient(resp.getTimeStampToken());
	}
	@SneakyThrows
	public byte[] getBytes()
	{
		return token.getEncoded();
	}
	public CertStore getCertStore(String type, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException
	{
		return token.getCertificatesAndCRLs(type, provider);
	}
	// throws unless the token is signed by cert
	public void verifyCertificate(X509Certificate cert, String provider) throws Exception
	{
		token.validate(cert, provider);
	}
	// the time of an encoded token, as yyyy-MM-dd HH:mm:ss UTC
	public static String parseTime(byte[] encodedToken) throws Exception
	{
		// The zone is fixed to UTC, so the result does not depend on the JVM's default time zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new TimeStampToken(new CMSSignedData(encodedToken)).getTimeStampInfo().getGenTime());
	}
}
