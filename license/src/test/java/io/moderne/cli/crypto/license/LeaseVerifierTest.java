/*
 * Tests LeaseVerifier against leases built in this file: the lease text is signed with a fresh
 * Ed25519 key pair, and the token joins, with dots, the base64 of the text, the signature and the
 * public key. One test accepts a fresh, unexpired lease. The other checks that four inputs each
 * come back invalid with the message the verifier gives: null, a two-part token, a lease whose
 * text was swapped under an old signature, and an expired lease.
 */
package io.moderne.cli.crypto.license;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.jupiter.api.Test;
import org.openrewrite.Validated;

import static org.assertj.core.api.Assertions.assertThat;

class LeaseVerifierTest {
    private static final Base64.Encoder BASE64 = Base64.getEncoder();

    /**
     * Each call makes a new key pair, so no key is shared with the verifier beforehand; the public
     * key travels as the third part of the token.
     */
    private static String lease(Instant leaseExpiry) throws Exception {
        Ed25519KeyPairGenerator generator = new Ed25519KeyPairGenerator();
        generator.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] bytes = new CustomerLease("Acme", LocalDate.of(2099, 12, 31), leaseExpiry).toString().getBytes(StandardCharsets.UTF_8);
        Signer signer = new Ed25519Signer();
        signer.init(true, pair.getPrivate());
        signer.update(bytes, 0, bytes.length);
        return BASE64.encodeToString(bytes) + '.' + BASE64.encodeToString(signer.generateSignature()) + '.' +
               BASE64.encodeToString(((Ed25519PublicKeyParameters) pair.getPublic()).getEncoded());
    }

    @Test
    void acceptsALeaseSignedByTheKeyItCarries() throws Exception {
        Validated<CustomerLease> validated = new LeaseVerifier().verify(lease(Instant.now().plusSeconds(3600)));
        assertThat(validated.isValid()).isTrue();
        assertThat(validated.getValue().getName()).isEqualTo("Acme");
    }

    @Test
    void rejectsMalformedTamperedAndExpiredLeases() throws Exception {
        assertThat(new LeaseVerifier().verify(null).isValid()).isFalse();
        assertThat(new LeaseVerifier().verify("a.b").failures().get(0).getMessage()).startsWith("The license lease key is invalid.");

        // parts[1] and parts[2] are the signature and public key of a genuine lease; only the text
        // is replaced, by one naming Evil, so the signature no longer matches it.
        String[] parts = lease(Instant.now().plusSeconds(3600)).split("\\.");
        String tampered = BASE64.encodeToString(new CustomerLease("Evil", LocalDate.of(2099, 12, 31), Instant.now().plusSeconds(3600))
                .toString().getBytes(StandardCharsets.UTF_8)) + '.' + parts[1] + '.' + parts[2];
        assertThat(new LeaseVerifier().verify(tampered).failures()).extracting(Validated.Invalid::getMessage)
                .containsExactly("The license lease key is invalid. Run @|bold mod config license moderne sync|@ to request a new lease.");

        // This lease expired a minute ago but its signature is genuine, so the only failure is the
        // expiry message, not the invalid-key one.
        assertThat(new LeaseVerifier().verify(lease(Instant.now().minusSeconds(60))).failures()).extracting(Validated.Invalid::getMessage)
                .containsExactly("The license lease key has expired. Run @|bold mod config license moderne sync|@ to request a new lease.");
    }
}
