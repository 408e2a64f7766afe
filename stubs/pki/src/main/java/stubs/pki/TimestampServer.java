/*
 * Stands in for the RFC 3161 timestamp authority (TSA) that XAdES levels t to xl ask over HTTP.
 * It answers each POSTed TimeStampReq (application/timestamp-query) with a TimeStampResp
 * (application/timestamp-reply) made by BouncyCastle 1.46's TimeStampTokenGenerator, signed with the TSA key of
 * make-pki.sh's tsa.p12 (password changeit), the TSA certificate included when asked (certReq); SHA-256 signer digest.
 *   java stubs.pki.TimestampServer PORT TSA_P12      (listens on the loopback address, any path)
 *   HttpServer TimestampServer.start(int port, String tsaP12)   (for tests in-process; stop it with stop(0))
 */
package stubs.pki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimestampServer {

    /** The TSA's default policy, when the request names none. */
    public static final String POLICY = "1.3.6.1.4.1.99999.1.1";

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("timestamp server on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port, String tsaP12) throws Exception {
        KeyStore.PrivateKeyEntry tsa = load(tsaP12);
        X509Certificate cert = (X509Certificate) tsa.getCertificate();
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsa.getPrivateKey(), cert,
                TSPAlgorithms.SHA256, POLICY);
        tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        AtomicLong serial = new AtomicLong(System.currentTimeMillis());
        return serve(port, exchange -> {
            TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
            synchronized (responses) {
                return responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date(), "BC")
                        .getEncoded();
            }
        }, "application/timestamp-reply");
    }

    interface Answer { byte[] answer(HttpExchange exchange) throws Exception; }

    /** An HttpServer on the loopback address whose every path answers with {@code answer}; 400 when it throws. */
    static HttpServer serve(int port, Answer answer, String contentType) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = answer.answer(exchange);
            } catch (Exception e) {
                body = String.valueOf(e).getBytes("UTF-8");
                status = 400;
            }
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? contentType : "text/plain");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The key entry of a make-pki.sh keystore (password changeit), with its chain; adds the BC provider. */
    static KeyStore.PrivateKeyEntry load(String p12) throws Exception {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, password);
        }
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias))
                return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password));
        }
        throw new IllegalArgumentException("no key in " + p12);
    }
}
