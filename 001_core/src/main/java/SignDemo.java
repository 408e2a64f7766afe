/*
 * Runs one signing pass through a SignatureEngine and prints its results. main hands a new engine
 * to runSignTest, which initializes it, sets level "none", binds file input and output,
 * initializes crypto, signs with "xades-sign-enveloping", and prints the crypto result, the sign
 * result and the last error.
 */
import belvadex.signature.SignatureEngine;

public class SignDemo {

    public final static String pdfPath = "/home/demo/Escritorio/data_30KB.pdf";
    public final static String signedXmlPath = "/home/demo/Escritorio/data_30KB-signed.xml";
    public static void main(String[] args) {
        final SignatureEngine obj = new SignatureEngine();
        runSignTest(obj);
    }

    /**
     * Follows the same call order as runSignTest, but sets no level, uses the "pdf" operation and
     * discards every result.
     */
    public static void signPdf(final SignatureEngine obj) {

        obj.initialize();
        obj.setInputOutput("file",pdfPath, "file",signedXmlPath);
        obj.initializeCrypto();
        obj.sign("pdf");
    }

    public static void runSignTest(final SignatureEngine obj) {
        obj.initialize();
        obj.setSignatureLevel("none");
        obj.setInputOutput("file",pdfPath, "file",signedXmlPath);
        // The crypto result is only printed, so sign still runs when it is false.
        boolean check = obj.initializeCrypto();
        System.out.println("cryptoOk: "+check);
        boolean ok = obj.sign("xades-sign-enveloping");
        System.out.println("ok: "+ok);
        String error = obj.getLastError();
        System.out.println("ultimo error: " +error);

    }

}
