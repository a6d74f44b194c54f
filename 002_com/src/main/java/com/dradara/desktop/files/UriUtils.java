/*
 * Wraps the URI constructor so a malformed string reaches the caller as a checked
 * URISyntaxException.
 */
package com.dradara.desktop.files;

import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {

    private UriUtils() {
    }

    public static URI createUri(String uri) throws URISyntaxException {
        return new URI(uri);
    }
}
