/*
 * Drives one signing job for the demos. Callers run initialize, then set the level, files and
 * settings, then call initializeCrypto to load the key, and finally sign, which reads the input
 * file and writes the result. A failing step returns false and stores a message for getLastError
 * instead of throwing. setProperty writes through the static Settings, so it affects all engines.
 */
package belvadex.signature;

import belvadex.core.Settings;
import belvadex.core.TraceLog;
import belvadex.core.trust.Credentials;
import belvadex.core.trust.XadesSigner;
import belvadex.core.util.OperatingSystem;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import com.sun.security.auth.callback.TextCallbackHandler;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

// What the demos call: the signature level, the input and output, the settings, the signer's key, sign()
public class SignatureEngine
{
    /**
     * A level's index in this array is the number handed to the signer, so "t" becomes 2; the
     * order must match SignerBase's level numbers.
     */
    final static String[] levels = {"none", "bes", "t", "c", "x", "xl"};

    int level = 0;
    String input = null;
    String output = null;
    Credentials credentials = null;
    String lastError = "";

    public void initialize()
    {
        // Calling this again is harmless, because addProvider does nothing when a provider with
        // that name is already installed.
        Security.addProvider(new BouncyCastleProvider());
        level = 0;
        input = null;
        output = null;
        credentials = null;
        lastError = "";
    }

    public boolean setSignatureLevel(String name)
    {
        for( int i = 0; i < levels.length; i++ )
            if( levels[i].equals(name) ) {
                level = i;
                return true;
            }
        return fail("nivel de firma desconocido: " + name);
    }

    // only files are handled: inputType and outputType are "file"
    public boolean setInputOutput(String inputType, String input, String outputType, String output)
    {
        if( !"file".equals(inputType) || !"file".equals(outputType) )
            return fail("tipo de entrada/salida desconocido: " + inputType + "/" + outputType);
        this.input = input;
        this.output = output;
        return true;
    }

    public void setProperty(String name, String value)
    {
        Settings.setSetting(name, value);
    }

    // loads the signer's key and certificate: the Windows store, or the first PKCS#11 library of
    // crypto-pkcs11libs that opens a token; the PIN is asked on the console
    public boolean initializeCrypto()
    {
        credentials = null;
        try {
            // On Windows the personal certificate store is used unless the PKCS#11 setting is
            // true; an unset value parses as false.
            if( OperatingSystem.isWindows() && !Boolean.parseBoolean(Settings.getSetting(Settings.cryptoWinUsePkcs11)) ) {
                KeyStore ks = KeyStore.getInstance("Windows-MY");
                ks.load(null, null);
                return loadCredentials(ks, null);
            }
            // This message stays if no listed library exists; otherwise it is replaced by the last
            // library's failure.
            String error = "no se ha encontrado ninguna tarjeta (" + Settings.cryptoPkcs11Libs + ")";
            // Libraries are tried in listed order, separated by ";". Blank entries and paths that
            // do not exist are skipped.
            for( String lib : Settings.getSetting(Settings.cryptoPkcs11Libs).split(";") ) {
                if( lib.trim().length() == 0 || !new File(lib.trim()).exists() )
                    continue;
                try {
                    // Removing any earlier provider of the same name first lets addProvider
                    // install this freshly configured one.
                    Provider p = Security.getProvider("SunPKCS11").configure("--name=belvadex\nlibrary=" + lib.trim() + "\n");
                    Security.removeProvider(p.getName());
                    Security.addProvider(p);
                    // The PIN is asked through TextCallbackHandler when the key store loads, which
                    // reads from standard input.
                    KeyStore ks = KeyStore.Builder.newInstance("PKCS11", p,
                        new KeyStore.CallbackHandlerProtection(new TextCallbackHandler())).getKeyStore();
                    if( loadCredentials(ks, null) )
                        return true;
                    error = lastError;
                } catch( Exception ex ) {
                    TraceLog.logError("PKCS#11 " + lib, ex);
                    error = lib.trim() + ": " + message(ex);
                }
            }
            return fail(error);
        } catch( Exception ex ) {
            TraceLog.logError("initializeCrypto", ex);
            return fail(message(ex));
        }
    }

    private boolean loadCredentials(KeyStore ks, char[] pin) throws Exception
    {
        for( Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = (String)e.nextElement();
            if( ks.isKeyEntry(alias) ) {
                // The first alias holding a key wins; entries that hold only certificates are
                // skipped.
                credentials = new Credentials(ks.getKey(alias, pin), ks.getCertificateChain(alias));
                TraceLog.log("Signing certificate " + credentials.signingCertificate.getSubjectDN());
                return true;
            }
        }
        return fail("no hay ninguna clave de firma en la tarjeta");
    }

    // "xades-sign-enveloping": an enveloping XAdES signature of the input; "pdf": a signed PDF
    public boolean sign(String format)
    {
        try {
            if( credentials == null )
                return fail("no se ha cargado el certificado de firma" + (lastError.length() > 0 ? ": " + lastError : ""));
            byte[] data = Files.readAllBytes(new File(input).toPath());
            byte[] result;
            if( "xades-sign-enveloping".equals(format) ) {
                XadesSigner signer = new XadesSigner();
                signer.setCredentials(credentials);
                signer.setLevel(level);
                result = signer.signAttached(data, false, new File(input).getName());
            } else if( "pdf".equals(format) ) {
                // PdfSigner needs a PrivateKey; a key of another type fails the cast and is
                // reported as an error.
                result = PdfSigner.sign(data, (PrivateKey)credentials.getSigningKey(), credentials.getCertificateChain());
            } else {
                return fail("formato de firma desconocido: " + format);
            }
            // The output is written only after signing succeeds, so a failure leaves the output
            // path untouched.
            Files.write(new File(output).toPath(), result);
            lastError = "";
            return true;
        } catch( Exception ex ) {
            TraceLog.logError("sign " + format, ex);
            return fail(message(ex));
        }
    }

    public String getLastError()
    {
        return lastError;
    }

    private boolean fail(String error)
    {
        lastError = error;
        return false;
    }

    private static String message(Exception ex)
    {
        // Some exceptions carry no message; their toString, which includes the class name, is used
        // instead.
        return ex.getMessage() != null ? ex.getMessage() : ex.toString();
    }
}
