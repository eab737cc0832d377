package backend;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Part of the stand-in for the app's PHP backend: a tiny JSON writer for the replies.
 * Output is ASCII only (every other character as a \\u escape), so it reads the same whatever
 * charset Volley decodes the body with. Text fields are pre-shaped for the decode each caller
 * applies: {@link #w} for callers that do new String(s.getBytes("Windows-1252"), UTF_8),
 * {@link #i} for callers that do new String(s.getBytes(ISO_8859_1), UTF_8), as is for the rest.
 */
final class Json {
    private static final char[] CP1252 = new char[256];

    static {
        Charset cp = Charset.forName("windows-1252");
        for (int b = 0; b < 256; b++) {
            String s = new String(new byte[]{(byte) b}, cp);
            // 0x81, 0x8D, 0x8F, 0x90 and 0x9D are unassigned in cp1252: keep them as U+0081 etc.
            CP1252[b] = s.charAt(0) == '\uFFFD' ? (char) b : s.charAt(0);
        }
    }

    private final StringBuilder sb = new StringBuilder("{");

    Json put(String key, Object value) {
        if (sb.length() > 1) sb.append(',');
        str(sb, key);
        sb.append(':');
        if (value instanceof Integer) sb.append(value);
        else str(sb, value == null ? "" : value.toString());
        return this;
    }

    @Override
    public String toString() {
        return sb + "}";
    }

    static String array(List<Json> rows) {
        StringBuilder out = new StringBuilder("[");
        for (Json row : rows) out.append(out.length() > 1 ? "," : "").append(row);
        return out.append(']').toString();
    }

    static String one(Json row) {
        return "[" + row + "]";
    }

    private static void str(StringBuilder out, String s) {
        out.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    /** UTF-8 bytes of s, each read back as a cp1252 character. */
    static String w(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) out.append(CP1252[b & 0xff]);
        return out.toString();
    }

    /** UTF-8 bytes of s, each read back as a Latin-1 character. */
    static String i(String s) {
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
