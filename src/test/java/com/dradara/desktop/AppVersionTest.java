/*
 * Checks that `AppVersion.parse` ignores surrounding whitespace and a leading v, that ORDER
 * compares parts as numbers, that a SNAPSHOT suffix and a missing patch still equal 1.0, and that
 * text that is not a version gives UNKNOWN.
 */
package com.dradara.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.files.AppVersion;

import org.junit.jupiter.api.Test;

class AppVersionTest {

    @Test
    void parsesAndOrdersVersionsNumerically() {
        AppVersion v = AppVersion.parse(" v1.10 \n");
        assertEquals(1, v.getMajor());
        assertEquals(10, v.getMinor());
        // Here 10 > 9 at the minor part, while plain string order would put 1.10 first.
        assertTrue(AppVersion.ORDER.compare(v, AppVersion.parse("1.9.7")) > 0);
        assertEquals(0, AppVersion.ORDER.compare(AppVersion.parse("1.0.0-SNAPSHOT"), AppVersion.parse("1.0")));
        assertSame(AppVersion.UNKNOWN, AppVersion.parse("<html>Not found</html>"));
    }
}
