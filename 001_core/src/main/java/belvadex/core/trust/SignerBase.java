package belvadex.core.trust;

// What every signer shares: the signer's credentials and the signature level
// (0 none, 1 bes, 2 t, 3 c, 4 x, 5 xl)
public class SignerBase
{
	protected Credentials credentials = null;
	protected int level = 0;

	public Credentials credentials()
	{
		return credentials;
	}
	public void setCredentials(Credentials credentials)
	{
		this.credentials = credentials;
	}
	public int getLevel()
	{
		return level;
	}
	public void setLevel(int level)
	{
		this.level = level;
	}
}
