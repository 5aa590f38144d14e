/*
 * Checks a lease key made by LeaseKeyGenerator and returns the parsed CustomerLease inside a
 * Validated. A null key, a key without exactly three dot-separated parts, or a part that fails
 * base64 or lease parsing gives an invalid result at once. Otherwise the signature over the
 * decoded lease bytes is checked with the public key in the third part. The lease expiry is then
 * compared with the current instant.
 */
package io.moderne.cli.crypto.license;

import java.time.Instant;
import java.util.Base64;

import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Validated;

public class LeaseVerifier {
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    public Validated<CustomerLease> verify(@Nullable String leaseKey) {
        if (leaseKey == null) {
            return Validated.invalid("Lease key", null, "No license lease key found. Configure a license key with a Moderne instance that supports lease generation.");
        }
        String[] parts = leaseKey.split("\\.");
        if (parts.length != 3) {
            return Validated.invalid("Lease key", leaseKey, buildErrorMessage("The license lease key is invalid."));
        }

        byte[] rawLease;
        CustomerLease lease;
        byte[] signature;
        byte[] rawPublicKey;

        // Catching Throwable gives one result for every decoding or parsing failure: bad base64, a
        // wrong field count and a bad date or instant all return the same invalid message.
        try {
            rawLease = BASE64_DECODER.decode(parts[0]);
            lease = CustomerLease.fromBytes(rawLease);
            signature = BASE64_DECODER.decode(parts[1]);
            rawPublicKey = BASE64_DECODER.decode(parts[2]);
        } catch (Throwable t) {
            return Validated.invalid("Lease key", leaseKey, buildErrorMessage("The license lease key is invalid."));
        }

        // Each testNone adds its own message when its predicate is false. Chaining them with and
        // makes the result invalid if either the signature or the expiry check fails.
        return Validated.valid("Lease key", lease)
                .and(Validated.testNone(
                        "Lease key",
                        buildErrorMessage("The license lease key is invalid."),
                        leaseKey,
                        c -> verify(rawLease, signature, rawPublicKey)
                ))
                .and(Validated.testNone(
                        "Lease expiry",
                        buildErrorMessage("The license lease key has expired."),
                        lease.getLeaseExpiry(),
                        i -> i != null && i.isAfter(Instant.now())
                ));
    }

    /**
     * The message must be the raw decoded lease bytes, not the re-serialized CustomerLease,
     * because those are the bytes that were signed.
     */
    private boolean verify(byte[] message, byte[] signature, byte[] publicKey) {
        Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey));
        verifier.update(message, 0, message.length);
        return verifier.verifySignature(signature);
    }

    private String buildErrorMessage(String error) {
        return error + " Run @|bold mod config license moderne sync|@ to request a new lease.";
    }
}
