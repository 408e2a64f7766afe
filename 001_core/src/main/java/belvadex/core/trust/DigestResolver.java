/*
 * Lets XML signature processing resolve one fixed URI to a precomputed digest. The digest's Base64
 * text is served as the reference data, so nothing is fetched.
 */
package belvadex.core.trust;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

import java.util.Base64;

// Resolves a reference whose digest is already computed (detached signatures of a hash)
public class DigestResolver extends ResourceResolverSpi
{
	String uri;
	byte[] digest;

	public DigestResolver(String uri, byte[] digest)
	{
		this.uri = uri;
		this.digest = digest;
	}
	public boolean engineCanResolveURI(ResourceResolverContext context)
	{
		// Matches only the exact URI string given at construction.
		return uri.equals(context.uriToResolve);
	}
	public XMLSignatureInput engineResolveURI(ResourceResolverContext context)
	{
		return new XMLSignatureInput(Base64.getEncoder().encodeToString(digest));
	}
}
