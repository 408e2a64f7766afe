/*
 * Produces an XL-level enveloping XAdES signature from one file into another. The OCSP and
 * timestamp service properties are set before crypto setup and signing, and the last error is
 * printed afterwards.
 */
import belvadex.signature.SignatureEngine;

public class SignXlDemo {

    public static void main(String[] args) {
        final SignatureEngine obj = new SignatureEngine();        
        signXlWithTimestamp(obj);
    }

    public static void signXlWithTimestamp(final SignatureEngine obj) {
        obj.initialize();
        obj.setSignatureLevel("xl");
        obj.setInputOutput("file","/home/demo/Escritorio/original.xml", "file","/home/demo/Escritorio/firma.xml");
        obj.setProperty("va-universal-ocsp-url","http://ocsp.example:8094");
        obj.setProperty("timestamp-url", "http://ocsp.example:8093/");
        obj.initializeCrypto();
        obj.sign("xades-sign-enveloping");
        // The results of initializeCrypto and sign are ignored, so this error text is the only
        // outcome shown.
        String error = obj.getLastError();
        System.out.println("ultimo error: " +error);

    }

}
