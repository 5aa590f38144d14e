/*
 * Round-trips LicensedCustomer and CustomerLease through their pipe-separated text form and checks
 * how each prints. It also checks how an unknown format version or a missing field is rejected,
 * and how a lease converts back to a licensed customer.
 */
package io.moderne.cli.crypto.license;

import java.time.Instant;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class CustomerTest {

    @Test
    void licensedCustomerRoundTripsAndPrints() {
        // toString writes the version, the name and the expiry as yyyyMMdd, so 2030-12-31 becomes
        // 1|Acme Corp|20301231, which fromBytes reads back.
        LicensedCustomer customer = LicensedCustomer.fromBytes(new LicensedCustomer("Acme Corp", LocalDate.of(2030, 12, 31), null).toString().getBytes());
        assertThat(customer.toString()).isEqualTo("1|Acme Corp|20301231");
        assertThat(customer.getExpiry()).isEqualTo(LocalDate.of(2030, 12, 31));
        assertThat(customer.print()).startsWith("Licensed to Acme Corp until ");
        // A version 1 record without an expiry still parses, and prints with no until clause.
        assertThat(LicensedCustomer.fromBytes("1|Open".getBytes()).print()).isEqualTo("Licensed to Open");
        assertThatThrownBy(() -> LicensedCustomer.fromBytes("2|Acme".getBytes())).hasMessageContaining("version 2");
    }

    @Test
    void customerLeaseRoundTripsPrintsAndConverts() {
        Instant expiry = Instant.parse("2030-01-02T03:04:05Z");
        CustomerLease lease = CustomerLease.fromBytes(new CustomerLease("Acme", LocalDate.of(2030, 12, 31), expiry).toString().getBytes());
        assertThat(lease.toString()).isEqualTo("1|Acme|20301231|2030-01-02T03:04:05Z");
        assertThat(lease.print()).isEqualTo("Licensed to Acme until 2030-12-31; lease valid until 2030-01-02T03:04:05Z");
        assertThat(lease.toLicensedCustomer().getExpiry()).isEqualTo(LocalDate.of(2030, 12, 31));
        // Version and name alone are too few fields for a lease, and the parse fails with
        // IllegalArgumentException.
        assertThatThrownBy(() -> CustomerLease.fromBytes("1|Acme".getBytes())).isInstanceOf(IllegalArgumentException.class);
    }
}
