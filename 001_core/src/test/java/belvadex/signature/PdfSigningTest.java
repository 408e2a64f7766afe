/*
 * Tests PDF signing with SignatureEngine against a PKCS#11 token that a shell script builds once
 * before any test runs. Each test writes its input into a fresh temporary directory, and the
 * engine helper then builds an engine, points it at that input and an output file there, and
 * starts its crypto. The first test signs page 2 of a blank three-page PDF with a rectangle,
 * reason, location and image. It reloads the output with PDFBox, verifies the CMS signature with
 * BouncyCastle and checks the widget's page, position and drawn image. The second test feeds
 * non-PDF bytes and expects a failure with no output file.
 */
package belvadex.signature;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.core.Settings;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The SoftHSM2 token of SigningTest's setup: make-pki.sh into target/pki (SOFTHSM2_CONF from the pom)
class PdfSigningTest {
	/**
	 * JUnit gives each test its own empty directory here, so the input and output names can repeat
	 * across tests.
	 */
	@TempDir File dir;

	@BeforeAll
	static void token() throws Exception {
		// The script's output and errors both go to target/make-pki.log, and only a zero exit code
		// lets the tests run.
		assertEquals(0, new ProcessBuilder("bash", "../stubs/pki/make-pki.sh", "target/pki").redirectErrorStream(true)
			.redirectOutput(new File("target/make-pki.log")).start().waitFor());
		// This is a global setting, so it holds for every test in the class and for whatever
		// engine reads it afterwards.
		Settings.setSetting(Settings.cryptoPkcs11Libs, "/usr/lib/softhsm/libsofthsm2.so");
	}

	SignatureEngine engine(String in, byte[] data, String out) throws Exception {
		Files.write(new File(dir, in).toPath(), data);
		// Standard input is replaced before the engine is built, so any read of System.in during
		// setup gets this one line instead of blocking on the console.
		System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
		SignatureEngine engine = new SignatureEngine();
		engine.initialize();
		engine.setInputOutput("file", new File(dir, in).getPath(), "file", new File(dir, out).getPath());
		// The engine's last error is the failure message, so a token or PIN problem shows its
		// cause.
		assertTrue(engine.initializeCrypto(), engine.getLastError());
		return engine;
	}

	@Test
	void signsPageTwoInTheRectangleWithImageAndTheSignatureVerifies() throws Exception {
		// A new TYPE_INT_RGB image is all black, and the test only needs some picture to be drawn.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "sello.png"));
		// The page number is one-based: "2" is checked later as doc.getPage(1). The rectangle runs
		// from (300, 50) to (450, 120), so it is 150 by 70 points.
		String[][] settings = {{Settings.pdfSignaturePage, "2"}, {Settings.pdfSignatureLlx, "300"},
			{Settings.pdfSignatureLly, "50"}, {Settings.pdfSignatureUrx, "450"}, {Settings.pdfSignatureUry, "120"},
			{Settings.pdfSignatureReason, "Conforme"}, {Settings.pdfSignatureLocation, "Madrid"},
			{Settings.pdfSignatureImage, new File(dir, "sello.png").getPath()}};
		File pdf = new File(dir, "tres.pdf");
		try (PDDocument doc = new PDDocument()) {
			// Three pages, so page 2 is neither the first page nor the last.
			for (int i = 0; i < 3; i++) doc.addPage(new PDPage());
			doc.save(pdf);
		}
		SignatureEngine engine = engine("tres.pdf", Files.readAllBytes(pdf.toPath()), "firmado.pdf");
		// Properties are set after initializeCrypto and before sign.
		for (String[] s : settings) engine.setProperty(s[0], s[1]);
		assertTrue(engine.sign("pdf"), engine.getLastError());

		byte[] signed = Files.readAllBytes(new File(dir, "firmado.pdf").toPath());
		try (PDDocument doc = Loader.loadPDF(signed)) {
			// Only one signature was made, so the last signature dictionary is that one.
			PDSignature sig = doc.getLastSignatureDictionary();
			assertEquals("Conforme", sig.getReason());
			assertEquals("Madrid", sig.getLocation());
			// The signature is detached: the bytes covered by the ByteRange go in as the content,
			// and the Contents entry holds the CMS blob. Both are cut from the same output bytes.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signed)),
				sig.getContents(signed));
			SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
			// The signer's certificate is taken from the certificates inside the CMS itself,
			// matched by the signer's SID.
			X509Certificate cert = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "BC")
				.getCertificates(signer.getSID()).iterator().next();
			assertTrue(signer.verify(cert, "BC"));
			assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Juan Espanol"));

			PDAnnotationWidget widget = doc.getSignatureFields().get(0).getWidgets().get(0);
			// The widget's COS object must be the same object as an annotation on the zero-based
			// page 1, which is the second page.
			assertTrue(doc.getPage(1).getAnnotations().stream().anyMatch(a -> a.getCOSObject() == widget.getCOSObject()));
			PDRectangle r = widget.getRectangle();
			assertArrayEquals(new float[] {300, 50, 450, 120},
				new float[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()});
			// At least one XObject name in the appearance resources shows that the image was
			// placed in the appearance stream.
			assertTrue(widget.getAppearance().getNormalAppearance().getAppearanceStream().getResources()
				.getXObjectNames().iterator().hasNext(), "the image is drawn");
		}
	}

	@Test
	void notAPdfFails() throws Exception {
		SignatureEngine engine = engine("datos.pdf", "no soy un PDF".getBytes(), "firmado.pdf");
		assertFalse(engine.sign("pdf"));
		assertTrue(engine.getLastError().contains("PDF"), engine.getLastError());
		// A failed sign must not leave a partial output file behind.
		assertFalse(new File(dir, "firmado.pdf").exists());
	}
}
