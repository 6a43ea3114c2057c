/*
 * Bridges macOS open-URI events to the HINAuthHandler given at construction. Each delivered URI is
 * passed on as is, with no filtering or scheme check in this class.
 */
package ch.hin.hinac2.macos;

import ch.hin.hinac2.protocol.HINAuthHandler;

import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * macOS URI Handler
 */
public class URIHandler implements OpenURIHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(URIHandler.class.getName());

    private final HINAuthHandler hinAuthHandler;

    public URIHandler(HINAuthHandler hinAuthHandler) {
        this.hinAuthHandler = hinAuthHandler;
    }

    @Override
    public void openURI(OpenURIEvent ev) {
        hinAuthHandler.processUri(ev.getURI());
    }
}
