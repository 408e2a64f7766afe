/*
 * Signs a PDF with a visible signature. It loads the bytes, places a signature widget on the
 * configured page and rectangle, and lets PDFBox call back with the bytes to sign. The callback
 * answers with a detached CMS SignedData using SHA256withRSA and carrying the whole chain. The
 * widget's look comes from appearance, which builds a one-page template PDF that PDFBox takes in
 * as the visual signature. The result is saved as an incremental update, appended after the
 * unchanged original bytes.
 */
package belvadex.signature;

import belvadex.core.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

// A PDF signature field holding a detached CMS signature (adbe.pkcs7.detached), its widget on the page and
// rectangle of the pdf-signature-* settings, with the image of pdf-signature-image when set
public class PdfSigner
{
    public static byte[] sign(byte[] pdf, PrivateKey key, Certificate[] chain) throws Exception
    {
        PDDocument doc;
        try {
            doc = Loader.loadPDF(pdf);
        } catch( IOException ex ) {
            // Only load failures are rewrapped with a Spanish message; the original exception
            // stays as the cause.
            throw new Exception("el documento no es un PDF: " + ex.getMessage(), ex);
        }
        try( doc ) {
            X509Certificate cert = (X509Certificate)chain[0];
            String name = cert.getSubjectX500Principal().getName();
            // If the subject has no CN, the full subject string stays as the name.
            for( Rdn rdn : new LdapName(name).getRdns() )
                if( rdn.getType().equalsIgnoreCase("CN") )
                    name = rdn.getValue().toString();
            // The page setting counts from 1, so "1" selects index 0.
            int page = Integer.parseInt(Settings.getSetting(Settings.pdfSignaturePage).trim()) - 1;
            float llx = number(Settings.pdfSignatureLlx), lly = number(Settings.pdfSignatureLly);
            // The settings give two corners, but PDRectangle wants an origin plus a size. For
            // example, llx 100 and urx 300 give a width of 200.
            PDRectangle rect = new PDRectangle(llx, lly, number(Settings.pdfSignatureUrx) - llx,
                number(Settings.pdfSignatureUry) - lly);

            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(name);
            signature.setReason(Settings.getSetting(Settings.pdfSignatureReason));
            signature.setLocation(Settings.getSetting(Settings.pdfSignatureLocation));
            signature.setSignDate(Calendar.getInstance());
            try( SignatureOptions options = new SignatureOptions() ) {
                // The template uses the target page's media box, so the widget coordinates mean
                // the same on both.
                options.setVisualSignature(new ByteArrayInputStream(appearance(doc.getPage(page), rect, name)));
                options.setPage(page);
                // the JCA picks the provider that takes the key (SunPKCS11 for a token's key)
                doc.addSignature(signature, content -> {
                    try {
                        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
                        gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
                        // Passing false makes the signature detached: the content is hashed but
                        // not embedded, which matches the adbe.pkcs7.detached subfilter.
                        return gen.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                    } catch( Exception ex ) {
                        // The callback may only throw IOException, so other failures are wrapped
                        // with their cause kept.
                        throw new IOException(ex.getMessage(), ex);
                    }
                }, options);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Saving must happen inside the options block, because the visual signature is
                // read while saving and closing options releases it.
                doc.saveIncremental(out);
                return out.toByteArray();
            }
        }
    }

    private static float number(String setting)
    {
        return Float.parseFloat(Settings.getSetting(setting).trim());
    }

    // a one-page PDF whose signature field has the widget and its appearance: the image, or the signer's name
    private static byte[] appearance(PDPage page, PDRectangle rect, String name) throws IOException
    {
        try( PDDocument template = new PDDocument() ) {
            PDPage templatePage = new PDPage(page.getMediaBox());
            template.addPage(templatePage);
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            // A new signature field comes with one widget, which carries both the rectangle and
            // the appearance.
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(rect);
            widget.setPage(templatePage);
            // The widget goes into the page's annotations and the field into the AcroForm; the
            // template holds the signature through both.
            templatePage.getAnnotations().add(widget);
            form.getFields().add(field);

            PDAppearanceStream stream = new PDAppearanceStream(template);
            // The appearance box uses the widget's own coordinates, starting at 0,0 with the
            // rectangle's size.
            stream.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            stream.setResources(new PDResources());
            String image = Settings.getSetting(Settings.pdfSignatureImage);
            try( PDPageContentStream cs = new PDPageContentStream(template, stream) ) {
                // An empty or unset image setting falls back to the text appearance.
                if( image != null && image.length() > 0 ) {
                    // The image is stretched to fill the whole box, ignoring its aspect ratio.
                    cs.drawImage(PDImageXObject.createFromFile(image, template), 0, 0, rect.getWidth(), rect.getHeight());
                } else {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 8);
                    // Text starts 4 units from the left and 12 below the top, for example at y 38
                    // in a box 50 high. The second line sits 10 units lower.
                    cs.newLineAtOffset(4, rect.getHeight() - 12);
                    cs.showText("Firmado por");
                    cs.newLineAtOffset(0, -10);
                    cs.showText(name);
                    cs.endText();
                }
                // Insetting the border by half a unit keeps the default one-unit stroke inside the
                // box.
                cs.addRect(0.5f, 0.5f, rect.getWidth() - 1, rect.getHeight() - 1);
                cs.stroke();
            }
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(stream);
            widget.setAppearance(ap);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            return out.toByteArray();
        }
    }
}
