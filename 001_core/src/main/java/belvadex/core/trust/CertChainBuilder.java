/*
 * Builds certificate chains against a set of trusted CA certificates loaded once at class load
 * from bundled resources. buildChain keeps asking findIssuer for the next certificate, starting
 * from the given one. It then requires the last certificate to be self-signed and throws if it is
 * not.
 */
package belvadex.core.trust;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import belvadex.core.TraceLog;
import belvadex.core.util.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class CertChainBuilder {
	
	static private ArrayList trustedCaCerts = null;
	
	static {
        // The provider must be registered before the "BC" certificate factory below is requested.
        Security.addProvider(new BouncyCastleProvider());
		
    	trustedCaCerts = new ArrayList();
    	try {
	    	CertificateFactory cf = 
	    		CertificateFactory.getInstance("X509","BC");
	    	Properties caProps = new Properties();
	    	caProps.load(new ByteArrayInputStream(ResourceLoader.loadResourceBytes("/resources/ca.properties")));
	    	// Each value names a file under /resources/ca/, and the keys are used only to
	    	// enumerate them. One try covers the whole loop, so the first failure stops loading
	    	// and keeps only the certificates added so far.
	    	Enumeration e = caProps.keys();
	    	while( e.hasMoreElements() ) {
	    		String key = (String)e.nextElement();
	    		String value = caProps.getProperty(key);
		    	X509Certificate cert = 
		    		(X509Certificate)cf.generateCertificate(
		    				new ByteArrayInputStream(ResourceLoader.loadResourceBytes("/resources/ca/"+value)));
		    	TraceLog.log("Loaded CA certificate " + cert.getSubjectDN());
		    	trustedCaCerts.add(cert);
	    	}
    	}catch(Exception ex){TraceLog.logError("TrustedPath exception", ex);}		
	}
	
	/**
	 * A self-issued certificate is returned only if it equals a trusted one, else null. Any other
	 * certificate gets the first trusted CA, in list order, whose public key verifies its
	 * signature, or null.
	 */
	public static X509Certificate findIssuer(X509Certificate c) {
		if( c.getIssuerDN().equals(c.getSubjectDN()) ) {
			for(X509Certificate cacert : (ArrayList<X509Certificate>)trustedCaCerts) {
				if( c.equals(cacert) ) return c;
			}
			return null;
		}
		
		for(X509Certificate cacert : (ArrayList<X509Certificate>)trustedCaCerts) {
			try {
				c.verify(cacert.getPublicKey());
				return cacert;
			} catch(Exception ex) {
			}
		}
		return null;
	}

	public static List buildChain(X509Certificate initcert) {
		List res = new ArrayList();
		res.add(initcert);
		X509Certificate c = initcert;
		while( true ) {
			X509Certificate previous = c;
			c = findIssuer(c);
			if( c == null )
				break;
			if( c == previous )
				break;
			res.add(c);
		}
		verifyChainComplete(res);
		return res;
	}

	private static boolean isSelfSigned(X509Certificate cert)
	{ 
	    if(cert.getIssuerX500Principal().getName("RFC2253").
	    	equals(cert.getSubjectX500Principal().getName("RFC2253")))
	        return true;
	    else
	        return false;
	}
	private static void verifyChainComplete(List chain)
	{
		try {
			if( !isSelfSigned(
					(X509Certificate)chain.get(
							chain.size()-1 )) )
				throw new Exception("no ha sido posible completar la cadena de certificados");
		}catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the original throwable propagate unchanged. The RuntimeException
		// return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
