/*
 * Manages one RSA key pair in the Android Keystore under the alias MY_PIN_ALIAS. createKeyPair
 * generates the pair, sign makes a Base64 SHA256withRSA signature of a string with the private
 * key, and verify checks such a signature against the certificate stored with that key.
 * createKeyPair must run before sign or verify can succeed; until then both log through the
 * ErrorHandler and return null or false. Other keystore and signature failures propagate as
 * checked exceptions.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class Crypto {

    private Context context;
    private ErrorHandler logger;

    public Crypto(Context c, ErrorHandler l) {
        context = c;
        logger = l;
    }

    /**
     * The self-signed certificate is valid from now until one year later. The key is created
     * inside the keystore and the returned pair is not kept, because sign and verify look the key
     * up by alias.
     */
    @TargetApi(18)
    public void createKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore"
        );
        AlgorithmParameterSpec spec;
        // Before API 23 only the older KeyPairGeneratorSpec is available. From API 23,
        // KeyGenParameterSpec also limits the key to signing with SHA-256 and PKCS#1 padding,
        // which matches the SHA256withRSA used below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("MY_PIN_ALIAS")
                    .setSubject(new X500Principal("CN=MY_PIN_ALIAS"))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        } else {
            spec = new KeyGenParameterSpec.Builder("MY_PIN_ALIAS",
                    KeyProperties.PURPOSE_SIGN)
                    .setCertificateSubject(
                            new X500Principal("CN=MY_PIN_ALIAS")
                    )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setCertificateSerialNumber(BigInteger.valueOf(1337))
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime())
                    .build();
        }
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    public String sign(String messageToSign) throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, CertificateException {
        // getBytes uses the platform default charset, so verify must receive the same text encoded
        // the same way.
        byte[] data = messageToSign.getBytes();

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) initializes the AndroidKeyStore instance; getEntry throws if it is called
        // before this.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry("MY_PIN_ALIAS", null);
        if (entry == null) {
            logger.debug("No key found under alias: MY_PIN_ALIAS");
            return null;
        }
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            logger.debug("Not an instance of a PrivateKeyEntry");
            return null;
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        s.update(data);
        byte[] signature = s.sign();
        // Base64.DEFAULT wraps lines and adds a trailing newline; verify decodes with the same
        // flag.
        return Base64.encodeToString(signature, Base64.DEFAULT);
    }

    public boolean verify(String msgToVer, String signature) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, InvalidKeyException, SignatureException {
        byte[] data = msgToVer.getBytes();
        byte[] sig;
        // A null signature, or one that is not valid Base64, returns false instead of throwing.
        if (signature == null) {
            return false;
        }
        try {
            sig = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry;
        entry = ks.getEntry("MY_PIN_ALIAS", null);
        if (entry == null) {
            logger.debug("No key found under alias: MY_PIN_ALIAS");
            return false;
        }
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            logger.debug("Not an instance of a PrivateKeyEntry");
            return false;
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        // Verification uses the public key in the certificate stored with the private key. A
        // signature passes when it was made with this entry's private key over the same bytes.
        s.initVerify(((KeyStore.PrivateKeyEntry) entry).getCertificate());
        s.update(data);
        return s.verify(sig);
    }
}
