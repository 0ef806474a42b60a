/*
 * Tests the KeyStoreUtil helpers by building one RSA key store before any test runs and reading it
 * back through each helper. Tests that need extra entries make their own store, so the shared one
 * keeps its single key entry. Printing is checked by sending System.out to a buffer for the length
 * of one call. Saving and loading go through a temporary directory, and one test loads a PKCS12
 * resource from the classpath.
 */
package com.elbenia.x509;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreUtilTest
{
    private static final String ALIAS = "server";
    private static final String PASS = "secret";

    /**
     * Set once by create() before any test method runs; tests only read it, so test order does not
     * matter.
     */
    private static KeyStore created;

    @BeforeAll
    static void create() throws Exception {
        created = KeyStoreUtil.createKeyStore(ALIAS, PASS, "test.example");
    }

    @Test
    void createKeyStoreHoldsKeyAndSelfSignedCertificate() throws Exception {
        RSAPrivateKey key = (RSAPrivateKey) created.getKey(ALIAS, PASS.toCharArray());
        assertEquals(2048, key.getModulus().bitLength());
        X509Certificate cert = (X509Certificate) created.getCertificate(ALIAS);
        assertEquals(3, cert.getVersion());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=test.example,"));
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(cert.getPublicKey());
        // The validity span must be exactly 7300 days: 7300 × 86,400,000 ms per day =
        // 630,720,000,000 ms between notBefore and notAfter.
        assertEquals(7300L * 86400000L, cert.getNotAfter().getTime() - cert.getNotBefore().getTime());
    }

    @Test
    void validateKeystoreChecksCertificateKeyAndPassword() throws Exception {
        KeyStoreUtil.validateKeystore(created, ALIAS, PASS);

        GeneralSecurityException missing = assertThrows(GeneralSecurityException.class,
            () -> KeyStoreUtil.validateKeystore(created, "absent", PASS));
        assertEquals("Certificate not found with alias absent", missing.getMessage());

        KeyStore ks = KeyStoreUtil.createKeyStore(ALIAS, PASS, "other");
        // The alias "trusted" holds only a certificate, so the lookup gets past the certificate
        // check and fails at the private key check.
        ks.setCertificateEntry("trusted", created.getCertificate(ALIAS));
        GeneralSecurityException noKey = assertThrows(GeneralSecurityException.class,
            () -> KeyStoreUtil.validateKeystore(ks, "trusted", PASS));
        assertEquals("Private key not found with alias trusted", noKey.getMessage());

        // A wrong password must surface as UnrecoverableKeyException rather than one of the custom
        // messages.
        assertThrows(UnrecoverableKeyException.class, () -> KeyStoreUtil.validateKeystore(created, ALIAS, "wrong"));
    }

    @Test
    void printKeyStoreShowsEachEntry() throws Exception {
        String out = printed(created, PASS);
        assertTrue(out.contains("-----alias: " + ALIAS));
        assertTrue(out.contains("**Cert: "));
        assertTrue(out.contains("CN=test.example,"));
        assertTrue(out.contains("**Key: "));
        assertTrue(out.contains("**Entry: Private key entry"));
    }

    @Test
    void printKeyStoreGoesOnAfterAWrongPassword() throws Exception {
        KeyStore ks = KeyStoreUtil.createKeyStore("first", PASS, "two.example");
        // Reusing the first key and chain gives a second key entry, so a wrong password should
        // fail once per alias.
        ks.setKeyEntry("second", ks.getKey("first", PASS.toCharArray()), PASS.toCharArray(), ks.getCertificateChain("first"));
        String out = printed(ks, "wrong");
        assertTrue(out.contains("-----alias: first"));
        assertTrue(out.contains("-----alias: second"));
        // The -1 limit keeps a trailing empty piece, so pieces minus one equals the number of
        // markers; "a!Xb!X" splits into three pieces, giving 2.
        assertEquals(2, out.split("!Exception getting key", -1).length - 1);
    }

    @Test
    void saveThenLoadKeepsEntries(@TempDir File dir) throws Exception {
        File file = new File(dir, "saved.p12");
        KeyStoreUtil.saveKeyStore(created, file, PASS);
        KeyStore loaded = KeyStoreUtil.loadKeyStore(file, PASS);
        assertEquals(Collections.list(created.aliases()), Collections.list(loaded.aliases()));
        assertEquals(created.getCertificate(ALIAS), loaded.getCertificate(ALIAS));
        assertEquals(created.getKey(ALIAS, PASS.toCharArray()), loaded.getKey(ALIAS, PASS.toCharArray()));

        // The test expects a wrong password on load to fail with IOException.
        assertThrows(IOException.class, () -> KeyStoreUtil.loadKeyStore(file, "wrong"));
    }

    @Test
    void loadKeyStoreFromClasspath() throws Exception {
        // Needs a resource.p12 on the test classpath, with password "changeit" and a key entry
        // under alias "resource".
        KeyStore ks = KeyStoreUtil.loadKeyStore(KeyStoreUtilTest.class, "/resource.p12", "changeit");
        assertTrue(ks.isKeyEntry("resource"));

        IOException missing = assertThrows(IOException.class,
            () -> KeyStoreUtil.loadKeyStore(KeyStoreUtilTest.class, "/absent.p12", "changeit"));
        assertTrue(missing.getMessage().endsWith("could not load resource /absent.p12"));
    }

    @Test
    void containsTrustedCertFindsOnlyTrustedEntries() throws Exception {
        KeyStore ks = KeyStoreUtil.createKeyStore(ALIAS, PASS, "trust.example");
        assertFalse(KeyStoreUtil.containsTrustedCert(ks));
        ks.setCertificateEntry("trusted", ks.getCertificate(ALIAS));
        assertTrue(KeyStoreUtil.containsTrustedCert(ks));

        // This store is never loaded, so the helper must return false for an uninitialized store
        // instead of throwing.
        assertFalse(KeyStoreUtil.containsTrustedCert(KeyStore.getInstance(KeyStore.getDefaultType())));
    }

    private static String printed(KeyStore ks, String pass) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on so every println reaches the buffer. The finally block restores the real
        // stream even if printKeyStore throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            KeyStoreUtil.printKeyStore(ks, pass);
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }
}
