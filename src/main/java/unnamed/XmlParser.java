/*
 * Reads the whole Reader into one string, then walks it with a single cursor, pos, which every
 * helper advances past what it consumes. parse skips any prologue with skipMisc and hands the
 * first tag to readElement. readElement reads the tag's attributes, then alternates skipMisc and a
 * recursive readElement for each child until the matching close tag. Every failure, from I/O to a
 * mismatched close tag, surfaces as IllegalArgumentException with a short message, and nothing
 * after the root's close tag is examined.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * A small XML reader: elements, attributes in double or single quotes, self-closing tags and the
 * five predefined entities (plus numeric character references). Text between tags is not kept;
 * comments, the XML declaration, processing instructions, DOCTYPE and CDATA sections are skipped.
 */
public final class XmlParser {

    /**
     * The full document text; it is never changed after construction, so all parsing state lives
     * in pos.
     */
    private final String in;
    /**
     * Index of the next unread character; it may equal in.length() once input is used up, which
     * every loop checks before reading.
     */
    private int pos;

    private XmlParser(String in) {
        this.in = in;
    }

    /**
     * Reads the whole document and returns its root element.
     * @throws IllegalArgumentException when the input is not well-formed or cannot be read
     */
    public static XmlNode parse(Reader reader) {
        StringBuffer b = new StringBuffer();
        char[] buf = new char[1024];
        try {
            int n;
            // Only the first n chars of buf are fresh on each pass, so just those are appended.
            while ((n = reader.read(buf)) != -1) {
                b.append(buf, 0, n);
            }
        } catch (IOException e) {
            // The checked IOException becomes IllegalArgumentException so callers handle a failed
            // read and malformed XML the same way.
            throw new IllegalArgumentException("XML read failed: " + e.getMessage());
        }
        XmlParser p = new XmlParser(b.toString());
        // skipMisc leaves pos at the first '<' that opens a real tag, or at the end when there is
        // none; an empty or comment-only document reaches the end and is refused below.
        p.skipMisc();
        if (p.pos >= p.in.length()) {
            throw new IllegalArgumentException("XML: no root element");
        }
        return p.readElement();
    }

    /** Skips text, comments, declarations and processing instructions up to the next element tag. */
    private void skipMisc() {
        while (pos < in.length()) {
            // Whatever text lies before the next '<' is jumped over in one step, which is why
            // character data between elements is never kept.
            int lt = in.indexOf('<', pos);
            if (lt == -1) {
                pos = in.length();
                return;
            }
            pos = lt;
            // The longer prefixes are tested before the plain '<!' case: a comment or CDATA
            // section may contain '>', and ending it at the first '>' would resume parsing in its
            // middle.
            if (in.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (in.startsWith("<![CDATA[", pos)) {
                pos = skipPast("]]>");
            } else if (in.startsWith("<?", pos)) {
                pos = skipPast("?>");
            } else if (in.startsWith("<!", pos)) {
                pos = skipPast(">");
            } else {
                // A '<' followed by a name or by '/' is left in place for the caller, which tells
                // an opening tag from a closing one.
                return;
            }
        }
    }

    /**
     * Returns the index just past the first end at or after pos without moving pos; with pos on
     * '<!--x-->' and end '-->' it returns pos + 8.
     */
    private int skipPast(String end) {
        int i = in.indexOf(end, pos);
        if (i == -1) {
            throw new IllegalArgumentException("XML: missing " + end);
        }
        return i + end.length();
    }

    /** Reads the element whose '<' is at pos, with all its children. */
    private XmlNode readElement() {
        pos++; // '<'
        String name = readName();
        // The node starts with null children; addChild creates the Vector on the first child, so a
        // childless element keeps null.
        XmlNode node = new XmlNode(name, null, null);
        while (true) {
            skipSpace();
            if (pos >= in.length()) {
                throw new IllegalArgumentException("XML: unterminated tag " + name);
            }
            char c = in.charAt(pos);
            // A '/' inside a tag must begin '/>'; the self-closing element is finished and no
            // close tag is looked for.
            if (c == '/') {
                expect("/>");
                return node;
            }
            if (c == '>') {
                pos++;
                break;
            }
            String attr = readName();
            skipSpace();
            expect("=");
            skipSpace();
            // At the end of input quote becomes 0, which fails the quote test instead of indexing
            // past the string.
            char quote = pos < in.length() ? in.charAt(pos) : 0;
            if (quote != '"' && quote != '\'') {
                throw new IllegalArgumentException("XML: unquoted value of " + attr);
            }
            // The value runs to the next quote of the same kind, so the other kind may appear
            // inside it: a='say "hi"' gives say "hi".
            int end = in.indexOf(quote, pos + 1);
            if (end == -1) {
                throw new IllegalArgumentException("XML: unterminated value of " + attr);
            }
            node.setAttribute(attr, unescape(in.substring(pos + 1, end)));
            pos = end + 1;
        }
        // Content loop: each pass skips text and comments, then either ends at a close tag or
        // reads one child element.
        while (true) {
            skipMisc();
            if (pos >= in.length()) {
                throw new IllegalArgumentException("XML: missing </" + name + ">");
            }
            if (in.startsWith("</", pos)) {
                pos += 2;
                String closing = readName();
                // The close name must match exactly, so in <a><b></a> the b level fails with '</a>
                // closes <b>'.
                if (!closing.equals(name)) {
                    throw new IllegalArgumentException("XML: </" + closing + "> closes <" + name + ">");
                }
                skipSpace();
                expect(">");
                return node;
            }
            node.addChild(readElement());
        }
    }

    private String readName() {
        int start = pos;
        while (pos < in.length()) {
            char c = in.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '/' || c == '>' || c == '=') {
                break;
            }
            pos++;
        }
        // An empty name, as in '<>' or '< a>', is refused rather than producing a nameless tag.
        if (pos == start) {
            throw new IllegalArgumentException("XML: name expected at " + start);
        }
        return in.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < in.length()) {
            char c = in.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return;
            }
            pos++;
        }
    }

    /**
     * Consumes s exactly at pos or throws with that offset; it skips no whitespace itself.
     */
    private void expect(String s) {
        if (!in.startsWith(s, pos)) {
            throw new IllegalArgumentException("XML: '" + s + "' expected at " + pos);
        }
        pos += s.length();
    }

    private static String unescape(String s) {
        // A string without '&' is returned as given, avoiding a copy.
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi;
            // An '&' with no ';' anywhere after it is copied as a plain character.
            if (c == '&' && (semi = s.indexOf(';', i)) != -1) {
                String entity = s.substring(i + 1, semi);
                if (entity.equals("amp")) {
                    b.append('&');
                } else if (entity.equals("lt")) {
                    b.append('<');
                } else if (entity.equals("gt")) {
                    b.append('>');
                } else if (entity.equals("quot")) {
                    b.append('"');
                } else if (entity.equals("apos")) {
                    b.append('\'');
                } else if (entity.startsWith("#x")) {
                    // '#x' is tested before '#' so '&#x41;' is read as hex 41 and '&#65;' as
                    // decimal; both give 65, the char 'A'.
                    b.append((char) Integer.parseInt(entity.substring(2), 16));
                } else if (entity.startsWith("#")) {
                    b.append((char) Integer.parseInt(entity.substring(1)));
                } else {
                    // Unknown names, such as '&nbsp;', are kept verbatim with their '&' and ';'.
                    b.append(s.substring(i, semi + 1));
                }
                i = semi + 1;
            } else {
                b.append(c);
                i++;
            }
        }
        return b.toString();
    }
}
