/*
 * Builds, checks, prints, loads and saves Java key stores of the platform default type. The create
 * path makes a fresh 2048-bit RSA key pair, wraps its public key in a self-signed X.509
 * certificate using the JDK-internal sun.security.x509 classes, and stores the private key under
 * one alias and password. The load overloads turn a file or a classpath resource into a stream and
 * pass it to one private loader, which always closes that stream.
 */
package com.elbenia.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class KeyStoreUtil
{
    public static KeyStore createKeyStore(String alias, String password, String cn)
        throws GeneralSecurityException, IOException
    {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream initialises an empty store; without this step setKeyEntry
        // throws KeyStoreException because the store is not initialised.
        keyStore.load(null, null);
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(2048);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        try {
            // 365 * 20 = 7300 days, with no leap days, so validity ends about five days short of
            // twenty calendar years.
            int days = 365 * 20;

            // The caller's cn is joined in without escaping, so a comma or equals sign in it
            // changes how X500Name parses the name.
            String dn = "CN=" + cn + ", OU=sFlowTrend-Pro server, O=Example Org";
            X509Certificate genCert = generateCertificate(dn, keyPair, days, "SHA256withRSA");

            // The private key is protected with the same password the caller later passes to
            // validateKeystore or getKey.
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), new Certificate[]{genCert});
        }
        catch (NoClassDefFoundError ncde) {
            throw new GeneralSecurityException("Could not invoke the certificate generator");
        }

        return keyStore;
    }

    public static void validateKeystore(KeyStore keyStore, String alias, String password) throws GeneralSecurityException {
        Certificate cert = keyStore.getCertificate(alias);
        if(null == cert)
            throw new GeneralSecurityException("Certificate not found with alias " + alias);
        // Finding a certificate is not enough, because a trusted-certificate entry has no key;
        // getKey returns null in that case. A wrong password makes getKey throw instead.
        Key key = keyStore.getKey(alias, password.toCharArray());
        if(null == key)
            throw new GeneralSecurityException("Private key not found with alias " + alias);
    }

    private static X509Certificate generateCertificate(String dn, KeyPair pair, int days, String algorithm)
        throws GeneralSecurityException, IOException, NoClassDefFoundError
    {
        PrivateKey privateKey = pair.getPrivate();
        X509CertInfo info = new X509CertInfo();
        Date from = new Date();
        // The long literal makes the product a long: 7300 * 86400000 = 630,720,000,000 ms, which
        // would overflow an int.
        Date to = new Date(from.getTime() + days * 86400000L);
        CertificateValidity interval = new CertificateValidity(from, to);
        // A uniform random value in the range 0 to 2^64 - 1, so the serial fits in eight unsigned
        // bytes.
        BigInteger sn = new BigInteger(64, new SecureRandom());
        X500Name owner = new X500Name(dn);

        info.set("validity", interval);
        info.set("serialNumber", new CertificateSerialNumber(sn));
        info.set("subject", owner);
        // Subject and issuer are the same name, which makes the certificate self-signed by the
        // pair's own private key.
        info.set("issuer", owner);
        info.set("key", new CertificateX509Key(pair.getPublic()));
        // Version values count from zero, so 2 marks an X.509 v3 certificate.
        info.set("version", new CertificateVersion(2));
        AlgorithmId algo = AlgorithmId.get("MD5withRSA");
        info.set("algorithmID", new CertificateAlgorithmId(algo));

        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(privateKey, algorithm);

        // sign once to learn the real algorithm id, then sign again with it
        algo = (AlgorithmId)cert.get("x509.algorithm");
        info.set("algorithmID.algorithm", algo);
        X509CertImpl newCert = new X509CertImpl(info);
        newCert.sign(privateKey, algorithm);
        return newCert;
    }

    /**
     * Each lookup has its own catch, so a failure on one entry is printed and the loop moves on;
     * the outer catch only handles failures of aliases() itself.
     */
    public static void printKeyStore(KeyStore keyStore, String pass) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                System.out.println("-----" + "alias: " + alias);
                try {
                    Certificate cert = keyStore.getCertificate(alias);
                    System.out.println("**Cert: " + cert);
                } catch(Exception e) {
                    System.out.println("!Exception getting certificate: " + e);
                }
                try {
                    Key key = keyStore.getKey(alias, pass.toCharArray());
                    System.out.println("**Key: " + key);
                } catch(Exception e) {
                    System.out.println("!Exception getting key: " + e);
                }
                try {
                    KeyStore.Entry entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(pass.toCharArray()));
                    System.out.println("**Entry: " + entry);
                } catch (Exception e) {
                    System.out.println("!Exception getting entry: " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("!!Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * The stream is opened here but closed by the private loader. A missing file throws
     * FileNotFoundException before any key store is created.
     */
    public static KeyStore loadKeyStore(File file, String pass) throws IOException, GeneralSecurityException {
        return loadKeyStore(new FileInputStream(file), pass);
    }

    public static KeyStore loadKeyStore(Class<?> cClass, String resPath, String pass) throws IOException, GeneralSecurityException {
        URL u = cClass.getResource(resPath);
        // The opened stream is closed by the private loader's finally block.
        if(null != u)
            return loadKeyStore(u.openStream(), pass);
        else
            throw new IOException("KeyStoreUtil.loadKeyStore: could not load resource " + resPath);
    }
    /**
     * The finally block closes the stream whether load succeeds or throws, for example on a wrong
     * password or a corrupt file.
     */
    private static KeyStore loadKeyStore(InputStream ksin, String pass) throws IOException, GeneralSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(ksin, pass.toCharArray());
            return ks;
        } finally {
            if(null != ksin) ksin.close();
        }
    }

    public static void saveKeyStore(KeyStore ks, File f, String pass) throws IOException, GeneralSecurityException {
        // Opening the stream creates or truncates the file before store writes to it;
        // try-with-resources closes the stream even when store throws.
        try( OutputStream out = new FileOutputStream(f) ) {
            ks.store(out, pass.toCharArray());
        }
    }

    public static boolean containsTrustedCert(KeyStore ks) {
        try {
            Enumeration<String> aliases = ks.aliases();
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only trusted-certificate entries count, not key entries that carry a certificate
                // chain. The method returns true at the first match and false for an empty store.
                if(ks.isCertificateEntry(alias)) {
                    return true;
                }
            }
            return false;
        } catch (KeyStoreException e) {
            return false;
        }
    }

}
