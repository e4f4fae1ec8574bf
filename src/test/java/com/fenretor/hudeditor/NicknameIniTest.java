/*
 * Tests NicknameIni.update, which rewrites or inserts the name key of a settings file given as raw
 * bytes. The tests check which line changes, which bytes are kept, and which inputs are refused
 * with IllegalArgumentException.
 */
package com.fenretor.hudeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NicknameIniTest {
    /**
     * ISO-8859-1 maps each byte to one char and back, so any byte survives the round trip.
     */
    private static String update(String ini, String name) {
        return new String(NicknameIni.update(ini.getBytes(StandardCharsets.ISO_8859_1), name), StandardCharsets.ISO_8859_1);
    }

    @Test public void replacesOnlyTheClientNameOrInsertsOne() {
        // Only the first name line in [client] changes. Its text up to "=" is kept, and the whole
        // value is replaced. The [gui] name and the second name stay.
        assertEquals("[gui]\nname=x\n[client]\n  name =Gram_[1]\nname=Second\n[b]\n",
                update("[gui]\nname=x\n[client]\n  name = Old\nname=Second\n[b]\n", "Gram_[1]"));
        // The section name matches regardless of case, and a missing name line is inserted
        // straight after the header.
        assertEquals("[Client]\nname=Gram_Player\nfps=60\n", update("[Client]\nfps=60\n", "Gram_Player"));
    }

    @Test public void keepsByteOrderMarkLineEndingsAndOtherBytes() {
        // The BOM bytes, CRLF endings and the é byte pass through unchanged. An inserted line
        // takes CRLF when the file uses it.
        byte[] input = "\u00ef\u00bb\u00bf[client]\r\nname=Old\r\nchat=\u00e9\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals("\u00ef\u00bb\u00bf[client]\r\nname=Gram_Player\r\nchat=\u00e9\r\n".getBytes(StandardCharsets.ISO_8859_1),
                NicknameIni.update(input, "Gram_Player"));
        assertEquals("[client]\r\nname=Gram_Player\r\nfps=60\r\n", update("[client]\r\nfps=60\r\n", "Gram_Player"));
    }

    @Test public void refusesMissingSectionAndInvalidNames() {
        // update does not clean names: a space is refused, and so is a file with no [client]
        // section.
        assertThrows(IllegalArgumentException.class, () -> update("[gui]\nname=Old\n", "Gram_Player"));
        assertThrows(IllegalArgumentException.class, () -> update("[client]\n", "Gram Player"));
    }
}
