/*
 * Reports a Maven index download to the class logger. Initiation and completion are logged at
 * debug with the resource name, and failures are logged at warn. Start and byte-progress events
 * are ignored.
 */
package io.moderne.dx.artifacts.maven;

import lombok.extern.slf4j.Slf4j;

import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.events.TransferListener;

/**
 * Logs the transfers of a Maven index update.
 */
@Slf4j
class IndexTransferListener implements TransferListener {
    @Override
    public void transferInitiated(TransferEvent transferEvent) {
        log.debug("Downloading {}{}", transferEvent.getWagon().getRepository().getUrl(), transferEvent.getResource().getName());
    }

    @Override
    public void transferStarted(TransferEvent transferEvent) {
    }

    @Override
    public void transferProgress(TransferEvent transferEvent, byte[] buffer, int length) {
    }

    @Override
    public void transferCompleted(TransferEvent transferEvent) {
        log.debug("Downloaded {}", transferEvent.getResource().getName());
    }

    @Override
    public void transferError(TransferEvent transferEvent) {
        // The exception is the extra argument after the single placeholder, so SLF4J logs it with
        // its stack trace.
        log.warn("Failed to download {}", transferEvent.getResource().getName(), transferEvent.getException());
    }

    @Override
    public void debug(String message) {
        log.debug(message);
    }
}
