/*
 * Tests LicenseVerifier with keys of the form base64(text).base64(signature), each signed by a
 * fresh Ed25519 key, so no key made here matches the public key the verifier checks against. It
 * checks the messages for a missing key, a key without a dot, undecodable base64 and an unknown
 * format version. It also checks the signature failure for a future expiry, the expiry message for
 * a past one, and that LeaseKeyGenerator refuses a key that doesn't verify.
 */
package io.moderne.cli.crypto.license;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;

import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.jupiter.api.Test;
import org.openrewrite.Validated;

import static org.assertj.core.api.Assertions.assertThat;

class LicenseVerifierTest {
    private static final Base64.Encoder BASE64 = Base64.getEncoder();

    static String signed(String payload) throws Exception {
        Ed25519KeyPairGenerator generator = new Ed25519KeyPairGenerator();
        generator.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
        Signer signer = new Ed25519Signer();
        signer.init(true, generator.generateKeyPair().getPrivate());
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        signer.update(bytes, 0, bytes.length);
        return BASE64.encodeToString(bytes) + '.' + BASE64.encodeToString(signer.generateSignature());
    }

    /**
     * Asserts that the result is invalid before reading its first failure, so a valid result fails
     * the test here rather than at get(0).
     */
    private static String message(Validated<LicensedCustomer> validated) {
        assertThat(validated.isValid()).isFalse();
        return validated.failures().get(0).getMessage();
    }

    @Test
    void rejectsEachMalformedKeyWithItsMessage() {
        assertThat(message(new LicenseVerifier().verify(null))).startsWith("License key is missing.");
        assertThat(message(new LicenseVerifier().verify("no-dot"))).startsWith("The license key has an invalid format.");
        assertThat(message(new LicenseVerifier().verify("%%%.%%%"))).startsWith("The license key has an invalid format.");
        // A decodable payload with version 2 and a placeholder signature is reported as a format
        // error, not a signature one.
        String unknownVersion = BASE64.encodeToString("2|Acme".getBytes()) + ".AAAA";
        assertThat(message(new LicenseVerifier().verify(unknownVersion))).startsWith("The license key has an invalid format.");
    }

    @Test
    void rejectsSignatureOfAnotherKeyAndPastExpiry() throws Exception {
        Validated<LicensedCustomer> future = new LicenseVerifier().verify(signed("1|Acme|20991231"));
        assertThat(future.failures()).extracting(Validated.Invalid::getMessage)
                .containsExactly("The license key signature could not be verified. Configure a valid license key with @|bold mod config license edit|@.");

        // A past date gives at least the expiry message; anyMatch lets the signature failure be
        // listed alongside it.
        Validated<LicensedCustomer> past = new LicenseVerifier().verify(signed("1|Acme|20000101"));
        assertThat(past.failures()).extracting(Validated.Invalid::getMessage)
                .anyMatch(m -> m.startsWith("The license key expired on "));
    }

    @Test
    void leaseGeneratorRefusesAKeyThatDoesNotVerify() throws Exception {
        // The expiry, a year from today, is written with LicensedCustomer's own date format, so
        // only the foreign signature keeps this key from verifying.
        String key = signed("1|Acme|" + LocalDate.now().plusYears(1).format(LicensedCustomer.DATE_TIME_FORMATTER));
        org.assertj.core.api.Assertions.assertThatThrownBy(() -> LeaseKeyGenerator.generateLeaseKey(java.time.Duration.ofDays(1), key))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("License key is invalid");
    }
}
