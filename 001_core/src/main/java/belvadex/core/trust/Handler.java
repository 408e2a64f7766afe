package belvadex.core.trust;

// An entry that Handlers keeps (a certificate found in a signature, ...)
public interface Handler
{
}
