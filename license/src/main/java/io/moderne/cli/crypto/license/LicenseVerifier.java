/*
 * Validates license keys of the form base64(customer).base64(signature) and returns the decoded
 * LicensedCustomer in a Validated. The nested Generate program creates such keys. A parsing
 * failure gives an invalid result at once. Otherwise the Ed25519 signature over the decoded
 * customer bytes is checked with the embedded public key, and the expiry date is compared with
 * today's date. Generate signs with the private key in moderne.key, the file
 * LicenseKeyPairGenerator writes, and then checks its own output again. LeaseKeyGenerator depends
 * on verify passing before it reads the customer segment.
 */
package io.moderne.cli.crypto.license;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Base64;
import java.util.Objects;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Validated;

public class LicenseVerifier {
    /**
     * This 32-byte Ed25519 public key checks every license signature. It must pair with the
     * private key that Generate reads from moderne.key, or no generated license will verify.
     */
    private static final byte[] MODERNE_PUBLIC_KEY = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    public Validated<LicensedCustomer> verify(@Nullable String licenseKey) {
        if (licenseKey == null) {
            return Validated.invalid("License key", null, buildErrorMessage("License key is missing."));
        }
        String[] parts = licenseKey.split("\\.");
        // A key with a third segment, such as a lease key, fails here because only the customer
        // and signature parts are expected.
        if (parts.length != 2) {
            return Validated.invalid("License key", licenseKey, buildErrorMessage("The license key has an invalid format."));
        }

        byte[] rawCustomer;
        LicensedCustomer customer;
        byte[] signature;

        // Catching Throwable gives one invalid result for bad base64, an unknown version, a
        // missing name field or an unparseable date.
        try {
            rawCustomer = BASE64_DECODER.decode(parts[0]);
            customer = LicensedCustomer.fromBytes(rawCustomer);
            signature = BASE64_DECODER.decode(parts[1]);
        } catch (Throwable t) {
            return Validated.invalid("License key", licenseKey, buildErrorMessage("The license key has an invalid format."));
        }

        return Validated.valid("License key", customer)
                .and(Validated.testNone(
                        "License key",
                        buildErrorMessage("The license key signature could not be verified."),
                        licenseKey,
                        c -> verify(rawCustomer, signature)
                ))
                .and(Validated.testNone(
                        "License expiry",
                        buildErrorMessage("The license key expired on " + DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).format(Objects.requireNonNull(customer.getExpiry())) + '.'),
                        customer.getExpiry(),
                        i -> i != null && i.isAfter(LocalDate.now())
                ));
    }

    private boolean verify(byte[] rawCustomer, byte[] signature) {
        Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(MODERNE_PUBLIC_KEY, 0));
        // The signature covers the raw decoded customer bytes, the same bytes Generate signed from
        // LicensedCustomer.toString.
        verifier.update(rawCustomer, 0, rawCustomer.length);
        return verifier.verifySignature(signature);
    }

    private String buildErrorMessage(String error) {
        return error + " Configure a valid license key with @|bold mod config license edit|@.";
    }

    public static class Generate {
        /**
         * Expects a customer name with underscores for spaces and an expiry in yyyyMMdd form.
         * Example: "Acme_Corp 20301231" gives customer "Acme Corp" with expiry 2030-12-31. A date
         * that does not parse throws before any file is read.
         */
        public static void main(String[] args) throws CryptoException {
            if (args.length != 2) {
                throw new IllegalArgumentException("Expected two args: <customer_name> <expiry>");
            }
            LicensedCustomer customer = new LicensedCustomer(args[0].replace('_', ' '), LocalDate.from(LicensedCustomer.DATE_TIME_FORMATTER.parse(args[1])), null);
            try {
                byte[] privateKey = Files.readAllBytes(Paths.get("moderne.key"));
                String licenseKey = generateLicenseKey(customer, privateKey);
                System.out.println(licenseKey);
                // Runs the printed key back through verify, with the embedded public key and
                // today's date.
                new LicenseVerifier().verify(licenseKey).getValue();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Signs the UTF-8 bytes of toString, for example "1|Acme Corp|20301231". It then joins the
         * base64 of those bytes and of the signature with '.', which is the shape verify splits
         * on.
         */
        private static String generateLicenseKey(LicensedCustomer licensedCustomer, byte[] privateKey) throws CryptoException {
            Signer signer = new Ed25519Signer();
            signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
            byte[] customerBytes = licensedCustomer.toString().getBytes(StandardCharsets.UTF_8);
            signer.update(customerBytes, 0, customerBytes.length);

            Base64.Encoder base64Encoder = Base64.getEncoder();
            byte[] signature = signer.generateSignature();
            return base64Encoder.encodeToString(customerBytes) + '.' + base64Encoder.encodeToString(signature);
        }
    }
}
