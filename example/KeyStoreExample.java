import java.io.File;
import java.security.KeyStore;

import com.elbenia.x509.KeyStoreUtil;

/**
 * Creates a keystore with a new RSA key and self-signed certificate, validates it, saves it,
 * loads it back and prints it. Arguments: keystore file, password, CN.
 */
public class KeyStoreExample
{
    public static void main(String[] args) throws Exception {
        if(args.length != 3) {
            System.err.println("usage: KeyStoreExample <keystore file> <password> <cn>");
            System.exit(2);
        }
        File file = new File(args[0]);
        String password = args[1];
        String alias = "example";

        KeyStore created = KeyStoreUtil.createKeyStore(alias, password, args[2]);
        KeyStoreUtil.validateKeystore(created, alias, password);
        KeyStoreUtil.saveKeyStore(created, file, password);

        KeyStore loaded = KeyStoreUtil.loadKeyStore(file, password);
        KeyStoreUtil.printKeyStore(loaded, password);
        System.out.println("Contains a trusted certificate: " + KeyStoreUtil.containsTrustedCert(loaded));
    }
}
