package belvadex.core.trust;

public class VerifyResult
{
	// the verification report as HTML
	public String report = null;
	// the Filename of the signed data object, null if none
	public String fileName = null;

	public VerifyResult(SignerBase signer)
	{
	}
}
