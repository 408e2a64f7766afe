/*
 * Tests signing end to end against a test PKI built by a script. pki() creates the keys in
 * target/pki, loads the signer credentials and CA, starts a timestamp server and two OCSP
 * responders on free ports, and points the static Settings at them. Tests then sign with
 * XadesSigner at various levels or through SignatureEngine, inspect the XML text and verify it.
 * Tests that change an OCSP URL or the library list restore it in finally, because the other tests
 * rely on those values.
 */
package belvadex.core.trust;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.core.Settings;
import belvadex.signature.SignatureEngine;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RespID;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.pki.OcspResponder;
import stubs.pki.TimestampServer;

// Runs stubs/pki/make-pki.sh into target/pki (SOFTHSM2_CONF points there, see the pom) and starts the stand-in
// timestamp server and OCSP responders on loopback ports.
class SigningTest {
	/**
	 * A small document with an Id attribute, used both as content and for the "#a1" reference
	 * tests.
	 */
	static final String XML = "<doc><a Id=\"a1\">uno</a><b>dos</b></doc>";
	static Credentials credentials;
	static X509Certificate ca;
	static String goodOcsp, revokingOcsp;
	@TempDir File dir;

	/**
	 * The port is read from the bound address, because the servers start on port 0 to get a free
	 * one.
	 */
	static String url(HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	@BeforeAll
	static void pki() throws Exception {
		// The script must exit with 0, and its output goes to target/make-pki.log. The relative
		// paths require the module folder as the working directory.
		assertEquals(0, new ProcessBuilder("bash", "../stubs/pki/make-pki.sh", "target/pki").redirectErrorStream(true)
			.redirectOutput(new File("target/make-pki.log")).start().waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("target/pki/signer.p12"), "changeit".toCharArray());
		credentials = new Credentials(ks.getKey("signer", "changeit".toCharArray()), ks.getCertificateChain("signer"));
		ca = (X509Certificate) ks.getCertificate("ca");
		// Port 0 lets the system choose a port, so runs do not clash.
		Settings.setSetting(Settings.timestampUrl, url(TimestampServer.start(0, "target/pki/tsa.p12")));
		goodOcsp = url(OcspResponder.start(0, "target/pki/ocsp.p12"));
		// This responder reports the signer's serial as revoked; only the verification failure
		// test points at it.
		revokingOcsp = url(OcspResponder.start(0, "target/pki/ocsp.p12", credentials.signingCertificate.getSerialNumber()));
		Settings.setSetting(Settings.vaUniversalOcspUrl, goodOcsp);
		// The first library does not exist, so initializeCrypto must skip it and reach the
		// softhsm2 library.
		Settings.setSetting(Settings.cryptoPkcs11Libs, "/nonexistent/lib.so;/usr/lib/softhsm/libsofthsm2.so");
	}

	/**
	 * Each call builds a fresh signer sharing the static credentials; level 0 instances are used
	 * only for verifying and parsing.
	 */
	XadesSigner signer(int level) {
		XadesSigner x = new XadesSigner();
		x.setCredentials(credentials);
		x.setLevel(level);
		return x;
	}

	String write(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	@Test
	void engineSignsXlOnTheTokenAndTheSignatureVerifies() throws Exception {
		String in = write("original.xml", XML.getBytes()), out = new File(dir, "firma.xml").getPath();
		// The PIN for TextCallbackHandler is placed on standard input before initializeCrypto
		// reads it.
		System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
		SignatureEngine engine = new SignatureEngine();
		engine.initialize();
		engine.setSignatureLevel("xl");
		engine.setInputOutput("file", in, "file", out);
		assertTrue(engine.initializeCrypto(), engine.getLastError());
		assertTrue(engine.sign("xades-sign-enveloping"), engine.getLastError());
		// Verifies the written output file; the report must name the signer and mention the time
		// stamp.
		VerifyResult r = signer(0).verify(out);
		assertEquals("original.xml", r.fileName);
		assertTrue(r.report.contains("Juan Espanol") && r.report.contains("sello de tiempo"), r.report);
		// An unknown format fails, and its name appears in the error.
		assertFalse(engine.sign("cades"));
		assertTrue(engine.getLastError().contains("cades"));
	}

	@Test
	void engineWithoutTokenFails() throws Exception {
		// Only the missing library remains, so no token can be found.
		Settings.setSetting(Settings.cryptoPkcs11Libs, "/nonexistent/lib.so");
		try {
			SignatureEngine engine = new SignatureEngine();
			engine.initialize();
			engine.setInputOutput("file", write("in.xml", XML.getBytes()), "file", new File(dir, "out.xml").getPath());
			assertFalse(engine.initializeCrypto());
			assertFalse(engine.getLastError().isEmpty());
			assertFalse(engine.sign("xades-sign-enveloping"));
			// A failed sign must not create the output file.
			assertFalse(new File(dir, "out.xml").exists());
		} finally {
			Settings.setSetting(Settings.cryptoPkcs11Libs, "/nonexistent/lib.so;/usr/lib/softhsm/libsofthsm2.so");
		}
	}

	@Test
	void eachLevelAddsItsProperties() throws Exception {
		// Marker elements in level order: level n must contain the first n+1 markers and none
		// after them. For example, level 2 has SignatureValue, SignedProperties and
		// SignatureTimeStamp but no CompleteRevocationRefs.
		String[] added = {"ds:SignatureValue", "xades:SignedProperties", "xades:SignatureTimeStamp",
			"xades:CompleteRevocationRefs", "xades:SigAndRefsTimeStamp", "xades:RevocationValues"};
		for (int level = 0; level <= 5; level++) {
			String xml = new String(signer(level).signAttached(XML.getBytes(), false, "doc.xml"));
			for (int i = 0; i < added.length; i++)
				assertEquals(i <= level, xml.contains("<" + added[i]), "level " + level + ": " + added[i]);
		}
		// Signs two references, one by Id and one by XPath, at level 5, and checks that the OCSP
		// value is embedded.
		String xp = signer(5).signXPath(XML, new String[] {"#a1", "/doc/b"}, "#a1", XadesSigner.EXCL_OMIT_COMMENTS_TRANSFORM);
		assertTrue(xp.contains("<xades:EncapsulatedOCSPValue"));
		assertNotNull(signer(5).verify(write("xp.xml", xp.getBytes())).report);
	}

	@Test
	void levelXFollowsTheXadesSchemaAndStampsSha256() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("target/pki/ocsp.p12"), "changeit".toCharArray());
		X509Certificate ocsp = (X509Certificate) ks.getCertificate("ocsp");
		HttpServer byKey = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A responder that identifies itself by key hash rather than by name, so the test can
		// check how the OCSPRef ResponderID is written.
		byKey.createContext("/", ex -> { // an OCSP responder identified by its key hash
			try {
				BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(ocsp.getPublicKey());
				// Every requested certificate is answered as good.
				for (Req r : new OCSPReq(ex.getRequestBody().readAllBytes()).getRequestList()) gen.addResponse(r.getCertID(), CertificateStatus.GOOD);
				byte[] b = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, gen.generate("SHA256WITHRSA",
					(PrivateKey) ks.getKey("ocsp", "changeit".toCharArray()), null, new Date(), "BC")).getEncoded();
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			} catch (Exception e) {
				// Any failure answers 500 with no body.
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		byKey.start();
		Settings.setSetting(Settings.vaUniversalOcspUrl, url(byKey));
		String xml;
		try {
			xml = new String(signer(4).signAttached(XML.getBytes(), false, "doc.xml"));
		} finally {
			// Restored in finally, so later tests see the usual responder even if signing throws.
			Settings.setSetting(Settings.vaUniversalOcspUrl, goodOcsp);
			byKey.stop(0);
		}
		assertTrue(xml.indexOf("<xades:SignedProperties") < xml.indexOf("<xades:UnsignedProperties"), xml);
		String keyHash = Base64.getEncoder().encodeToString(new RespID(ocsp.getPublicKey()).toASN1Object().getKeyHash());
		// The ByKey value must equal the Base64 SHA-1 key hash that BouncyCastle computes for the
		// responder's public key.
		assertTrue(xml.contains("<xades:OCSPRef><xades:OCSPIdentifier><xades:ResponderID><xades:ByKey>" + keyHash + "</xades:ByKey>"), xml);
		// The digest of the referenced OCSP response is expected to use SHA-1.
		assertTrue(xml.contains("</xades:OCSPIdentifier><xades:DigestAlgAndValue><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/><ds:DigestValue>"), xml);
		Matcher m = Pattern.compile("<xades:EncapsulatedTimeStamp[^>]*>([^<]+)<").matcher(xml);
		// Level 4 carries two time stamps, the signature one and SigAndRefsTimeStamp, and both
		// must carry the SHA-256 OID.
		for (int i = 0; i < 2; i++) {
			assertTrue(m.find(), xml);
			assertEquals("2.16.840.1.101.3.4.2.1", new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode(m.group(1))))
				.getTimeStampInfo().getMessageImprintAlgOID());
		}
	}

	// run by nonAsciiIsWrittenAsUtf8 in a JVM whose default charset is ISO-8859-1: signs into the folder a[0]
	public static void main(String[] a) throws Exception {
		// Runs in a separate JVM whose default charset is ISO-8859-1, and loads the credentials
		// itself because pki() does not run there.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("target/pki/signer.p12"), "changeit".toCharArray());
		XadesSigner x = new XadesSigner();
		x.setCredentials(new Credentials(ks.getKey("signer", "changeit".toCharArray()), ks.getCertificateChain("signer")));
		// The text holds a non-ASCII character, so the output shows whether the written bytes
		// depend on the default charset.
		Files.write(new File(a[0], "att.xml").toPath(), x.signAttached("<doc>a\u00f1o</doc>".getBytes("UTF-8"), false, "doc.xml"));
		Files.writeString(new File(a[0], "xp.xml").toPath(), x.signXPath("<doc>a\u00f1o</doc>", new String[] {"/doc"}, "/doc", XadesSigner.OMIT_COMMENTS_TRANSFORM));
	}

	@Test
	void nonAsciiIsWrittenAsUtf8() throws Exception {
		// Launches main in a new JVM with the same classpath, passing the temporary folder, and
		// requires exit code 0.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
			System.getProperty("java.class.path"), SigningTest.class.getName(), dir.getPath()).inheritIO().start().waitFor());
		for (String f : new String[] {"att.xml", "xp.xml"}) {
			// Files.readString decodes as UTF-8, so the character must come back intact.
			assertTrue(Files.readString(new File(dir, f).toPath()).contains(">a\u00f1o<"), f);
			assertNotNull(signer(0).verify(new File(dir, f).getPath()).report);
		}
	}

	@Test
	void hashDetachedSignsTheGivenDigest() throws Exception {
		// The detached hash reference must carry exactly this digest, in Base64, under the URI
		// urn:detached.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest("hola".getBytes());
		String xml = new String(signer(1).signHashDetached(hash, "h"));
		assertTrue(xml.contains("URI=\"urn:detached\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/><ds:DigestValue>"
			+ Base64.getEncoder().encodeToString(hash) + "<"), xml);
	}

	@Test
	void binaryIsEmbeddedAndExtracted() throws Exception {
		// Non-XML bytes are embedded; extractData must return them unchanged, and verify must
		// report the given file name.
		String f = write("bin.xml", signer(1).signAttached(new byte[] {1, 2, 3}, false, "data.bin"));
		assertArrayEquals(new byte[] {1, 2, 3}, signer(0).extractData(f));
		assertEquals("data.bin", signer(0).verify(f).fileName);
	}

	@Test
	void envelopedStaysInTheDocumentAndEachCertificateIsParsed() throws Exception {
		byte[] signed = signer(1).signEnveloped(XML.getBytes(), "doc.xml");
		// The signature must be the last child of the root, with the original content unchanged
		// before it.
		assertTrue(new String(signed).matches("(?s).*<doc><a Id=\"a1\">uno</a><b>dos</b><ds:Signature .*</ds:Signature></doc>\\s*"));
		assertNotNull(signer(0).verify(write("env.xml", signed)).report);
		// Signing the already signed document again gives two signatures, and parsing that result
		// yields 2 entries.
		List entries = signer(0).parseCertificates(signer(1).signEnveloped(signed, "doc.xml")).getEntries();
		assertEquals(2, entries.size());
		String thrice = new String(signer(1).signEnveloped(signer(1).signEnveloped(signed, "doc.xml"), "doc.xml"));
		// Signature Ids count the signatures already in the document, so the third one becomes
		// Signature-3.
		assertTrue(thrice.contains("Id=\"Signature-3\""), thrice);
		assertTrue(((CertInfo) ((Listener) entries.get(0)).handler).describe(false, false)
			.contains(credentials.signingCertificate.getSubjectX500Principal().getName("RFC2253")));
	}

	@Test
	void detachedAndManifestReferenceTheirData() throws Exception {
		String det = new String(signer(1).signDetached(XML.getBytes(), "doc.xml"));
		// A detached signature refers to urn:detached and must not contain the content.
		assertTrue(det.contains("URI=\"urn:detached\"") && !det.contains("uno"), det);
		// The manifest reference carries a literal digest text. It is signed as attached content
		// with no file name, so verify reports a null fileName.
		String manifest = XadesSigner.buildManifest("urn:hola", "http://www.w3.org/2000/09/xmldsig#sha1", "AAAA");
		String man = new String(signer(1).signAttached(manifest.getBytes(), false, null));
		assertTrue(man.contains("<ds:Manifest Id=\"Manifest1\"><ds:Reference URI=\"urn:hola\">"), man);
		assertNull(signer(0).verify(write("man.xml", man.getBytes())).fileName);
	}

	@Test
	void xpathWithEncodingSignsUnderAnXPathParent() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><doc><a>uno</a><b>dos</b></doc>";
		// The signature goes under /doc/b, and the declared ISO-8859-1 encoding must still verify.
		String signed = signer(1).signXPathWithEncoding(xml, new String[] {"/doc"}, "/doc/b", XadesSigner.WITH_COMMENTS_TRANSFORM, "ISO-8859-1");
		assertTrue(signed.contains("<b>dos<ds:Signature"), signed);
		assertNotNull(signer(0).verify(write("xpe.xml", signed.getBytes())).report);
		String two = signer(0).signXPath(XML, new String[] {"/doc/b", "/doc"}, "/doc", XadesSigner.OMIT_COMMENTS_TRANSFORM);
		// Elements without an Id get generated autoid values, numbered by their position in the
		// reference list.
		assertTrue(two.matches("(?s).*<doc Id=\"autoid-\\d+-1\">.*<b Id=\"autoid-\\d+-0\">.*"), two);
	}

	@Test
	void chainStopsAtTrustedCaAndFailsWhenIncomplete() throws Exception {
		List chain = CertChainBuilder.buildChain(credentials.signingCertificate);
		// The chain ends at the trusted CA, and the CA on its own forms a one-element chain.
		assertEquals(List.of(credentials.signingCertificate, ca), chain);
		assertEquals(List.of(ca), CertChainBuilder.buildChain(ca));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		KeyPair other = kpg.generateKeyPair();
		X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
		gen.setSerialNumber(BigInteger.TEN);
		gen.setIssuerDN(new X500Principal("CN=Other CA"));
		gen.setSubjectDN(new X500Principal("CN=Other"));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(other.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// A certificate from an unknown issuer, so no chain can be built for it.
		X509Certificate untrusted = gen.generate(other.getPrivate());
		assertThrows(Exception.class, () -> CertChainBuilder.buildChain(untrusted));
	}

	@Test
	void verifyFailsOnChangedReferenceSignatureValueOrRevokedSigner() throws Exception {
		String xml = new String(signer(1).signAttached(XML.getBytes(), false, "doc.xml"));
		XadesSigner x = signer(0);
		// Changing the signed content breaks a reference digest.
		Exception e = assertThrows(Exception.class, () -> x.verify(write("r.xml", xml.replace("uno", "otro").getBytes())));
		assertTrue(e.getMessage().startsWith("Error verifying reference"), e.getMessage());
		// Takes the first 8 characters of the SignatureValue, so replacing them corrupts only the
		// value.
		String value = xml.split("<ds:SignatureValue[^>]*>")[1].substring(0, 8);
		e = assertThrows(Exception.class, () -> x.verify(write("s.xml", xml.replace(value, "AAAAAAAA").getBytes())));
		assertEquals("Document is modified or the signature is invalid", e.getMessage());
		// Points OCSP at the revoking responder, so verification must report revocation; the
		// setting is restored afterwards.
		Settings.setSetting(Settings.vaUniversalOcspUrl, revokingOcsp);
		try {
			e = assertThrows(Exception.class, () -> x.verify(write("v.xml", xml.getBytes())));
			assertEquals("Certificate is revoked.", e.getMessage());
		} finally {
			Settings.setSetting(Settings.vaUniversalOcspUrl, goodOcsp);
		}
	}

	@Test
	void signXPathChecksItsArguments() {
		// "C14N" is not one of the accepted transform constants.
		Exception e = assertThrows(Exception.class, () -> signer(1).signXPath(XML, new String[] {"#a1"}, "#a1", "C14N"));
		assertTrue(e.getMessage().startsWith("Invalid cannonicalizationAlgorithm"));
		// An Id that does not exist in the document is rejected, and the error names it.
		e = assertThrows(Exception.class, () -> signer(1).signXPath(XML, new String[] {"#a1"}, "#zz", XadesSigner.OMIT_COMMENTS_TRANSFORM));
		assertEquals("Cannot find reference '#zz'", e.getMessage());
	}
}
