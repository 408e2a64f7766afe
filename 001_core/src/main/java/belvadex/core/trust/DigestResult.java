/*
 * Carries a computed digest and its canonicalization algorithm; the signer argument is not stored.
 */
package belvadex.core.trust;

public class DigestResult
{
	public byte[] digestValue;
	public String c14nAlgorithm;

	public DigestResult(SignerBase signer, byte[] digestValue, String c14nAlgorithm)
	{
		this.digestValue = digestValue;
		this.c14nAlgorithm = c14nAlgorithm;
	}
}
