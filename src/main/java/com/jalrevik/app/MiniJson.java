/*
 * Parses JSON by recursive descent over one string. Reader keeps a single cursor, pos, that every
 * method advances. Each read method starts on the character value() has already checked and leaves
 * pos just past what it read. Whitespace is skipped by the caller before each token, and any error
 * is thrown at once as IllegalArgumentException carrying the cursor position. parse then insists
 * that nothing but whitespace follows the value.
 */
package com.jalrevik.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small JSON reader the bundle manifest needs. parse() reads one whole JSON text into
 * Map<String,Object> (objects), List<Object> (arrays), Number, String, Boolean and null, and
 * throws IllegalArgumentException on anything malformed.
 */
final class MiniJson {

    private MiniJson() {}

    /** Reads one whole JSON text. */
    static Object parse(String text) {
        // A fresh Reader per call, so parse keeps no state between calls.
        Reader r = new Reader(text);
        Object value = r.value();
        r.skipSpace();
        // Rejects trailing text: for "{} x", pos stops at 3 against a length of 4. An empty text
        // fails earlier, in value().
        if (r.pos != text.length()) throw r.error("text after the value");
        return value;
    }

    /** The object a parsed value holds; fails for anything that is not an object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object value) {
        // Any Map here came from object(), so its keys are Strings; a null value fails the
        // instanceof and is rejected.
        if (value instanceof Map) return (Map<String, Object>) value;
        throw new IllegalArgumentException("not a JSON object: " + value);
    }

    // ── internals ───────────────────────────────────────────────────────────

    private static final class Reader {
        private final String s;
        /**
         * Index of the next unread character; it only moves forward, and error() reports it.
         */
        private int pos;

        Reader(String s) { this.s = s; }

        Object value() {
            skipSpace();
            if (pos >= s.length()) throw error("a value was expected");
            char c = s.charAt(pos);
            // The first character alone picks the kind; word() then checks the rest of a literal.
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return word("true", Boolean.TRUE);
                case 'f': return word("false", Boolean.FALSE);
                case 'n': return word("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        private Map<String, Object> object() {
            // LinkedHashMap keeps key order; for a duplicate key the later value wins.
            Map<String, Object> out = new LinkedHashMap<>();
            pos++; // {
            skipSpace();
            if (take('}')) return out;
            do {
                skipSpace();
                // Keys must be strings, so a trailing comma as in {"a":1,} fails here.
                if (pos >= s.length() || s.charAt(pos) != '"') throw error("a key was expected");
                String key = string();
                skipSpace();
                if (!take(':')) throw error("':' was expected");
                out.put(key, value());
                skipSpace();
            } while (take(','));
            if (!take('}')) throw error("',' or '}' was expected");
            return out;
        }

        private List<Object> array() {
            List<Object> out = new ArrayList<>();
            pos++; // [
            skipSpace();
            if (take(']')) return out;
            do {
                // A trailing comma fails in value(): for [1,] the error is "unexpected ']'" at
                // position 3.
                out.add(value());
                skipSpace();
            } while (take(','));
            if (!take(']')) throw error("',' or ']' was expected");
            return out;
        }

        private String string() {
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                // Raw control characters must be escaped inside a string.
                if (c < 0x20) throw error("control character in a string");
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw error("unterminated escape");
                char e = s.charAt(pos++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("short \\u escape");
                        try {
                            // Each escape gives one char, so a surrogate pair written as two
                            // escapes becomes one code point.
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default: throw error("bad escape \\" + e);
                }
            }
        }

        /**
         * Reads the sign, the digits, the optional fraction and the optional exponent, then
         * converts the text it has covered.
         */
        private Number number() {
            int start = pos;
            take('-');
            if (!digits()) throw error("a digit was expected");
            boolean whole = true;
            if (take('.')) {
                whole = false;
                if (!digits()) throw error("a digit was expected after '.'");
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                whole = false;
                pos++;
                if (!take('+')) take('-');
                if (!digits()) throw error("a digit was expected in the exponent");
            }
            String n = s.substring(start, pos);
            // Whole numbers become Long, for example 12; a fraction or exponent gives Double, so
            // 1.5e3 is 1500.0. A whole number too big for a long, such as 99999999999999999999,
            // falls back to Double 1.0E20.
            if (whole) {
                try { return Long.parseLong(n); } catch (NumberFormatException tooBig) { /* as a double */ }
            }
            return Double.parseDouble(n);
        }

        private boolean digits() {
            int start = pos;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
            return pos > start;
        }

        private Object word(String w, Object value) {
            // Only the literal is checked, so "trueish" reads as true and parse rejects the
            // leftover "ish".
            if (!s.startsWith(w, pos)) throw error("unexpected word");
            pos += w.length();
            return value;
        }

        private boolean take(char c) {
            if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // Only space, tab, newline and carriage return count, as in JSON.
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
                pos++;
            }
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad JSON at " + pos + ": " + what);
        }
    }
}
