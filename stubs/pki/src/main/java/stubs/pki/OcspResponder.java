/*
 * Stands in for the CA's OCSP responder that XAdES levels c to xl (and verify) ask over HTTP.
 * It answers each POSTed OCSPRequest (application/ocsp-request) with an OCSPResponse (application/ocsp-response)
 * made by BouncyCastle 1.46's BasicOCSPRespGenerator: "good" for every certificate asked, "revoked" (key
 * compromise) for the serial numbers given at start. Signed (SHA256withRSA, the
 * responder named by its subject) with the key of make-pki.sh's ocsp.p12 (password changeit), its chain included.
 *   java stubs.pki.OcspResponder PORT OCSP_P12 [REVOKED_SERIAL_HEX...]   (on the loopback address, any path)
 *   HttpServer OcspResponder.start(int port, String ocspP12, BigInteger... revoked)   (for tests in-process)
 */
package stubs.pki;

import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RespID;
import org.bouncycastle.ocsp.RevokedStatus;

public class OcspResponder {

    public static void main(String[] args) throws Exception {
        BigInteger[] revoked = new BigInteger[args.length - 2];
        for (int i = 2; i < args.length; i++) revoked[i - 2] = new BigInteger(args[i], 16);
        start(Integer.parseInt(args[0]), args[1], revoked);
        System.out.println("OCSP responder on http://127.0.0.1:" + args[0] + "/, revoked (hex): "
                + Arrays.toString(Arrays.copyOfRange(args, 2, args.length)));
    }

    public static HttpServer start(int port, String ocspP12, BigInteger... revoked) throws Exception {
        KeyStore.PrivateKeyEntry responder = TimestampServer.load(ocspP12);
        X509Certificate[] chain = Arrays.copyOf(responder.getCertificateChain(),
                responder.getCertificateChain().length, X509Certificate[].class);
        List<BigInteger> revokedList = Arrays.asList(revoked);
        return TimestampServer.serve(port, exchange -> {
            OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
            BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(
                    new RespID(chain[0].getSubjectX500Principal()));
            for (Req req : request.getRequestList()) {
                boolean isRevoked = revokedList.contains(req.getCertID().getSerialNumber());
                generator.addResponse(req.getCertID(), isRevoked
                        ? new RevokedStatus(new Date(0), CRLReason.keyCompromise) : CertificateStatus.GOOD);
            }
            return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
                    generator.generate("SHA256WITHRSA", responder.getPrivateKey(), chain, new Date(), "BC"))
                    .getEncoded();
        }, "application/ocsp-response");
    }
}
