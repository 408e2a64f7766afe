package belvadex.signature;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class PdfSigner
{
    public static byte[] sign(byte[] pdf, PrivateKey key, Certificate[] chain) throws Exception
    {
        throw new Exception("PDF signing not available");
    }
}
