/*
 * Holds process-wide configuration as string properties. A static block reads the build version
 * and support flag from a bundled properties resource, and the constants name the keys. A lazily
 * created single instance holds the defaults; callers read them with getSetting or isFlagSet and
 * overwrite them with setSetting. Every accessor goes through getInstance, so the defaults are
 * filled in on first use, and setting the language key also switches the active language.
 */
package belvadex.core;

import belvadex.core.util.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class Settings
{
    static public String version = "undefined"; 
    static public boolean versionSupported = false;
    
    /**
     * Runs once at class load. Any exception while loading is swallowed and leaves version at
     * "undefined" and versionSupported false. A resource that loads but has no version key sets
     * version to null instead.
     */
    static  // Read the Version from core.properties 
    {
        try {
            byte[] coreProps = ResourceLoader.loadResourceBytes("/resources/core.properties");
            Properties p = new Properties();
            p.load(new ByteArrayInputStream(coreProps));
            version = p.getProperty("version");
            // Boolean(String) gives true only for "true" in any letter case, so a missing key or
            // any other text gives false.
            versionSupported = new Boolean(p.getProperty("versionhassupport")).booleanValue();
        }
        catch(Exception ignored){}
    }
    
    // Setting names     
    final static public String cryptoWinUsePkcs11      	= "crypto-winusepkcs11";
    final static public String dlgCertSelCertFilter    	= "dlgcertsel-certfilter";
    final static public String dlgCertSelSelectFirst	= "dlgcertsel-selectfirst";
    final static public String dlgCertSelCheckOcsp    	= "dlgcertsel-checkocsp";
    final static public String dlgSignShow            	= "dlgsign-show";
    final static public String timestampUrl           	= "timestamp-url";
    final static public String timestampPolicyOid     	= "timestamp-policyoid";
    final static public String timestampHashAlgo      	= "timestamp-hashalgo";
    final static public String signatureHashAlgo      	= "signature-hashalgo";
    final static public String signatureSignerRole     	= "signature-signerrole";
    final static public String signatureProtectKeyInfo = "signature-protectkeyinfo";
    final static public String adesAddPolicy 			= "ades-add-policy";
    final static public String cadesSignaturePolicyOid 		= "cades-signature-policy-oid";
    final static public String cadesSignaturePolicyHash 	= "cades-signature-policy-hash";
    final static public String cadesSignaturePolicyHashAlgo = "cades-signature-policy-hashalgo";
    final static public String xadesSignaturePolicyIdIdentifier = "xades-signature-policy-id-identifier";
    final static public String xadesSignaturePolicyIdDescription = "xades-signature-policy-id-description";
    final static public String xadesSignaturePolicyHash 		 = "xades-signature-policy-hash";
    final static public String xadesSignaturePolicyHashAlgo 	 = "xades-signature-policy-hashalgo";
    final static public String xadesSignaturePolicyQualifierUri  = "xades-signature-policy-qualifier-uri";
    final static public String signatureCanonizeXmlWithComments = "signature-canonizexmlwithcomments";
    final static public String pdfSignatureLlx 			= "pdf-signature-llx";
    final static public String pdfSignatureLly 			= "pdf-signature-lly";
    final static public String pdfSignatureUrx 			= "pdf-signature-urx";
    final static public String pdfSignatureUry 			= "pdf-signature-ury";
    final static public String pdfSignaturePage 		= "pdf-signature-page";
    final static public String pdfSignatureReason 		= "pdf-signature-reason";
    final static public String pdfSignatureLocation 	= "pdf-signature-location";
    final static public String pdfSignatureImage 		= "pdf-signature-image";
    final static public String vaUniversalOcspUrl 		= "va-universal-ocsp-url";
    /**
     * Unlike the keys above, these three hold algorithm names, which are stored as values of the
     * hash-algorithm settings.
     */
    final static public String sha1Algorithm 			= "SHA-1";
    final static public String sha256Algorithm 			= "SHA-256";
    final static public String sha512Algorithm 			= "SHA-512";
    
    final static public String optionWaitProgressDialog 	= "option-waitprogressdialog";
    final static public String optionAlertNotVerifiableDocument = "option-alertnotverificabledocument";
    
    final static public String cryptoPkcs11Libs = "crypto-pkcs11libs";
    final static public String lang = "lang";
    final static public String proxy = "proxy";
    final static public String signatureDetachedRefUri 	= "signature-dettached-ref-uri";
    final static public String signatureDetachedRefType = "signature-dettached-ref-type";
    final static public String hashCanonizeXmlWithComments  = "hash-canonizexmlwithcomments";
    
     
    /**
     * Public and non-final, so it is set by getInstance on first access but can also be replaced
     * from outside.
     */
    static public Settings instance = null;
    /**
     * Backing store for every setting. All values are strings, and flags are read as "1" for on.
     */
    Properties settings = new Properties();
    /**
     * Seeds the defaults, so getSetting returns these until setSetting overwrites them. Keys given
     * no default here, such as lang, read as null.
     */
    protected Settings()
    {
        settings.setProperty(pdfSignatureLlx, "100");
        settings.setProperty(pdfSignatureLly, "100");
        settings.setProperty(pdfSignatureUrx, "200");
        settings.setProperty(pdfSignatureUry, "200");
        settings.setProperty(pdfSignaturePage, "1");
        settings.setProperty(pdfSignatureReason, "");
        settings.setProperty(pdfSignatureLocation, "");
        settings.setProperty(pdfSignatureImage, "");
        settings.setProperty(timestampHashAlgo, sha256Algorithm);
        settings.setProperty(timestampPolicyOid, "");
        settings.setProperty(signatureHashAlgo, sha1Algorithm);
        settings.setProperty(  timestampUrl,"http://ocsp.signing.example:8093/");
        settings.setProperty(  vaUniversalOcspUrl,"http://ocsp.signing.example:8094");
        settings.setProperty(adesAddPolicy, "");
        settings.setProperty(signatureSignerRole, "");
        settings.setProperty(signatureProtectKeyInfo, "0");
        settings.setProperty(signatureCanonizeXmlWithComments, "0");
        // list of pkcs11 libs 
        settings.setProperty(cryptoPkcs11Libs, 
            "bit4ipki.dll;aetpkss1.dll;UsrPkcs11.dll;"+
            "/usr/lib/libbit4ipki.so;/usr/lib64/libbit4ipki.so;/usr/lib/opensc-pkcs11.so;");
        settings.setProperty(dlgCertSelCertFilter, "");
        settings.setProperty(dlgCertSelSelectFirst, "0");
        // These use "1"/"0" so isFlagSet can read them: OCSP checking and the sign dialog start
        // enabled, while select-first starts disabled.
        settings.setProperty(dlgCertSelCheckOcsp, "1");
        settings.setProperty(dlgSignShow, "1");
        settings.setProperty(cryptoWinUsePkcs11, "false");
        settings.setProperty(proxy, "");
        settings.setProperty(signatureDetachedRefUri, "urn:detached");
        settings.setProperty(signatureDetachedRefType, "");
        settings.setProperty(hashCanonizeXmlWithComments,"");
    }
    /**
     * Builds the instance, with its defaults, on the first call and returns that same instance on
     * later calls.
     */
    static private Settings getInstance()
    {
        if( instance == null )
            instance = new Settings();
        return instance;
    }
    static public String getSetting(String name)
    {
        // Returns null for a key that has no default and was never set.
        return getInstance().settings.getProperty(name);
    }    
    /**
     * Only the exact text "1" counts as set; null, "0", "true" or "yes" all give false.
     */
    static public boolean isFlagSet(String name)
    {
        String value = getInstance().settings.getProperty(name);
        if( value!= null && value.equals("1") )
            return true;
        return false;
    }    
    /**
     * Stores the value first, then for the lang key also switches the language. "0" and "1" go to
     * Language.setLanguage as 0 and 1, while any other value is stored with no language change.
     * Properties rejects a null name or value with NullPointerException before the lang check
     * runs.
     */
    static public void setSetting(String name, String value)
    {
        getInstance().settings.setProperty(name, value);
        if(name.equals(Settings.lang)) {
            if(value.equals("0")) {
                Language.setLanguage(0);
            }
            else if(value.equals("1")) {
                Language.setLanguage(1) ;
            }
        }
    } 
}
