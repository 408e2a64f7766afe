/*
 * Builds and checks XML signatures that carry XAdES qualifying properties. Apache Santuario
 * supplies the XML-DSig core, and Bouncy Castle supplies OCSP and ASN.1 data. The four public sign
 * methods pick a mode and pass the input to buildSignature; signXPathWithEncoding signs chosen
 * parts of an existing document. Every signing path runs in the same order: create the signature
 * and KeyInfo, add signed qualifying properties and their reference, mark Id attributes, sign,
 * then append unsigned properties one level at a time. Each higher level reads elements written by
 * the lower ones. verify, extractData and parseCertificates read signed files back.
 */
package belvadex.core.trust;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Base64;

import belvadex.core.Language;
import belvadex.core.Settings;
import belvadex.core.TraceLog;
import belvadex.core.util.Base642;
import belvadex.core.util.OperatingSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.apache.xerces.dom.DeferredDocumentImpl;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.DigesterOutputStream;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xml.security.utils.UnsyncBufferedOutputStream;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Takes credentials() and getLevel() from SignerBase. Level thresholds used throughout: above 0
 * adds qualifying properties, above 1 a signature timestamp, above 2 complete certificate and
 * revocation references, above 3 a timestamp over the signature and those references, above 4
 * certificate and revocation values. Because every check uses "greater than", reaching one level
 * implies every lower step has already run.
 */
public class XadesSigner extends SignerBase {

	/**
	 * Names accepted by signXPathWithEncoding's canonicalizationAlgorithm argument; each maps to a
	 * canonicalization URI there. ENVELOPED_SIGNATURE_TRANSFORM is not among the accepted names,
	 * so passing it leads to the "Invalid" exception.
	 */
	public static final String WITH_COMMENTS_TRANSFORM = "TRANSFORM_C14N_WITH_COMMENTS";
	public static final String OMIT_COMMENTS_TRANSFORM = "TRANSFORM_C14N_OMIT_COMMENTS";
	public static final String EXCL_OMIT_COMMENTS_TRANSFORM = "TRANSFORM_C14N_EXCL_OMIT_COMMENTS";
	public static final String EXCL_WITH_COMMENTS_TRANSFORM = "TRANSFORM_C14N_EXCL_WITH_COMMENTS";
	public static final String ENVELOPED_SIGNATURE_TRANSFORM = "TRANSFORM_C14N_ENVELOPED_SIGNATURE";
	/**
	 * Prefixed element names written with createElementNS under XADES_NAMESPACE, or under the
	 * XML-DSig namespace for the two ds: entries. The prefix is part of each name, so the output
	 * always uses "xades:" and "ds:".
	 */
	private static final String ENCAPSULATED_TIMESTAMP_TAG = "xades:EncapsulatedTimeStamp";
	private static final String INCLUDE_TAG = "xades:Include";
	private static final String SIGNATURE_TIMESTAMP_TAG = "xades:SignatureTimeStamp";
	private static final String UNSIGNED_SIGNATURE_PROPERTIES_TAG = "xades:UnsignedSignatureProperties";
	private static final String UNSIGNED_PROPERTIES_TAG = "xades:UnsignedProperties";
	private static final String CLAIMED_ROLE_TAG = "xades:ClaimedRole";
	private static final String CLAIMED_ROLES_TAG = "xades:ClaimedRoles";
	private static final String SIGNER_ROLE_TAG = "xades:SignerRole";
	private static final String SP_URI_TAG = "xades:SPURI";
	private static final String SIG_POLICY_QUALIFIER_TAG = "xades:SigPolicyQualifier";
	private static final String SIG_POLICY_QUALIFIERS_TAG = "xades:SigPolicyQualifiers";
	private static final String SIG_POLICY_ID_TAG = "xades:SigPolicyId";
	private static final String SIGNATURE_POLICY_ID_TAG = "xades:SignaturePolicyId";
	private static final String SIGNATURE_POLICY_IDENTIFIER_TAG = "xades:SignaturePolicyIdentifier";
	private static final String ISSUER_SERIAL_TAG = "xades:IssuerSerial";
	private static final String CERT_DIGEST_TAG = "xades:CertDigest";
	private static final String CERT_TAG = "xades:Cert";
	private static final String SIGNING_CERTIFICATE_TAG = "xades:SigningCertificate";
	private static final String SIGNING_TIME_TAG = "xades:SigningTime";
	private static final String SIGNED_SIGNATURE_PROPERTIES_TAG = "xades:SignedSignatureProperties";
	private static final String SIGNED_PROPERTIES_TAG = "xades:SignedProperties";
	private static final String QUALIFYING_PROPERTIES_TAG = "xades:QualifyingProperties";
	private static final String SIG_POLICY_HASH_TAG = "xades:SigPolicyHash";
	private static final String COUNTER_SIGNATURE_TAG = "xades:CounterSignature";
	private static final String COMPLETE_CERTIFICATE_REFS_TAG = "xades:CompleteCertificateRefs";
	private static final String COMPLETE_REVOCATION_REFS_TAG = "xades:CompleteRevocationRefs";
	private static final String CERT_REFS_TAG = "xades:CertRefs";
	private static final String OCSP_REFS_TAG = "xades:OCSPRefs";
	private static final String OCSP_REF_TAG = "xades:OCSPRef";
	private static final String OCSP_IDENTIFIER_TAG = "xades:OCSPIdentifier";
	private static final String RESPONDER_ID_TAG = "xades:ResponderID";
	private static final String PRODUCED_AT_TAG = "xades:ProducedAt";
	private static final String BY_NAME_TAG = "xades:ByName";
	private static final String IDENTIFIER_TAG = "xades:Identifier";
	private static final String DESCRIPTION_TAG = "xades:Description";
	private static final String DIGEST_ALG_AND_VALUE_TAG = "xades:DigestAlgAndValue";
	private static final String DIGEST_METHOD_TAG = "ds:DigestMethod";
	private static final String DIGEST_VALUE_TAG = "ds:DigestValue";
	private static final String KEY_HASH_TAG = "xades:ByKey";

	/**
	 * Namespace used for every XAdES element created here. Type and Encoding URIs written
	 * elsewhere use the 01903/v1.2.2 form, and isXadesElement accepts both namespaces when
	 * searching.
	 */
	private static final String XADES_NAMESPACE = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * Modes passed to buildSignature. DETACHED_HASH_MODE treats its input bytes as an already
	 * computed digest rather than as the document.
	 */
	public static final int ENVELOPED_MODE = 1;
	public static final int ENVELOPING_MODE = 2;
	public static final int DETACHED_MODE = 3;

	public static final int DETACHED_HASH_MODE = 4;

	/**
	 * Digest URIs returned by toDigestUri for the three Java algorithm names it recognises.
	 */
	private static final String SHA1_URI = "http://www.w3.org/2000/09/xmldsig#sha1";
	private static final String SHA256_URI = "http://www.w3.org/2001/04/xmlenc#sha256";
	private static final String SHA512_URI = "http://www.w3.org/2001/04/xmlenc#sha512";

	static {
		// Set before Santuario is initialised, so base64 text the library writes, such as
		// SignatureValue, has no line breaks. Init.init must run once before any XMLSignature,
		// Transforms or MessageDigestAlgorithm is created.
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
		org.apache.xml.security.Init.init();
	}

	/**
	 * Writes the DOM through Xerces' XMLSerializer into a StringWriter, then encodes the resulting
	 * text as UTF-8. Every public sign method returns its document through this method.
	 */
	private static byte[] serialize(Document doc) throws IOException {
		OutputFormat format = new OutputFormat(doc);
		StringWriter sw = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(sw, format);
		serializer.serialize(doc);
		return sw.toString().getBytes("UTF-8");
	}

	/**
	 * Detaches every element whose qualified name is exactly "ds:Signature" and collects it in
	 * nodeList, in document order. A matched element is not searched further. The next sibling is
	 * read before recursing because the current child may be removed, which would end a plain
	 * getNextSibling walk.
	 */
	private void removeSignatures(Node node, ArrayList nodeList) {
		if((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("ds:Signature"))) {
			nodeList.add(node);
			node.getParentNode().removeChild(node);
		} else {
			for(Node n=node.getFirstChild(), next; n!=null; n=next) {
				next = n.getNextSibling();
				removeSignatures(n, nodeList);
			}
		}
	}
	
	/**
	 * Depth-first search returning the first element, in document order, whose qualified name
	 * equals name. With a null id only the name is checked.
	 */
	private Element findElementByIdAndName(Node node, String name, String id) {
		if((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals(name)) && (id == null || (node.getAttributes()!=null && node.getAttributes().getNamedItem("Id")!=null && node.getAttributes().getNamedItem("Id").equals(id)))) {
			return (Element) node;
		} else {
			NodeList nl = node.getChildNodes();
			for(int i=0; i<nl.getLength(); i++) {
				Element r = findElementByIdAndName(nl.item(i), name, id);
				if(r!=null) return r;
			}
			return null;
		}
	}

	/**
	 * Pre-order search for the first element whose "Id" or, failing that, "id" attribute equals
	 * id. Returns null when nothing matches. signXPathWithEncoding uses it for parent references
	 * written as "#value".
	 */
	private Element findElementById(Node node, String id) {
		if(node.getNodeType() == Node.ELEMENT_NODE && node.getAttributes()!=null) {
			if(node.getAttributes().getNamedItem("Id")!=null && node.getAttributes().getNamedItem("Id").getNodeValue().equals(id)) {
				return (Element)node;
			}
			if(node.getAttributes().getNamedItem("id")!=null && node.getAttributes().getNamedItem("id").getNodeValue().equals(id)) {
				return (Element)node;
			}
		}
		NodeList nl = node.getChildNodes();
		for(int i=0; i<nl.getLength(); i++) {
			Element r = findElementById(nl.item(i), id);
			if(r!=null) return r;
		}
		return null;
	}

	/**
	 * Enveloping signature: the data goes inside a ds:Object of a new signature document. With
	 * encodeDocument true, or when the bytes are not XML, the content is stored as base64 text.
	 */
	public byte[] signAttached(byte[] document, boolean encodeDocument, String fileName) throws CMSException, OCSPException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateEncodingException, ParserConfigurationException, XMLSecurityException, SAXException {
		return serialize(buildSignature(document, ENVELOPING_MODE, encodeDocument, fileName));
	}

	/**
	 * Enveloped signature: the input must be XML, and the new ds:Signature is added under its root
	 * element.
	 */
	public byte[] signEnveloped(byte[] document, String fileName) throws CMSException, OCSPException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateEncodingException, ParserConfigurationException, XMLSecurityException, SAXException {
		return serialize(buildSignature(document, ENVELOPED_MODE, false, fileName));
	}

	/**
	 * Detached signature over the document bytes. Only a digest of the data enters the output.
	 */
	public byte[] signDetached(byte[] document, String fileName) throws CMSException, OCSPException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateEncodingException, ParserConfigurationException, XMLSecurityException, SAXException {
		TraceLog.log("xades::signDettached_");
		return serialize(buildSignature(document, DETACHED_MODE, false, fileName));
	}
		
	/**
	 * Detached signature where the caller supplies the digest value instead of the data.
	 * Canonicalization is chosen by the "hash-canonizexmlwithcomments" setting.
	 */
	public byte[] signHashDetached(byte[] hash, String fileName) throws CMSException, OCSPException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateEncodingException, ParserConfigurationException, XMLSecurityException, SAXException {
		TraceLog.log("xades::signHashDettached_");
		return serialize(buildSignature(hash, DETACHED_HASH_MODE, false, fileName));
	}

	/**
	 * Shared builder for the four modes; each branch returns the finished DOM. The per-level steps
	 * after sign() run in ascending order because addSigAndRefsTimestamp and
	 * findTimestampSignerCertificate canonicalize the SignatureTimeStamp and Complete*Refs
	 * elements, which exist only after the lower levels ran.
	 */
	private Document buildSignature(byte[] document, int mode, boolean encodeDocument, String fileName) throws CMSException, OCSPException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateEncodingException, ParserConfigurationException, XMLSecurityException, SAXException
	{
		// The stream is consumed once, either by parseElement in enveloping mode or by db.parse in
		// enveloped mode; the detached branches work from the byte array instead.
		InputStream is = OperatingSystem.toStream(document);

		// When the flag is set, a reference to "#KeyInfo" is added in every mode, so the
		// certificate and key in KeyInfo are covered by the signature value.
		boolean protectKeyInfo = Settings.isFlagSet("signature-protectkeyinfo");	
		String c14nAlgorithm;
		// Selects inclusive c14n with or without comments. It applies to embedded XML content and
		// to the enveloped reference, but not to SignedProperties, which always use c14n without
		// comments.
		if(Settings.isFlagSet("signature-canonizexmlwithcomments")) {
			c14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
		} else {
			c14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		}
		
		Element rootQP = null;			

		Document doc = null;
        org.apache.xml.security.Init.init();
	        
	    // The factory is namespace aware because Santuario locates ds: elements by namespace.
	    // External general and parameter entities are not loaded while the input is parsed.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	    DocumentBuilder db = factory.newDocumentBuilder();
	    
	    // The setting holds a Java digest name such as "SHA-256". toSignatureUri turns that one
	    // into the rsa-sha256 signature URI; an unrecognised value is passed through unchanged as
	    // the URI.
	    String digestAlgorithm = Settings.getSetting("signature-hashalgo");
	    String signatureAlgorithm = toSignatureUri(digestAlgorithm);
		// Suffix for generated Ids such as "Signature-1". Enveloping and detached outputs contain
		// a single signature, so it stays "1"; the enveloped branch recomputes it.
		String counter = "1";
		if(mode==ENVELOPING_MODE) {
	        doc = db.newDocument();
			XMLSignature sig = new XMLSignature(doc, "", signatureAlgorithm);
			// SignatureValue receives an Id so the SignatureTimeStamp's Include element can point
			// at it by URI "#DocumentSignatureValue-1".
			findDsigElement(sig.getElement(), "SignatureValue", null).setAttribute("Id", "DocumentSignatureValue-"+counter);
			Element rootEl = sig.getElement();
			rootEl.setAttribute("Id", "Signature-"+counter);
			doc.appendChild(rootEl);
			Transforms transforms = new Transforms(doc);
			sig.getSignedInfo().setId("SignedInfo");
			// Both the X.509 certificate and the public key go into KeyInfo. verify later reads
			// the certificate back from there.
			sig.addKeyInfo(credentials().signingCertificate);
			sig.addKeyInfo(credentials().signingCertificate.getPublicKey());
       		sig.getKeyInfo().setId("KeyInfo");
       		if(protectKeyInfo) sig.addDocument("#KeyInfo");     								
       		rootQP = null;
			// Qualifying properties must exist before signing because createQualifyingProperties
			// adds the SignedProperties reference to SignedInfo. The returned
			// UnsignedSignatureProperties element is where all later unsigned steps append.
			if(getLevel()>0) {
				rootQP = createQualifyingProperties(doc, sig, "Signature-"+counter);
			}
			// parseElement returns null for input that is not well-formed XML, which routes the
			// data into the base64 branch below.
			Element el = parseElement(is);
			// Input whose root is named "Manifest" or "*:Manifest", carries an Id, and was not
			// asked to be encoded is embedded as is. The reference points at that Id with the
			// Manifest type. For example, buildManifest's output has root "ds:Manifest" with Id
			// "Manifest1", so the reference URI becomes "#Manifest1".
			if (el != null && !encodeDocument && el.getAttributeNode("Id") != null && el.getNodeName()!=null && (el.getNodeName().equals("Manifest") || el.getNodeName().contains(":Manifest"))) {
				Element object = doc.createElement("ds:Object");
				String id = el.getAttribute("Id");
				object.appendChild(rootEl.getOwnerDocument().importNode(el, true));
				rootEl.appendChild(object);
				transforms.addTransform(c14nAlgorithm);
				sig.addDocument("#" + id, transforms, toDigestUri(digestAlgorithm), "SignedDataObject-Ref-" + counter, "http://www.w3.org/2000/09/xmldsig#Manifest");
			} else {
				Element object = doc.createElement("ds:Object");
				String id = "Object-" + counter;
				object.setAttribute("Id", id);
				if (fileName != null) {
					object.setAttribute("Filename", fileName);
				}
				// Base64 content is paired with the base64 transform, which decodes the text
				// during digesting, so the digest covers the original bytes. Parsed XML is
				// imported instead and canonicalized.
				if (encodeDocument || el == null) {
					transforms.addTransform("http://www.w3.org/2000/09/xmldsig#base64");
					object.setTextContent(new String(Base642.encodeToChars(document)));
				} else {
					transforms.addTransform(c14nAlgorithm);
					object.appendChild(object.getOwnerDocument().importNode(el, true));
				}
				rootEl.appendChild(object);
				sig.addDocument("#" + id, transforms, toDigestUri(digestAlgorithm), "SignedDataObject-Ref-"+counter, null);
			}

			// Registers every Id-like attribute as a DOM ID so Santuario can resolve "#Object-1",
			// "#KeyInfo" and "#Signature-1-SignedProperties" while computing reference digests;
			// without it those same-document references would not resolve.
			markIds(doc.getDocumentElement());
			sig.sign(credentials().getSigningKey());
			
			// These steps run after signing because they read the finished SignatureValue. They
			// write only unsigned properties, which no reference covers, so adding them leaves the
			// signature value valid.
			if(getLevel()>1) {
				addSignatureTimestamp(doc, sig, counter, rootQP);
			}
			if(getLevel()>2) {
				addCompleteReferences(doc, sig, counter, rootQP);
			}
			if(getLevel()>3) {
				addSigAndRefsTimestamp(sig, rootQP, counter);
			}
			if(getLevel()>4) {
				addCertificateValues(sig, rootQP, counter);
			}
			return doc;
		} else 
		if(mode==ENVELOPED_MODE) {
	   		// Unlike parseElement, this parse throws on input that is not XML, so enveloped mode
	   		// requires an XML document.
	   		doc = db.parse(is);

		    Element rootEl = doc.getDocumentElement();

		    // Existing signatures are detached before signing and their count sets the counter.
		    // For example, a document that already holds two ds:Signature elements gets Ids ending
		    // in "-3".
		    ArrayList signatureNodes = new ArrayList();
		    removeSignatures(rootEl, signatureNodes);		    
		    counter = ""+(signatureNodes.size()+1);

		    XMLSignature sig = new XMLSignature(doc, "", signatureAlgorithm);
			Element sigElement = sig.getElement();
			sigElement.setAttribute("Id", "Signature-"+counter);
		    // The new signature is appended as the last child of the root element.
		    rootEl.appendChild(sigElement);
		    findDsigElement(sig.getElement(), "SignatureValue", null).setAttribute("Id", "DocumentSignatureValue-"+counter);
			Transforms transforms = new Transforms(doc);
    		// Reference "" selects the whole document. After canonicalization, the XPath filter
    		// keeps only nodes with no ds:Signature ancestor-or-self, so the new signature, and
    		// any other signature element, is left out of the digest.
    		transforms.addTransform(c14nAlgorithm);
			XPathContainer xpContainer = new XPathContainer(doc);
    		xpContainer.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
    		xpContainer.setXPath("not(ancestor-or-self::ds:Signature)");
        	transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xpContainer.getElementPlusReturns());
        	sig.addDocument("", transforms, toDigestUri(digestAlgorithm));
			sig.addKeyInfo(credentials().signingCertificate);
			sig.addKeyInfo(credentials().signingCertificate.getPublicKey());
			sig.getKeyInfo().setId("KeyInfo");
       		if(protectKeyInfo) sig.addDocument("#KeyInfo");     								
       		rootQP = null;			
			if(getLevel()>0) {		
			    rootQP = createQualifyingProperties(doc, sig, "Signature-"+counter);	  		
		    }			
        	
			markIds(doc.getDocumentElement());
			sig.sign(credentials().getSigningKey());

			if(getLevel()>1) {			
				addSignatureTimestamp(doc, sig, counter, rootQP);
			}
			if(getLevel()>2) {
				addCompleteReferences(doc, sig, counter, rootQP);
			}
			if(getLevel()>3) {
				addSigAndRefsTimestamp(sig, rootQP, counter);
			}
			if(getLevel()>4) {
				addCertificateValues(sig, rootQP, counter);
			}
		    // Detached signatures are re-appended to the root element after the new one, whatever
		    // their original position. With earlier signatures A and B, the root ends with
		    // Signature-3, A, B.
		    for(Iterator i = signatureNodes.iterator(); i.hasNext(); ) {
		    	Node s = (Node)i.next();
		    	rootEl.appendChild(s);
	    	}
	    	return doc;	
        } else 
        if(mode==DETACHED_MODE || mode==DETACHED_HASH_MODE) {
        	// The data is never embedded in detached modes; only DigestResult's digestValue and
        	// c14nAlgorithm feed the reference.
        	DigestResult digests = null;
        	if(mode==DETACHED_MODE) {
        		digests = computeDocumentDigest(document, digestAlgorithm);
        	} else {		
        		// "0" selects c14n without comments and "1" selects c14n with comments. Any other
        		// value leaves hashC14nAlgorithm null, so no transform is declared for the
        		// supplied hash.
        		String hashCanonization = Settings.getSetting("hash-canonizexmlwithcomments");
        		String hashC14nAlgorithm = null;
        		if("0".equals(hashCanonization)) {
        			hashC14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";	
        		} else
        		if("1".equals(hashCanonization)) {
        			hashC14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
        		}				
        		// The supplied bytes are passed as the digest value, in the same argument position
        		// where computeDocumentDigest passes its computed digest.
        		digests = new DigestResult(this, document, hashC14nAlgorithm);
        	}        			
       		doc = db.newDocument();
  			XMLSignature sig = new XMLSignature(doc, "", signatureAlgorithm);
  			findDsigElement(sig.getElement(), "SignatureValue", null).setAttribute("Id", "DocumentSignatureValue-"+counter);
  			Element rootEl = sig.getElement();
  			rootEl.setAttribute("Id", "Signature-"+counter);
  			doc.appendChild(rootEl);
  			sig.getSignedInfo().setId("SignedInfo");
  			Transforms detachedTransforms = null;
  			// A transform is declared only when the digest was taken over canonical XML. Raw
  			// binary data or an unmatched hash setting produces a reference without transforms.
  			if(digests.c14nAlgorithm!=null) {
  				detachedTransforms = new Transforms(doc);
  				detachedTransforms.addTransform(digests.c14nAlgorithm);
  			}
  			sig.addKeyInfo(credentials().signingCertificate);
  			sig.addKeyInfo(credentials().signingCertificate.getPublicKey());
  			sig.getKeyInfo().setId("KeyInfo");
  			if(protectKeyInfo) sig.addDocument("#KeyInfo");     								
  			rootQP = null;		 				
	  		if(getLevel()>0) {
  				rootQP = createQualifyingProperties(doc, sig, "Signature-"+counter);
  			}
  			// The reference URI and optional Type come from settings; an empty type becomes null
  			// so no Type attribute is written. The registered DigestResolver is built from that
  			// URI and the precomputed digest, so resolving the reference during signing goes
  			// through it and not through the actual resource.
  			String refUri = Settings.getSetting("signature-dettached-ref-uri");
  			String refType = Settings.getSetting("signature-dettached-ref-type");
  			if("".equals(refType)) refType = null;
  			sig.addResourceResolver(new DigestResolver(refUri, digests.digestValue));
  			sig.addDocument(refUri, detachedTransforms, toDigestUri(digestAlgorithm), "SignedDataObject-Ref", refType);
  					
	  		markIds(doc.getDocumentElement());
	  		sig.sign(credentials().getSigningKey());

	  		if(getLevel()>1) {			
  				addSignatureTimestamp(doc, sig, counter, rootQP);
  			}
  			if(getLevel()>2) {
  				addCompleteReferences(doc, sig, counter, rootQP);
  			}
  			if(getLevel()>3) {
  				addSigAndRefsTimestamp(sig, rootQP, counter);
  			}
  			if(getLevel()>4) {
  				addCertificateValues(sig, rootQP, counter);
  			}			
  			return doc;
  		} else {
  			// Any mode other than the four constants yields null.
  			return null;
  		}
	}
	
	/**
	 * Builds a xades:Cert entry: a SHA-1 digest of the DER certificate, always SHA-1 regardless of
	 * settings, plus the issuer name in RFC 2253 form and the serial number in decimal.
	 * SigningCertificate and CompleteCertificateRefs both use it.
	 */
	private Element createCertElement(Document doc, X509Certificate x509cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		String algorithm = "SHA-1";
		Element certEl = doc.createElementNS(XADES_NAMESPACE, CERT_TAG);
		Element digestEl = doc.createElementNS(XADES_NAMESPACE, CERT_DIGEST_TAG);
		certEl.appendChild(digestEl);
		Element digestDigestEl = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestMethod");
	    digestDigestEl.setAttribute("Algorithm", toDigestUri(algorithm));
	    digestEl.appendChild(digestDigestEl);
	    Element digestValueDigestEl = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestValue");
	    MessageDigest digester = MessageDigest.getInstance(algorithm);	    
	    digestValueDigestEl.appendChild(doc.createTextNode(new String(Base642.encodeToChars(digester.digest(x509cert.getEncoded())))));
		digestEl.appendChild(digestValueDigestEl);		
		Element issuerSerialEl = doc.createElementNS(XADES_NAMESPACE, ISSUER_SERIAL_TAG);
		certEl.appendChild(issuerSerialEl);
		Element x509IssuerName = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509IssuerName");
		x509IssuerName.appendChild(doc.createTextNode(x509cert.getIssuerX500Principal().getName("RFC2253")));
		issuerSerialEl.appendChild(x509IssuerName);
		Element x509SerialNumber = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509SerialNumber");
		x509SerialNumber.appendChild(doc.createTextNode(x509cert.getSerialNumber().toString()));
		issuerSerialEl.appendChild(x509SerialNumber);		
		return certEl;
	}
	
	/**
	 * Builds ds:Object > QualifyingProperties with Target "#Signature-N" and Ids derived from
	 * signatureId. It appends the object to the signature and adds a SHA-1, c14n-without-comments
	 * reference to "#Signature-N-SignedProperties" with the SignedProperties type. It returns the
	 * UnsignedSignatureProperties element that all later unsigned steps append to.
	 */
	private Element createQualifyingProperties(Document doc, XMLSignature sig, String signatureId) throws NoSuchAlgorithmException, CertificateEncodingException, XMLSignatureException, TransformationException {
		String algorithm = "SHA-1";
		ObjectContainer xades = new ObjectContainer(doc);
		Element qualifyingProperties = doc.createElementNS(XADES_NAMESPACE, QUALIFYING_PROPERTIES_TAG);
		qualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES_NAMESPACE);
		qualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		qualifyingProperties.setAttribute("Target", "#" + signatureId);
		qualifyingProperties.setAttribute("Id", signatureId+"-QualifyingProperties");
		xades.appendChild(qualifyingProperties);
		Element unsignedProperties = doc.createElementNS(XADES_NAMESPACE, UNSIGNED_PROPERTIES_TAG);
		unsignedProperties.setAttribute("Id", signatureId+"-UnsignedProperties");
		qualifyingProperties.appendChild(unsignedProperties);
		Element unsignedSignatureProperties = doc.createElementNS(XADES_NAMESPACE, UNSIGNED_SIGNATURE_PROPERTIES_TAG);
		unsignedProperties.appendChild(unsignedSignatureProperties);
		Element signedProperties = doc.createElementNS(XADES_NAMESPACE, SIGNED_PROPERTIES_TAG);
		signedProperties.setAttribute("Id", signatureId+"-SignedProperties");
		// Inserted in front of UnsignedProperties so the signed part comes first, the order the
		// XAdES schema defines for QualifyingProperties.
		qualifyingProperties.insertBefore(signedProperties, unsignedProperties);	    
	    Element signedSignatureProperties = doc.createElementNS(XADES_NAMESPACE, SIGNED_SIGNATURE_PROPERTIES_TAG);
		signedProperties.appendChild(signedSignatureProperties);
		Element signingTime = doc.createElementNS(XADES_NAMESPACE, SIGNING_TIME_TAG);
		// Signing time is the current clock, formatted in GMT by formatDate.
		signingTime.appendChild(doc.createTextNode(formatDate(new Date())));
		signedSignatureProperties.appendChild(signingTime);	
	    Element signingCertificate = doc.createElementNS(XADES_NAMESPACE, SIGNING_CERTIFICATE_TAG);
        signingCertificate.appendChild(createCertElement(doc, credentials().signingCertificate));
		signedSignatureProperties.appendChild(signingCertificate);	    
	    addSignaturePolicy(doc, signedSignatureProperties);
	    // SignerRole is written only when the "signature-signerrole" setting is non-empty; its
	    // value becomes a single ClaimedRole.
	    if(Settings.getSetting("signature-signerrole").length()>0) {		    	         	
			Element signerRole = doc.createElementNS(XADES_NAMESPACE, SIGNER_ROLE_TAG);
			signedSignatureProperties.appendChild(signerRole);
		    Element claimedRoles = doc.createElementNS(XADES_NAMESPACE, CLAIMED_ROLES_TAG);
		    signerRole.appendChild(claimedRoles);
		    Element claimedRole = doc.createElementNS(XADES_NAMESPACE, CLAIMED_ROLE_TAG);
		    claimedRole.appendChild(doc.createTextNode(Settings.getSetting("signature-signerrole")));
		    claimedRoles.appendChild(claimedRole);
	    }
		// The object must be attached before addDocument so the "#...-SignedProperties" URI
		// resolves within the signature once markIds has registered the Id.
		sig.appendObject(xades);
		Transforms transforms = new Transforms(doc);
		transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		sig.addDocument("#" + signatureId + "-SignedProperties", transforms, toDigestUri(algorithm), signatureId + "-SignedProperties-Ref", "http://uri.etsi.org/01903/v1.2.2#SignedProperties");
		return unsignedSignatureProperties;
	}
		
	@SneakyThrows
	private void addSignaturePolicy(Document doc, Element sp) {
		if(Settings.isFlagSet("ades-add-policy")) {
			String policyIdentifier = Settings.getSetting("xades-signature-policy-id-identifier");
			String policyDescription = Settings.getSetting("xades-signature-policy-id-description");
			String policyHash = Settings.getSetting("xades-signature-policy-hash");
			String policyHashAlgorithm = Settings.getSetting("xades-signature-policy-hashalgo");
			String policyQualifierUri = Settings.getSetting("xades-signature-policy-qualifier-uri");
			if(policyIdentifier==null) throw new Exception("xades-signature-policy-id-identifier is null");
			if(policyDescription==null) throw new Exception("xades-signature-policy-id-description is null");
			if(policyHash==null) throw new Exception("xades-signature-policy-hash is null");
			if(policyHashAlgorithm==null) throw new Exception("xades-signature-policy-hashalgo is null");
			if(policyQualifierUri==null) throw new Exception("xades-signature-policy-qualifier-uri is null");				
			Element signaturePolicyIdentifier = doc.createElementNS(XADES_NAMESPACE, SIGNATURE_POLICY_IDENTIFIER_TAG);
			sp.appendChild(signaturePolicyIdentifier);
			Element signaturePolicyId = doc.createElementNS(XADES_NAMESPACE, SIGNATURE_POLICY_ID_TAG);
			signaturePolicyIdentifier.appendChild(signaturePolicyId);
			Element description = doc.createElementNS(XADES_NAMESPACE, DESCRIPTION_TAG);
	    	description.appendChild(doc.createTextNode(policyDescription));
			Element identifier = doc.createElementNS(XADES_NAMESPACE, IDENTIFIER_TAG);
	    	identifier.appendChild(doc.createTextNode(policyIdentifier));
	    	Element sigPolicyId = doc.createElementNS(XADES_NAMESPACE, SIG_POLICY_ID_TAG);
	    	sigPolicyId.appendChild(description);
	    	sigPolicyId.appendChild(identifier);
			signaturePolicyId.appendChild(sigPolicyId);
			Element sigPolicyHash = doc.createElementNS(XADES_NAMESPACE, SIG_POLICY_HASH_TAG);
			signaturePolicyId.appendChild(sigPolicyHash);
			Element digestMethod = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestMethod");
			digestMethod.setAttribute("Algorithm", toDigestUri(policyHashAlgorithm));
			sigPolicyHash.appendChild(digestMethod);		    
	    	Element digestValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestValue");
	    	digestValue.appendChild(doc.createTextNode(policyHash));
	    	sigPolicyHash.appendChild(digestValue);
	    	Element sigPolicyQualifiers = doc.createElementNS(XADES_NAMESPACE, SIG_POLICY_QUALIFIERS_TAG);
			signaturePolicyId.appendChild(sigPolicyQualifiers);			
			Element sigPolicyQualifier = doc.createElementNS(XADES_NAMESPACE, SIG_POLICY_QUALIFIER_TAG);
			sigPolicyQualifiers.appendChild(sigPolicyQualifier);		    
	    	Element spURI = doc.createElementNS(XADES_NAMESPACE, SP_URI_TAG);
	    	spURI.appendChild(doc.createTextNode(policyQualifierUri));
	    	sigPolicyQualifier.appendChild(spURI);
		}
	}
	    
	/**
	 * Adds SignatureTimeStamp under rootQP. It takes a digest of the SignatureValue element with
	 * the "timestamp-hashalgo" algorithm, requests a token for it from TimestampClient, and stores
	 * the token bytes base64-encoded. The Include URI matches the SignatureValue Id set in each
	 * signing path, so the counter passed here must equal the one used there.
	 */
	private void addSignatureTimestamp(Document doc, XMLSignature sig, String counter, Element rootQP) throws IOException, CanonicalizationException, XMLSignatureException {
		Element signatureTimestampEl = doc.createElementNS(XADES_NAMESPACE, SIGNATURE_TIMESTAMP_TAG);
		signatureTimestampEl.setAttribute("Id", "SignatureTimeStamp-"+counter);
		rootQP.appendChild(signatureTimestampEl);
		Element includeEl = doc.createElementNS(XADES_NAMESPACE, INCLUDE_TAG);
		includeEl.setAttribute("referencedData", "false");
		includeEl.setAttribute("URI", "#DocumentSignatureValue-"+counter);
		signatureTimestampEl.appendChild(includeEl);
		Element canonicalizationMethodEl = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod");
		canonicalizationMethodEl.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		signatureTimestampEl.appendChild(canonicalizationMethodEl);
		Element encapsulatedTimestampEl = doc.createElementNS(XADES_NAMESPACE, ENCAPSULATED_TIMESTAMP_TAG);
		signatureTimestampEl.appendChild(encapsulatedTimestampEl);
		// The SignatureValue must already be filled in, so this runs only after sig.sign().
		byte[] signatureValueDigest = computeSignatureValueDigest(sig, Settings.getSetting("timestamp-hashalgo"));    			
		byte[] signatureValueDigestTimestamp;			
		signatureValueDigestTimestamp = TimestampClient.request(signatureValueDigest).getBytes();
		encapsulatedTimestampEl.setTextContent(new String(Base642.encodeToChars(signatureValueDigestTimestamp)));
	}	

	/**
	 * Adds CompleteCertificateRefs, with one Cert entry per certificate in the credential chain,
	 * and CompleteRevocationRefs, which holds a single OCSPRef built from the credential's OCSP
	 * response. The OCSP digest uses the "signature-hashalgo" setting and covers the encoded
	 * BasicOCSPResp, not the outer OCSP response wrapper.
	 */
	private void addCompleteReferences(Document doc, XMLSignature sig, String counter, Element rootQP) throws OCSPException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException {
		String digestAlgorithm = Settings.getSetting("signature-hashalgo");
		OCSPResp ocsp = credentials().getOcspResponse();
		Certificate[] certchain = credentials().getCertificateChain();
		BasicOCSPResp basicResp = (BasicOCSPResp) ocsp.getResponseObject();
		Element completeCertificateRefsEl = doc.createElementNS(XADES_NAMESPACE, COMPLETE_CERTIFICATE_REFS_TAG);
		completeCertificateRefsEl.setAttribute("Id", "CompleteCertificateRefs-"+counter);
		rootQP.appendChild(completeCertificateRefsEl);
		Element refsEl = doc.createElementNS(XADES_NAMESPACE, CERT_REFS_TAG);
		completeCertificateRefsEl.appendChild(refsEl);
		for(Certificate cert : certchain) {
			refsEl.appendChild(createCertElement(doc, (X509Certificate) cert));
			TraceLog.log("XAdES_C_AddedCertificate=" + ((X509Certificate) cert).getSubjectDN().getName().toString());			    				
		}				
		Element completeRevocationRefsEl = doc.createElementNS(XADES_NAMESPACE, COMPLETE_REVOCATION_REFS_TAG);
		completeRevocationRefsEl.setAttribute("Id", "CompleteRevocationRefs-"+counter);
		rootQP.appendChild(completeRevocationRefsEl);
		Element ocspRefsEl = doc.createElementNS(XADES_NAMESPACE, OCSP_REFS_TAG);
		completeRevocationRefsEl.appendChild(ocspRefsEl);
		Element ocspRefEl = doc.createElementNS(XADES_NAMESPACE, OCSP_REF_TAG);
		ocspRefsEl.appendChild(ocspRefEl);			
		Element ocspIdentifierEl = doc.createElementNS(XADES_NAMESPACE, OCSP_IDENTIFIER_TAG);
		ocspRefEl.appendChild(ocspIdentifierEl);
		Element responderIDEl = doc.createElementNS(XADES_NAMESPACE, RESPONDER_ID_TAG);
		ocspIdentifierEl.appendChild(responderIDEl);
		// The responder is identified either by name, written as a ByName string, or by key hash,
		// written base64 as ByKey, depending on what responderIdValue returns.
		if(responderIdValue(basicResp) instanceof X509Name) {
			X509Name principal = (X509Name) responderIdValue(basicResp);
			Element byNameEl = doc.createElementNS(XADES_NAMESPACE, BY_NAME_TAG);
			responderIDEl.appendChild(byNameEl);
			byNameEl.setTextContent(principal.toString(false, X509Name.DefaultSymbols)); 
			TraceLog.log("XAdES_C_AddedOCSP=" + principal.toString(false, X509Name.DefaultSymbols));			    
		} else {
			ASN1OctetString octetString = (ASN1OctetString) responderIdValue(basicResp);
			Element keyHashEl = doc.createElementNS(XADES_NAMESPACE, KEY_HASH_TAG);	    		
			responderIDEl.appendChild(keyHashEl);
			keyHashEl.setTextContent(new String(Base642.encodeToChars(octetString.getOctets())));
			TraceLog.log("XAdES_C_AddedOCSPKeyhash=" + octetString.toString());			    
		}
		Element producedAtEl = doc.createElementNS(XADES_NAMESPACE, PRODUCED_AT_TAG);
		ocspIdentifierEl.appendChild(producedAtEl);
		producedAtEl.setTextContent(formatDate(basicResp.getProducedAt()));
		Element digestAlgAndValueEl = doc.createElementNS(XADES_NAMESPACE, DIGEST_ALG_AND_VALUE_TAG);
		ocspRefEl.appendChild(digestAlgAndValueEl);
		Element digestMethod = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", DIGEST_METHOD_TAG);
		digestMethod.setAttribute("Algorithm", toDigestUri(digestAlgorithm));
		digestAlgAndValueEl.appendChild(digestMethod);
		Element digestValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", DIGEST_VALUE_TAG);
		digestValue.setTextContent(new String(Base642.encodeToChars(Digests.digest(basicResp.getEncoded(), digestAlgorithm))));
		digestAlgAndValueEl.appendChild(digestValue);
	}
    
	/**
	 * Takes a digest over the canonical SignatureValue, SignatureTimeStamp,
	 * CompleteCertificateRefs and CompleteRevocationRefs, timestamps it and stores the DER token
	 * base64-encoded. All four elements must already exist, which holds because levels above 3
	 * also passed the levels above 1 and 2.
	 */
	private void addSigAndRefsTimestamp(XMLSignature sig, Element rootQP, String counter) throws IOException, NoSuchAlgorithmException,
			NoSuchProviderException, CanonicalizationException, TransformationException {
		TraceLog.log("adding XProperties...");
		Document doc = sig.getDocument();
		byte[] SigAndRefsDataDigest = computeDigest(sig, Settings.getSetting("timestamp-hashalgo"), "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		byte[] ts;
		ts = TimestampClient.request(SigAndRefsDataDigest).getBytes();
		Element sigAndRefsEl = createXadesElement(doc, "SigAndRefsTimeStamp", XADES_NAMESPACE);
		sigAndRefsEl.setAttribute("Id", "SigAndRefsTimeStamp-"+counter);
		rootQP.appendChild(sigAndRefsEl);
		Element canonicalizationMethodEl = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod");
		canonicalizationMethodEl.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		sigAndRefsEl.appendChild(canonicalizationMethodEl);
		Element encapsulatedTimestampEl = createXadesElement(doc, "EncapsulatedTimeStamp", XADES_NAMESPACE);
		sigAndRefsEl.appendChild(encapsulatedTimestampEl);
		encapsulatedTimestampEl.setAttribute("Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
		encapsulatedTimestampEl.setTextContent(new String(Base64.encode(ts)));
	}
	
	/**
	 * Adds CertificateValues and RevocationValues. It collects three certificate chains: the
	 * signer's, the signer of the first OCSP response for that chain, and the timestamp signer's.
	 * It encapsulates every certificate and queries OCSP once for each. Elements are collected in
	 * lists first and appended in that chain order.
	 */
	private void addCertificateValues(XMLSignature sig, Element rootQP, String counter) throws CMSException, OCSPException,
			IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateEncodingException, CanonicalizationException, TransformationException {
		TraceLog.log("adding XLProperties...");
		Document doc = sig.getDocument();
		Element xlValues = createXadesElement(doc, "CertificateValues", XADES_NAMESPACE);
		xlValues.setAttribute("Id", "CertificateValues-"+counter);
		rootQP.appendChild(xlValues);
		List signerCertChain = CertChainBuilder.buildChain(credentials().signingCertificate);
		List certList = createCertElements(counter, doc, signerCertChain);
		List ocspList = fetchOcspResponses(signerCertChain);
		List ocspSignerCertChain = new ArrayList();
		Iterator ocspIterator = ocspList.iterator();
		// only the chain of the first OCSP response's signer is added
		if(ocspIterator.hasNext()) {
			OCSPResp ocsp = (OCSPResp)ocspIterator.next();			
			X509Certificate signerCert = null;
			// The response's signer is taken to be the first certificate included in the response
			// whose public key verifies the response signature.
			X509Certificate[] certs = ((BasicOCSPResp) ocsp.getResponseObject()).getCerts("BC");
			for(X509Certificate crt : certs) {
				if(((BasicOCSPResp) ocsp.getResponseObject()).verify(crt.getPublicKey(), "BC")) {
					signerCert = crt;
					break;
				}
			}
			ocspSignerCertChain.addAll(CertChainBuilder.buildChain(signerCert));
			
		}		
		certList.addAll(createCertElements(counter, doc, ocspSignerCertChain));
		ocspList.addAll(fetchOcspResponses(ocspSignerCertChain));
    	// The timestamp signer is found by requesting a new token over the same data as the
    	// SigAndRefs timestamp.
    	X509Certificate signerCert = findTimestampSignerCertificate(sig);    	
		List timestampSignerCertChain = CertChainBuilder.buildChain(signerCert);				
		certList.addAll(createCertElements(counter, doc, timestampSignerCertChain));
		ocspList.addAll(fetchOcspResponses(timestampSignerCertChain));			
		for(Iterator i = certList.iterator(); i != null && i.hasNext();) {
			xlValues.appendChild((Element) i.next());
		}    	    	
		Element revocationValuesEl = createXadesElement(doc, "RevocationValues", XADES_NAMESPACE);
		revocationValuesEl.setAttribute("Id", "RevocationValues-"+counter);
		rootQP.appendChild(revocationValuesEl);
		// OCSPValues is added only when at least one response was collected. Each
		// EncapsulatedOCSPValue gets an Id made of counter, "-" and the hex SHA1 of the encoded
		// response.
		if(!ocspList.isEmpty()) {
			Element ocspListEl = createXadesElement(doc, "OCSPValues", XADES_NAMESPACE);
			revocationValuesEl.appendChild(ocspListEl);
			for (Iterator i = ocspList.iterator(); i.hasNext();) {
				OCSPResp ocsp = (OCSPResp) i.next();
				Element ocspEl = createXadesElement(doc, "EncapsulatedOCSPValue", XADES_NAMESPACE);
				ocspEl.setAttributeNS(null, "Id", ""
						+ counter
						+ "-"
						+ OperatingSystem.toHex(Digests.digest(ocsp.getEncoded(), "SHA1")));
				ocspEl.setTextContent(new String(Base642.encodeToChars(ocsp.getEncoded())));
				ocspListEl.appendChild(ocspEl);
			}
		}
	}
	
    /**
     * Recomputes the SigAndRefs digest, requests a token, and checks each certificate in that
     * token's store with verifyCertificate. A new token is requested for each candidate. The last
     * certificate that passes wins, and null is returned if none passes.
     */
    private X509Certificate findTimestampSignerCertificate(XMLSignature xmlSig) throws CMSException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CanonicalizationException, TransformationException {
 		byte[] stampedData = computeDigest(xmlSig, Settings.getSetting("timestamp-hashalgo"), "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
  		CertStore store = TimestampClient.request(stampedData).getCertStore("Collection", "BC");
     	X509Certificate signerCert = null;
  	    X509CertSelector target = new X509CertSelector();
     	for(Object c : store.getCertificates(target)) {
     		try {
    			TimestampClient.request(stampedData).verifyCertificate((X509Certificate) c, "BC");
	    		signerCert = (X509Certificate)c;
    		} catch(Exception e) {    			
    		}
		}
 	    return signerCert; 	    
    }

	/**
	 * The OCSP responder URL comes from the "va-universal-ocsp-url" setting and is used for every
	 * certificate.
	 */
	private List fetchOcspResponses(List signerCertChain) {
		String ocspUrl = Settings.getSetting("va-universal-ocsp-url");
		return fetchOcspResponsesFromUrl(signerCertChain, ocspUrl);
	}

	/**
	 * Queries OCSP once per certificate. The returned list has the same length and order as the
	 * chain, and an empty chain gives an empty list.
	 */
	private List fetchOcspResponsesFromUrl(List signerCertChain, String ocspUrl) {
		TraceLog.log("ocsp url: " + ocspUrl);
		List ocspList = new ArrayList();
		for(Iterator i=signerCertChain.iterator(); i.hasNext(); ) {
			X509Certificate cert = (X509Certificate)i.next();
			ocspList.add(credentials().queryOcsp(cert, ocspUrl));
		}
		return ocspList;
	}

	/**
	 * One EncapsulatedX509Certificate element per certificate, in chain order.
	 */
	private List createCertElements(String counter, Document doc, List signerCertChain) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException {
		List certList = new ArrayList();
		for(Iterator i=signerCertChain.iterator(); i.hasNext(); ) {
			X509Certificate cert = (X509Certificate)i.next();
			certList.add(createEncapsulatedCertElement(counter, doc, cert));
		}
		return certList;
	}

	/**
	 * The certificate is stored base64-encoded. Its Id is counter, a hyphen and the hex SHA1 of
	 * the DER encoding, so a certificate appearing in more than one chain gets the same Id each
	 * time.
	 */
	private Element createEncapsulatedCertElement(String counter, Document doc, Certificate cert) throws NoSuchAlgorithmException,
	NoSuchProviderException, CertificateEncodingException {
		Element el = createXadesElement(doc, "EncapsulatedX509Certificate", XADES_NAMESPACE);
		el.setTextContent(new String(Base64.encode(cert.getEncoded())));
		el.setAttributeNS(null, "Id", ""
				+ counter
				+ "-"
				+ OperatingSystem.toHex(Digests.digest(cert.getEncoded(), "SHA1")));
		return el;
	}

	/**
	 * Same as signXPathWithEncoding with no encoding, so the XML string is parsed from characters.
	 */
	public String signXPath(String xml, String[] xpathList, String signatureParentXPath, String canonicalizationAlgorithm) {
		return signXPathWithEncoding(xml, xpathList, signatureParentXPath, canonicalizationAlgorithm, null);
	}

	@SneakyThrows
	public String signXPathWithEncoding(String xml, String[] xpathList, String signatureParentXPath, String canonicalizationAlgorithm, String xmlEncoding) {
	
		String counter = ""+System.currentTimeMillis();
		String c14nAlgorithm = null;
		if(canonicalizationAlgorithm.equals(OMIT_COMMENTS_TRANSFORM)) {
			c14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		} else
		if(canonicalizationAlgorithm.equals(WITH_COMMENTS_TRANSFORM)) {
			c14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
		} else
		if(canonicalizationAlgorithm.equals(EXCL_OMIT_COMMENTS_TRANSFORM)) {
			c14nAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#";
		} else
		if(canonicalizationAlgorithm.equals(EXCL_WITH_COMMENTS_TRANSFORM)) {
			c14nAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
		} else {
			throw new Exception("Invalid cannonicalizationAlgorithm specified:'"+canonicalizationAlgorithm+"'");
		}
				
	    Document doc = null;

	    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    docBuilderFactory.setNamespaceAware(true);
	    docBuilderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
	    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	    DocumentBuilder db = docBuilderFactory.newDocumentBuilder();

	    // With an encoding, the string is converted to bytes in that encoding and parsed as bytes;
	    // otherwise it is read as characters through a StringReader.
	    if(xmlEncoding!=null && !xmlEncoding.equals("")) {
	    	doc = db.parse(new ByteArrayInputStream(xml.getBytes(xmlEncoding)));	
	    } else {
	    	doc = db.parse(new InputSource(new StringReader(xml)));
	    }
						
	    String digestAlgorithm = Settings.getSetting("signature-hashalgo");
	    String signatureAlgorithm = toSignatureUri(digestAlgorithm);
		Node signatureParent = null;

		// A parent written as "#value" is looked up by Id or id attribute. Anything else is
		// evaluated as an XPath against the document, and the first matching node is used.
		if(signatureParentXPath.startsWith("#")) {
			signatureParent = findElementById(doc.getDocumentElement(), signatureParentXPath.substring(1));
			if(signatureParent==null) {
				throw new Exception("Cannot find reference '"+signatureParentXPath+"'");
			}
		} else {
			XPathFactory xpfactory = XPathFactory.newInstance();
			XPath xpath = xpfactory.newXPath();
			XPathExpression expression = xpath.compile(signatureParentXPath);
			signatureParent = (Node) expression.evaluate(doc, XPathConstants.NODE);
			if(signatureParent==null) {
				throw new Exception("Cannot evaluate xpath expression '"+signatureParentXPath+"'");
			}	
		}
		
		ArrayList uriList = new ArrayList();
		int ident = 0;
		// A target starting with "#" is used verbatim as a reference URI. Otherwise the XPath's
		// first node is resolved to an element, with the document node standing for the root
		// element, and referenced through its Id, ID or id attribute.
		for(String xpath : xpathList) {
			if(!xpath.startsWith("#")) {
				XPathFactory xpfactory2 = XPathFactory.newInstance();
				XPath xpath2 = xpfactory2.newXPath();
				XPathExpression expression2 = xpath2.compile(xpath);
				Object targetNode = expression2.evaluate(doc, XPathConstants.NODE);
				if(targetNode==null) {
					throw new Exception("Cannot evaluate xpath expression '"+xpath+"'");
				}				
				Element targetElement = null;
				if(targetNode instanceof DeferredDocumentImpl) {
					targetElement = doc.getDocumentElement();
				} else {
					if(targetNode instanceof Element) {
						targetElement = (Element)targetNode;
					} else {
						throw new Exception("Cannot evaluate xpath expression '"+xpath+"'");
					}
				}				
				String idPropertyName = null;
				if(targetElement.hasAttribute("Id")) {
					idPropertyName = "Id";
				} else
				if(targetElement.hasAttribute("Id".toUpperCase())) {
					idPropertyName = "Id".toUpperCase();				
				} else
				if(targetElement.hasAttribute("Id".toLowerCase())) {
					idPropertyName = "Id".toLowerCase();
				}
				
				// Elements with no Id-like attribute get a generated Id "autoid-<millis>-0", "-1"
				// and so on. The index keeps Ids distinct within one call even when the
				// millisecond value repeats.
				if(idPropertyName==null) {
					String autoId = "autoid-" + System.currentTimeMillis() + "-" + ident++;
					targetElement.setAttributeNS("", "Id", autoId);
					uriList.add("#" + autoId);
				} else {
					uriList.add("#"+targetElement.getAttribute(idPropertyName));				
				}
			} else {
				uriList.add(xpath);
			}
		}

	    XMLSignature sig = new XMLSignature(doc, "", signatureAlgorithm);
		findDsigElement(sig.getElement(), "SignatureValue", null).setAttribute("Id", "DocumentSignatureValue-"+counter);
		Element rootEl = sig.getElement();
		rootEl.setAttribute("Id", "Signature-"+counter);
		// The signature is appended as the last child of the resolved parent. The
		// enveloped-signature transform on each reference removes it again when a target contains
		// that parent.
		signatureParent.appendChild(rootEl);
		sig.getSignedInfo().setId("SignedInfo-"+counter);
		sig.addKeyInfo(credentials().signingCertificate);
		sig.addKeyInfo(credentials().signingCertificate.getPublicKey());
   		sig.getKeyInfo().setId("KeyInfo-"+counter);
   		sig.addDocument("#KeyInfo-"+counter); //always protect KeyInfo
   		Element rootQP = null;
		if(getLevel()>0) {
			rootQP = createQualifyingProperties(doc, sig, "Signature-"+counter);
		} 
		for(Iterator i = uriList.iterator(); i.hasNext(); ) {
			Transforms transforms = new Transforms(doc);
			transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			transforms.addTransform(c14nAlgorithm);
			sig.addDocument((String)i.next(), transforms, toDigestUri(digestAlgorithm));
		}
		
		// Must run after all Ids, including generated ones, are in place and before signing, so
		// every "#..." URI resolves.
		markIds(doc.getDocumentElement());
		sig.sign(credentials().getSigningKey());

		if(getLevel()>1) {			
			addSignatureTimestamp(doc, sig, counter, rootQP);
		}
		if(getLevel()>2) {
			addCompleteReferences(doc, sig, counter, rootQP);
		}
		if(getLevel()>3) {
			addSigAndRefsTimestamp(sig, rootQP, counter);
		}
		if(getLevel()>4) {
			addCertificateValues(sig, rootQP, counter);
		}
		return new String(serialize(doc), "UTF-8");	
	}

	/**
	 * Digests the SignatureValue element by writing it through XMLSignatureInput into a
	 * DigesterOutputStream with the given Java algorithm name mapped to its URI. The buffered
	 * stream is flushed before the digest is read so no bytes are left behind.
	 */
	private byte[] computeSignatureValueDigest(XMLSignature sig, String algorithm) throws IOException, CanonicalizationException, XMLSignatureException {
		Document doc = sig.getDocument();
		Element svElement = findDsigElement(sig.getElement(), "SignatureValue", null);
		MessageDigestAlgorithm mda = MessageDigestAlgorithm.getInstance(doc, toDigestUri(algorithm));
		mda.reset();
		DigesterOutputStream c = new DigesterOutputStream(mda);
		OutputStream os = new UnsyncBufferedOutputStream(c);
		XMLSignatureInput output = new XMLSignatureInput(svElement);
		output.updateOutputStream(os);
		os.flush();
		return c.getDigestValue();
	}

	/**
	 * For XML input, the root element is canonicalized with the algorithm chosen by the comments
	 * flag and the canonical bytes are digested; that algorithm is returned so the reference can
	 * declare it. For non-XML input, the raw bytes are hashed directly and the algorithm is
	 * returned as null.
	 */
	private DigestResult computeDocumentDigest(byte[] document, String algorithm) throws IOException, NoSuchAlgorithmException, ParserConfigurationException, CanonicalizationException, XMLSignatureException, TransformationException {
		Element el = parseElement(OperatingSystem.toStream(document));
		if(el!=null) {
			String c14nAlgorithm;
			if(Settings.isFlagSet("signature-canonizexmlwithcomments")) {
				c14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
			} else {
				c14nAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			}
		    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		    builderFactory.setNamespaceAware(true);
		    builderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
	   		DocumentBuilder builder = builderFactory.newDocumentBuilder();
			MessageDigestAlgorithm mda = MessageDigestAlgorithm.getInstance(el.getOwnerDocument(), toDigestUri(algorithm));
			mda.reset();
			DigesterOutputStream c = new DigesterOutputStream(mda);
			OutputStream os = new UnsyncBufferedOutputStream(c);

			XMLSignatureInput output = new XMLSignatureInput(el);
			// The Transforms object needs an owner document, so a new empty one is created just to
			// hold the transform element.
			Document transformsDoc = builder.newDocument();
			Transforms sigTransform = new Transforms(transformsDoc);
			transformsDoc.appendChild(sigTransform.getElement());
			sigTransform.addTransform(c14nAlgorithm);
			output = sigTransform.performTransforms(output);
			output.updateOutputStream(os);
			os.flush();
			return new DigestResult(this, c.getDigestValue(), c14nAlgorithm);
		} else {
			MessageDigest msgDigest = MessageDigest.getInstance(algorithm);
			return new DigestResult(this, msgDigest.digest(document), null);
		}
	}

	/**
	 * Returns the root element, or null for any parse failure; callers use null to mean "not XML".
	 * External entities are not loaded.
	 */
	private Element parseElement(InputStream is) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
		} catch (Exception e) {
			return null;
		}
		return doc.getDocumentElement();
	}

	/**
	 * Maps "SHA-1", "SHA-256" and "SHA-512" to XML-DSig digest URIs; any other string is returned
	 * unchanged, so a setting may already hold a URI. For example, "SHA-256" becomes SHA256_URI.
	 */
	private String toDigestUri(String algorithm) {
		String uri = algorithm;
		if(algorithm.equals("SHA-1")) {
			uri = SHA1_URI;
		} else
		if(algorithm.equals("SHA-256")) {
			uri = SHA256_URI;
		} else
		if (algorithm.equals("SHA-512")) {
			uri = SHA512_URI;
		}
		return uri;
	}
	
	/**
	 * Maps the same three digest names to RSA signature URIs, returning other values unchanged.
	 */
	private String toSignatureUri(String algorithm) {
		String uri = algorithm;
		if(algorithm.equals("SHA-1")) {
			uri = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		} else
		if(algorithm.equals("SHA-256")) {
			uri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		} else
		if (algorithm.equals("SHA-512")) {
			uri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		}
		return uri;
	}

	/**
	 * Left-pads with zeros, then truncates to expectedLength keeping the leftmost characters. For
	 * example, (2, 7) gives "07", (3, 5) gives "005", and (2, 123) gives "12".
	 */
	private String padNumber(int expectedLength, int number) {
		StringBuffer buf = new StringBuffer();
		buf.append(number);
		while(buf.length()<expectedLength) {
			buf.insert(0,"0");
		}
		buf.setLength(expectedLength);
		return buf.toString();
	}

	/**
	 * Formats as year-month-dayThour:minute:second.millisZ in GMT. Month is zero-based in
	 * Calendar, hence the +1. Every field except the year is zero-padded, with milliseconds padded
	 * to three digits.
	 */
	private String formatDate(Date date) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));				
		calendar.setTime(date);
		StringBuffer buf = new StringBuffer(new Integer(calendar.get(calendar.YEAR)).toString());
		int month = calendar.get(calendar.MONTH)+1;
		buf.append("-" + padNumber(2,month));
		buf.append("-" + padNumber(2,calendar.get(calendar.DATE)));
		buf.append("T" + padNumber(2,calendar.get(calendar.HOUR_OF_DAY)));
		buf.append(":" + padNumber(2,calendar.get(calendar.MINUTE)));
		buf.append(":" + padNumber(2,calendar.get(calendar.SECOND)));
		buf.append("." + padNumber(3,calendar.get(calendar.MILLISECOND)) + "Z");
		return buf.toString();
	}
	
	/**
	 * Scans raw text instead of parsing XML. Splitting on the literal "<ds:X509Certificate>"
	 * leaves the text before the first tag in element 0, hence the loop from 1. Each piece up to
	 * the closing tag has CR and LF stripped, then is base64-decoded and parsed. Pieces that fail
	 * are skipped, and only the "ds" prefix is recognised.
	 */
	public Handlers parseCertificates(byte[] xml) throws java.security.cert.CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Handlers certList = new Handlers();
		String[] lines = (new String(xml)).split("<ds:X509Certificate>");
		for(int i=1; i<lines.length; i++) {
			try {
				String encodedDerData = lines[i].split("</ds:X509Certificate>")[0].replace("\n", "").replace("\r", "");
				X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base642.decodeToBytes(encodedDerData)));
				certList.add(new CertInfo(cert, null, null));
			} catch(Exception e) {
			}
		}
		return certList;
	}

	/**
	 * Requires exactly one ds:Signature in the file, otherwise it throws. Checks the KeyInfo
	 * certificate's status, then every reference digest, then the signature value, throwing on any
	 * failure. It builds an HTML report: a trust warning if the certificate is untrusted or
	 * outside its validity period, otherwise a success line, followed by an optional timestamp
	 * time and the signer description.
	 */
	@SneakyThrows
	public VerifyResult verify(String xmlFilePath) {
		
		VerifyResult result = new VerifyResult(this);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 
	    DocumentBuilder loadingDB = factory.newDocumentBuilder();
	    loadingDB.setErrorHandler(new IgnoreAllErrorHandler());

		Document xmldoc = loadingDB.parse(new FileInputStream(xmlFilePath));
		// Id attributes must be registered as DOM IDs before references like "#Object-1" can be
		// resolved during verification.
		markIds(xmldoc.getDocumentElement());
		Element nscontext = xmldoc.createElementNS(null,"namespaceContext");
		nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");		
		NodeList signElements = org.apache.xpath.XPathAPI.selectNodeList(xmldoc,"//ds:Signature",nscontext);
		if(signElements.getLength()==0 || signElements.getLength()>1) {		
			throw new Exception("Invalid document, SignatureElements.count="+signElements.getLength());
		}
		Element sigElement = (Element) signElements.item(0);
		XMLSignature signature = new XMLSignature(sigElement, "file://internal");
		X509Certificate x509cert = signature.getKeyInfo().getX509Certificate();
		CertInfo certInfo = new CertInfo(x509cert, null, null);
		int status = certInfo.getStatus();
		
		result.report = "";
		// Status 1 aborts verification; status 2 and a failing validity check both only add the
		// untrusted note and let verification continue.
		if(status==1) {
			throw new Exception("Certificate is revoked.");
		} else
		if(status==2) {
			result.report += "<b>"+Language.get("GUI_SIGNATUREISNOTTRUSTED").getText()+"</b><br><br>";
		} else {
			try {
				x509cert.checkValidity();
			} catch(Exception e) {
				result.report += "<b>"+Language.get("GUI_SIGNATUREISNOTTRUSTED").getText()+"</b><br><br>";
			}
		}

		for(int i=0; i<signature.getSignedInfo().getLength(); i++) {
			Reference ref = signature.getSignedInfo().item(i);
			if(!ref.verify()) {
				throw new Exception("Error verifying reference "+ref.getURI());
			}
		}
		
		if(!signature.checkSignatureValue(x509cert)) {
			throw new Exception("Document is modified or the signature is invalid");
		}    			
		
		result.fileName = null;

		for(int i=0; i<signature.getObjectLength(); i++) {
	    	ObjectContainer container = signature.getObjectItem(i);
			// Objects that do not start with QualifyingProperties supply the Filename. The XAdES
			// object adds the report lines, and the success header is written only when no trust
			// warning is already in the report.
			if(!"xades:QualifyingProperties".equals(container.getElement().getFirstChild().getNodeName())) {
				Node fileNameAttr = container.getElement().getAttributes().getNamedItem("Filename");
				result.fileName = fileNameAttr != null ? fileNameAttr.getNodeValue() : null;
			} else {
				if(result.report.length()==0)
					result.report += "<b>"+Language.get("GUI_SIGNATUREVERIFICATIONSUCCESS").getText()+"</b><br><br>";					
				nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES_NAMESPACE);
				// An XPath starting with "//" searches from the document root, not from the
				// container, so the first EncapsulatedTimeStamp anywhere in the file is used. A
				// token whose time cannot be parsed is skipped silently.
				NodeList nodes = org.apache.xpath.XPathAPI.selectNodeList(container.getElement(),"//xades:EncapsulatedTimeStamp", nscontext);
				if(nodes.getLength()>0) {
					try {
						String time = TimestampClient.parseTime(Base642.decodeToBytes(nodes.item(0).getChildNodes().item(0).getNodeValue()));
						result.report += "<b>"+Language.get("GUI_CONTAINSTIMESTAMPFROM").getText()+"</b>: "+time+"<br><br>";
					} catch(Exception e) {}
				}
				result.report += "<b>"+Language.get("GUI_SIGNER").getText()+"</b><br>";
				result.report += new CertInfo(x509cert, null, null).describe(true,true);
			}
		}
		if(result.report==null) {
			throw new Exception("Error parsing document ret.info is null");			
		}
		return result;
	}

	/**
	 * Returns the base64-decoded text of the first ds:Object under the first ds:Signature that
	 * does not start with QualifyingProperties, which matches the encoded-content layout written
	 * in enveloping mode. Throws if no such object exists.
	 */
	@SneakyThrows
	public byte[] extractData(String xmlFilePath) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    builder.setErrorHandler(new IgnoreAllErrorHandler());

		Document document = builder.parse(new FileInputStream(xmlFilePath));

		Element nsContext = document.createElementNS(null, "namespaceContext");
		nsContext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

		NodeList signElements = org.apache.xpath.XPathAPI.selectNodeList(document, "//ds:Signature", nsContext);
		Element sigElement = (Element) signElements.item(0);
		XMLSignature signature = new XMLSignature(sigElement, "file://internal");

		for (int i = 0; i < signature.getObjectLength(); i++) {
			ObjectContainer container = signature.getObjectItem(i);
			if (!"xades:QualifyingProperties".equals(container.getElement().getFirstChild().getNodeName())) {
				return org.apache.xml.security.utils.Base64.decode(container.getElement().getTextContent());
			}
		}
		throw new Exception("Unable to retrieve Object data");		
	}

	/**
	 * Builds a ds:Manifest string with Id "Manifest1" and one Reference, concatenating the
	 * arguments as given. Passed to signAttached without encoding, its root name and Id select the
	 * Manifest branch of buildSignature.
	 */
	public static String buildManifest(String resourceURI, String digestAlgorithm,
			String digestValue) {
		StringBuilder str = new StringBuilder();
		str.append("<ds:Manifest Id=\"Manifest1\">");
		str.append("<ds:Reference URI=\"" + resourceURI + "\">");
		str.append("\t<ds:DigestMethod Algorithm=\"" + digestAlgorithm + "\" />");
		str.append("\t<ds:DigestValue>" + digestValue + "</ds:DigestValue>");
		str.append("</ds:Reference>");
		str.append("</ds:Manifest>");
		return str.toString();
	}

	/**
	 * Creates the element with the bare name and then sets the "xades" prefix, so the qualified
	 * name becomes "xades:" plus that name.
	 */
	private Element createXadesElement(Document doc, String name, String uri) {
		Element el = doc.createElementNS(uri, name);
		el.setPrefix("xades");
		return el;
	}

	/**
	 * Concatenates the canonical bytes of SignatureValue, SignatureTimeStamp,
	 * CompleteCertificateRefs and CompleteRevocationRefs, in that fixed order, and digests the
	 * result. addSigAndRefsTimestamp and findTimestampSignerCertificate both call it, so their
	 * data stays identical. All four elements must exist under the signature.
	 */
	private static byte[] computeDigest(XMLSignature sig, String algorithm,  String c14nAlgo) throws IOException,
			NoSuchAlgorithmException, NoSuchProviderException, CanonicalizationException, TransformationException {
		ByteArrayOutputStream baostream = new ByteArrayOutputStream();
		baostream.write(canonicalize(findDsigElement(sig.getElement(),
				"SignatureValue", null), c14nAlgo));
		baostream.write(canonicalize(findXadesElement(sig.getElement(), "SignatureTimeStamp",
				null), c14nAlgo));
		baostream.write(canonicalize(findXadesElement(sig.getElement(), "CompleteCertificateRefs",
				null), c14nAlgo));
		baostream.write(canonicalize(findXadesElement(sig.getElement(), "CompleteRevocationRefs",
				null), c14nAlgo));
		return Digests.digest(baostream.toByteArray(), algorithm);
	}

	/**
	 * Returns the responder's name as an X509Name when the ResponderID holds one, otherwise its
	 * key hash wrapped in a DEROctetString. The caller's else branch casts to ASN1OctetString on
	 * that basis.
	 */
	private static Object responderIdValue(BasicOCSPResp basicResp) {
		ResponderID id = basicResp.getResponderId().toASN1Object();
		return id.getName() != null ? X509Name.getInstance(id.getName()) : new DEROctetString(id.getKeyHash());
	}

	/**
	 * Marks every attribute named "id" in any letter case as a DOM ID, on this element and
	 * recursively on all descendant elements, so Id, ID and id all become resolvable by
	 * getElementById.
	 */
	private static void markIds(Element el) {
		for(int i=0; i<el.getAttributes().getLength(); i++) {
			if("id".equalsIgnoreCase(el.getAttributes().item(i).getNodeName())) el.setIdAttributeNode((org.w3c.dom.Attr)el.getAttributes().item(i), true);
		}
		for(Node n=el.getFirstChild(); n!=null; n=n.getNextSibling()) {
			if(n.getNodeType() == Node.ELEMENT_NODE) markIds((Element)n);
		}
	}

	/**
	 * Depth-first search for the first element in either XAdES namespace whose local part of the
	 * name matches; with a null id only namespace and name are checked.
	 */
	private static Element findXadesElement(Node node, String name, String id) {
		if((node.getNodeType() == Node.ELEMENT_NODE)&&(isXadesElement((Element)node, name))&&
			(id == null || (node.getAttributes()!=null && node.getAttributes().getNamedItem("Id")!=null && node.getAttributes().getNamedItem("Id").toString().equals(id)))) {
			return (Element)node;
		} else {
			NodeList nl = node.getChildNodes();
			for(int i=0; i<nl.getLength(); i++) {
				Element r = findXadesElement(nl.item(i), name, id);
				if(r!=null) return r;
			}
			return null;
		}
	}

	/**
	 * Same search for the XML-DSig namespace; used to find SignatureValue inside the signature
	 * element.
	 */
	private static Element findDsigElement(Node node, String name, String id) {
		if((node.getNodeType() == Node.ELEMENT_NODE)&&(isDsigElement((Element)node, name))&&
			(id == null || (node.getAttributes()!=null && node.getAttributes().getNamedItem("Id")!=null && node.getAttributes().getNamedItem("Id").toString().equals(id)))) {
			return (Element)node;
		} else {
			NodeList nl = node.getChildNodes();
			for(int i=0; i<nl.getLength(); i++) {
				Element r = findDsigElement(nl.item(i), name, id);
				if(r!=null) return r;
			}
			return null;
		}
	}

	/**
	 * Accepts the v1.2.2 and v1.3.2 XAdES namespaces and compares the name after the prefix, so
	 * "xades:SignatureTimeStamp" matches "SignatureTimeStamp".
	 */
	private static boolean isXadesElement(Element el, String name) {
		if(el.getNamespaceURI() == null || !(el.getNamespaceURI().equals("http://uri.etsi.org/01903/v1.2.2#") || el.getNamespaceURI().equals(XADES_NAMESPACE))) {
			return false;
		} else {
			String n = el.getNodeName();
			if(n.contains(":")) n = n.substring(n.indexOf(':')+1);
			return name.equals(n);
		}
	}

	/**
	 * Matches only the XML-DSig namespace; a prefix on the node name is stripped before comparing.
	 */
	private static boolean isDsigElement(Element el, String name) {
		if(el.getNamespaceURI() == null || !el.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) {
			return false;
		} else {
			String n = el.getNodeName();
			if(n.contains(":")) n = n.substring(n.indexOf(':')+1);
			return name.equals(n);
		}
	}

	/**
	 * A null algorithm falls back to inclusive c14n without comments. The element is run through a
	 * one-step Transforms chain in its own document and the canonical bytes are returned.
	 */
	private static byte[] canonicalize(Element element, String c14nAlgo) throws IOException,
			CanonicalizationException, TransformationException {
		if(c14nAlgo==null) {
			c14nAlgo = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		}
		Transforms transforms = new Transforms(element.getOwnerDocument());
		transforms.addTransform(c14nAlgo);
		XMLSignatureInput output= transforms.performTransforms(new XMLSignatureInput(element));
		return output.getBytes();
	}

}
