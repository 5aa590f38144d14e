/*
 * Turns a valid license key into a lease key "base64(lease).base64(signature).base64(publicKey)",
 * the shape LeaseVerifier.verify splits and checks. It first checks the license with
 * LicenseVerifier and then reads the customer from the license's first segment. Next it builds a
 * CustomerLease that ends leaseDuration from now. Finally it signs the lease bytes with an Ed25519
 * key pair generated fresh on each call and appends that pair's public half.
 */
package io.moderne.cli.crypto.license;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public class LeaseKeyGenerator {
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();
    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();
    private static final LicenseVerifier LICENSE_VERIFIER = new LicenseVerifier();

    public static String generateLeaseKey(Duration leaseDuration, String licenseKey) {
        // This check must come before the split below, because a valid result means the key has
        // two dot-separated parts and a decodable first part.
        if(!LICENSE_VERIFIER.verify(licenseKey).isValid()) {
            throw new IllegalArgumentException("License key is invalid");
        }

        StringBuilder builder = new StringBuilder(512);
        String[] parts = licenseKey.split("\\.");
        byte[] customerBytes = BASE64_DECODER.decode(parts[0]);
        LicensedCustomer customer = LicensedCustomer.fromBytes(customerBytes);

        // The license expiry is non-null here, since LicenseVerifier.verify never reports a
        // license without an expiry as valid. Without it, CustomerLease.toString could not format
        // the date. The name is plain because LicensedCustomer.fromBytes leaves the tenant URL
        // null, so getName adds nothing to it.
        CustomerLease lease = new CustomerLease(
                customer.getName(),
                customer.getExpiry(),
                Instant.now().plusMillis(leaseDuration.toMillis())
        );
        // These UTF-8 bytes are both signed and base64-encoded as the first segment, so the
        // verifier checks the signature over exactly what it decodes.
        byte[] leaseBytes = lease.toString().getBytes(StandardCharsets.UTF_8);
        builder.append(BASE64_ENCODER.encodeToString(leaseBytes));

        try {
            Ed25519KeyPairGenerator generator = new Ed25519KeyPairGenerator();
            generator.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
            AsymmetricCipherKeyPair leaseKeyPair = generator.generateKeyPair();
            byte[] leasePrivateKey = ((Ed25519PrivateKeyParameters) leaseKeyPair.getPrivate()).getEncoded();
            byte[] leasePublicKey = ((Ed25519PublicKeyParameters) leaseKeyPair.getPublic()).getEncoded();

            Signer signer = new Ed25519Signer();
            // The private key is rebuilt from its 32 encoded bytes, starting at offset 0.
            signer.init(true, new Ed25519PrivateKeyParameters(leasePrivateKey, 0));
            signer.update(leaseBytes, 0, leaseBytes.length);
            byte[] signature = signer.generateSignature();
            builder.append('.').append(BASE64_ENCODER.encodeToString(signature));
            builder.append('.').append(BASE64_ENCODER.encodeToString(leasePublicKey));
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }

        return builder.toString();
    }
}
