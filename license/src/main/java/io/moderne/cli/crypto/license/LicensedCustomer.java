/*
 * Holds a licensed customer's name, optional expiry date and optional tenant URL. Its text form,
 * "1|name" or "1|name|yyyyMMdd", is what license keys sign. toString writes that form and
 * fromBytes reads it back. The tenant URL is not part of the form, so fromBytes leaves it null.
 */
package io.moderne.cli.crypto.license;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
import static java.time.format.DateTimeFormatter.ofLocalizedDate;
import static java.time.format.FormatStyle.SHORT;

@Getter
@RequiredArgsConstructor
public class LicensedCustomer {
    static final DateTimeFormatter DATE_TIME_FORMATTER = BASIC_ISO_DATE;
    public static LicensedCustomer OSS_CUSTOMER = new LicensedCustomer("Free for Open Source", null, null);

    private final String name;
    private final @Nullable LocalDate expiry;
    private final @Nullable String tenantUrl;

    /**
     * With a tenant URL t, name "Acme" is returned as "Acme @ t". toString and print use the plain
     * name field instead.
     */
    public String getName() {
        if (tenantUrl != null) {
            return String.format("%s @ %s", name, tenantUrl);
        }

        return name;
    }

    @Override
    public String toString() {
        String s = "1|" + name;
        // Without an expiry only two fields are written. fromBytes reads such text back with a
        // null expiry.
        return expiry != null ? s + '|' + DATE_TIME_FORMATTER.format(expiry) : s;
    }

    public String print() {
        String licenseMsg = "Licensed to " + name;
        if (expiry != null) {
            licenseMsg = licenseMsg + " until " + ofLocalizedDate(SHORT).format(expiry);
        }
        return licenseMsg;
    }

    /**
     * Decodes with the platform default charset and needs version "1". A text without a name field
     * throws ArrayIndexOutOfBoundsException, and any fields after the third are ignored. Example:
     * "1|Acme|20301231" gives Acme with expiry 2030-12-31, and "1|Acme" gives Acme with no expiry.
     */
    public static LicensedCustomer fromBytes(byte[] customerBytes) {
        String[] fields = new String(customerBytes).split("\\|");

        String version = fields[0];
        if ("1".equals(version)) {
            return new LicensedCustomer(
                    fields[1],
                    fields.length > 2 ? LocalDate.from(DATE_TIME_FORMATTER.parse(fields[2])) : null,
                    null
            );
        }
        throw new IllegalArgumentException("Unexpected license format with version " + version + ". Please update to the latest CLI version.");
    }
}
