/*
 * Checks player names and rewrites the name key inside the [client] section of INI bytes, leaving
 * every other byte unchanged.
 */
package com.fenretor.hudeditor;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NicknameIni {
    private NicknameIni() {
    }

    public static boolean valid(String name) {
        return name != null && name.matches("[A-Za-z0-9_\\[\\]]{3,20}");
    }

    public static byte[] update(byte[] input, String nickname) {
        if (!valid(nickname)) throw new IllegalArgumentException("Invalid player name");
        // ISO-8859-1 maps each byte to one char and back, so non-ASCII content survives the round
        // trip byte for byte.
        String text = new String(input, StandardCharsets.ISO_8859_1);
        String bom = "";
        // A UTF-8 byte order mark read this way appears as these three chars; it is removed for
        // matching and put back in front on output.
        if (text.startsWith("\u00ef\u00bb\u00bf")) {
            bom = text.substring(0, 3);
            text = text.substring(3);
        }
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        Matcher header = Pattern
                .compile("(?im)^\\s*\\[client\\][ \\t]*\\r?$").matcher(text);
        if (!header.find()) {
            throw new IllegalArgumentException("Missing client settings section");
        }
        int start = header.end();
        Matcher next = Pattern.compile("(?m)^[ \\t]*\\[").matcher(text);
        // The section runs from the end of the header line to the next line starting with '[', or
        // to the end of the text.
        int end = next.find(start) ? next.start() : text.length();
        String section = text.substring(start, end);
        Matcher name = Pattern
                .compile("(?im)^([ \\t]*name[ \\t]*=)[^\\r\\n]*").matcher(section);
        // Replaces only the first name line and keeps its key and spacing; if there is none, a
        // name line is inserted right after the header. Example: a section holding name=Old ends
        // up holding name=New.
        section = name.find()
                ? name.replaceFirst(Matcher.quoteReplacement(
                        name.group(1) + nickname))
                : newline + "name=" + nickname + section;
        return (bom + text.substring(0, start) + section + text.substring(end))
                .getBytes(StandardCharsets.ISO_8859_1);
    }
}
