/*
 * Holds a customer's name, license expiry date and lease expiry instant, and converts them to and
 * from the pipe-separated text "1|name|yyyyMMdd|instant". toString writes the exact form that
 * fromBytes reads back, so the two must change together.
 */
package io.moderne.cli.crypto.license;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;

@Getter
@RequiredArgsConstructor
public class CustomerLease {
    private static final DateTimeFormatter DATE_TIME_FORMATTER = BASIC_ISO_DATE;

    private final String name;
    private final LocalDate licenseExpiry;
    private final Instant leaseExpiry;

    @Override
    public String toString() {
        // Example: name "Acme", licenseExpiry 2030-01-31 and leaseExpiry 2030-01-01T00:00:00Z give
        // "1|Acme|20300131|2030-01-01T00:00:00Z". A '|' inside the name adds a field, and
        // fromBytes then rejects the text because it no longer has four fields.
        return "1|" + name + '|' + DATE_TIME_FORMATTER.format(licenseExpiry) + '|' + leaseExpiry;
    }

    public String print() {
        StringBuilder builder = new StringBuilder(64).append("Licensed to ").append(name);
        // A year of 0 leaves out the license date, and any other year prints it.
        if (licenseExpiry.getYear() != 0) {
            builder.append(" until ").append(licenseExpiry);
        }
        builder.append("; lease valid until ").append(leaseExpiry);
        return builder.toString();
    }

    public LicensedCustomer toLicensedCustomer() {
        return new LicensedCustomer(name, licenseExpiry, null);
    }

    /**
     * The bytes are decoded with the platform default charset. The method needs version "1" and
     * exactly four fields, and otherwise throws IllegalArgumentException. A bad date or instant
     * makes the parser throw instead.
     */
    public static CustomerLease fromBytes(byte[] lease) {
        String[] parts = new String(lease).split("\\|");
        String version = parts[0];
        if ("1".equals(version) && parts.length == 4) {
            return new CustomerLease(
                    parts[1],
                    LocalDate.from(DATE_TIME_FORMATTER.parse(parts[2])),
                    Instant.parse(parts[3])
            );
        }
        throw new IllegalArgumentException("Unexpected lease format with version " + version + ". Please update to the latest CLI version.");
    }
}
