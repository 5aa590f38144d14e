/*
 * Standalone program that creates one Ed25519 key pair. It writes the encoded public key under
 * core/crypto/src/main/resources and the private key to moderne.key, both relative to the working
 * directory. LicenseVerifier.Generate later reads moderne.key to sign licenses.
 */
package io.moderne.cli.crypto.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

public class LicenseKeyPairGenerator {

    public static void main(String[] args) throws IOException {
        Ed25519KeyPairGenerator gen = new Ed25519KeyPairGenerator();
        gen.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
        AsymmetricCipherKeyPair keyPair = gen.generateKeyPair();

        Files.write(Paths.get("core/crypto/src/main/resources/moderne.pub"),
                ((Ed25519PublicKeyParameters) keyPair.getPublic()).getEncoded(),
                StandardOpenOption.CREATE_NEW);

        // CREATE_NEW makes either write throw FileAlreadyExistsException instead of overwriting.
        // Because the public key is written first, a failure here leaves the new public key file
        // in place.
        Files.write(Paths.get("moderne.key"),
                ((Ed25519PrivateKeyParameters) keyPair.getPrivate()).getEncoded(),
                StandardOpenOption.CREATE_NEW);
    }
}
