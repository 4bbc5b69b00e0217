/*
 * Turns text into paged lines and draws them with MIDP Graphics. Text comes either from setText
 * or, through loadAndLayout, from a resource read as two-byte little-endian characters and cut out
 * between two matching closing-style tags. layout then uses font widths to split the text into
 * lines and pages that fit the area, honouring new-line and new-page escapes. drawPage renders one
 * page, left-aligned or centred, or scrolls all lines upward. All state is static and shared:
 * layout reads lineSpacing and wrapMode, so setLineSpacing belongs before it, and layout must run
 * after every text change before drawPage.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    /**
     * Tag names indexed by tagIndex in loadTagged. Each is compared with the name found between a
     * closing tag's opening characters and its '>'.
     */
    public static final char[][] TAG_NAMES = {
         {72},
         {65},
         {83},
         {80},
         {69},
         {68},
         {73},
         {71},
         {67}
    };
    // characters that follow a backslash: new line and new page
    public static final char[] ESCAPE_CODES = {110, 112};
    /**
     * Current text. layout reads only its first textLength characters.
     */
    private static char[] text;
    private static int textLength;
    private static int pageCount;
    private static int lineCount;
    /**
     * Total height of all lines plus 10, set by layout. The scrolling view restarts once it has
     * scrolled past this plus the area height.
     */
    private static int contentHeight;
    private static int width;
    private static int height;
    /**
     * lineStart and lineEnd are parallel arrays, indexed by line number minus 1. Each pair is a
     * half-open character range into text.
     */
    private static int[] lineStart;
    private static int[] lineEnd;
    /**
     * The 1-based line number that opens each page, indexed by page number minus 1.
     */
    private static int[] pageFirstLine;
    /**
     * Page numbers that begin the text or follow a page escape.
     */
    private static int[] pageBreaks;
    /**
     * Pixels per line, which is 3 more than the value given to setLineSpacing.
     */
    private static int lineSpacing;
    /**
     * 3 centres each line, 4 scrolls the whole text, and any other value draws left-aligned pages.
     */
    private static int alignment;
    /**
     * Scroll distance in pixels for alignment 4. A negative value restarts the scroll.
     */
    private static int scrollOffset;
    /**
     * 0 breaks lines at any character, and any other value breaks between words.
     */
    private static int wrapMode;

    public static char[] getText() {
        return text;
    }

    /**
     * Sets the spacing and also selects character wrapping.
     */
    public static final void setLineSpacing(int px) {
        configure(px, 0);
    }

    private static void configure(int linePx, int wrapMode) {
        // The 3 extra pixels go between lines, and layout charges a page's first line only linePx.
        lineSpacing = linePx + 3;
        TextPager.wrapMode = wrapMode;
    }

    public static final void reset() {
        textLength = 0;
        text = null;
        lineStart = null;
        pageFirstLine = null;
        // Line tables are cleared, so drawPage needs a fresh layout after this.
        scrollOffset = -1;
    }

    public static final int getPageCount() {
        return pageCount;
    }

    public static final void setText(String s) {
        textLength = s.length();
        text = null;
        // A fresh copy is taken. Line and page tables from an earlier layout remain until layout
        // runs again.
        text = new char[textLength];
        s.getChars(0, textLength, text, 0);
    }

    public static final void setText(char[] chars) {
        textLength = chars.length;
        text = null;
        text = new char[textLength];
        System.arraycopy(chars, 0, text, 0, textLength);
    }

    /**
     * Draws page pageNum starting at the given point, each line one lineSpacing below the last,
     * using anchor 20, which is TOP | LEFT in MIDP Graphics.
     */
    public static final void drawPage(Graphics g, int pageNum, int startX, int startY) {
        int x = startX;
        int y = startY;
        int line;
        char[] buffer = text;
        
        // Pages are numbered from 1, so pageNum must lie between 1 and getPageCount().
        int i = pageFirstLine[pageNum - 1];
        int endLine = (pageNum < pageCount)
                ? (pageFirstLine[pageNum] - 1)
                : lineCount;
        Font f = g.getFont();

        switch (alignment) {
            default:
                // The loop draws at least one line, and empty lines still advance y.
                do {
                    line = lineStart[i - 1];
                    int len = lineEnd[i - 1] - line;
                    if (len != 0) {
                        g.drawChars(buffer, line, len, x, y, 20);
                    }
                    y += lineSpacing;
                } while (i++ < endLine);
                break;
            case 3:
                // centred lines
                do {
                    line = lineStart[i - 1];
                    int len = lineEnd[i - 1] - line;
                    if (len != 0) {
                        // Centring: 60 pixels of text in a 100-pixel area start at x + 20.
                        g.drawChars(buffer, line, len, x + (width - f.charsWidth(buffer, line, len)) / 2, y, 20);
                    }
                    y += lineSpacing;
                } while (i++ < endLine);
                break;
            case 4: {
                // all lines scroll upward through the area, one pixel per call
                i = pageFirstLine[0];
                endLine = lineCount;
                int bottom = startY + height;
                
                // The first call, or a call after the text has fully scrolled out, places the
                // first line one lineSpacing above the bottom. Every other call moves the text up
                // one pixel.
                if ((scrollOffset < 0) || (scrollOffset > (contentHeight + height))) {
                    scrollOffset = lineSpacing;
                } else {
                    ++scrollOffset;
                }
                y = bottom - scrollOffset;
                
                // Clipping trims lines that straddle the edges, and only lines whose top lies
                // between startY - lineSpacing and bottom are drawn at all.
                g.setClip(x, startY, width, height);
                do {
                    line = lineStart[i - 1];
                    int len = lineEnd[i - 1] - line;
                    
                    if ((len != 0) && (y > (startY - lineSpacing)) && (y < bottom)) {
                        g.drawChars(buffer, line, len, x + (width - f.charsWidth(buffer, line, len)) / 2, y, 20);
                    }
                    y += lineSpacing;
                } while (i++ < endLine);
                break;
            }
        }
    }

    /**
     * Splits text into lines no wider than w and pages no taller than h, then keeps trimmed copies
     * of the tables. It throws NullPointerException when no text is set.
     */
    public static final void layout(Font f, int align, int w, int h) {
        int i;
        if (text == null) {
            throw new NullPointerException();
        }
        width = w;
        height = h;
        char[] buffer = text;
        alignment = align;
        // The working tables hold at most 100 lines and 30 pages. Longer texts throw
        // ArrayIndexOutOfBoundsException.
        int[] tempStarts = new int[100];
        int[] tempEnds = new int[100];
        int[] tempPageFirsts = new int[30];
        int[] tempPageBreaks = new int[100];
        int lineIdx = 0;
        int pageIdx = 0;
        int ptr = 0;
        int breakIdx = 0;
        int xOffset = 0;
        // Starting at height forces a page to open on the first line.
        int heightLeft = height;
        int len = textLength;
        boolean breakOnEscape = false;
        boolean isFirstPage = true;
        
        if (wrapMode == 0) {
            // break at any character
            while (ptr < len) {
                tempStarts[lineIdx++] = ptr;
                if (heightLeft >= height) {
                    tempPageFirsts[pageIdx++] = lineIdx;
                    heightLeft = lineSpacing - 3;
                    // Records the page number once at the start and once after each page escape.
                    if (isFirstPage) {
                        tempPageBreaks[breakIdx++] = pageIdx;
                        isFirstPage = false;
                    }
                }
                // i is the running width in pixels, including the next character to be taken.
                // Taking stops once adding that character would reach width.
                for (i = f.charWidth(buffer[ptr]); (i < width) && (ptr < len); i += f.charWidth(buffer[(ptr < len) ? ptr : len - 1])) {
                    char ch = buffer[ptr++];
                    
                    // A backslash followed by any other character, or ending the text, is kept as text.
                    if (ch == '\\') {
                        char next = (ptr < len) ? buffer[ptr] : ch;
 
                        if (next == ESCAPE_CODES[0]) {
                            ++ptr;
                            breakOnEscape = true;
                            break;
                        }
                        if (next == ESCAPE_CODES[1]) {
                            ++ptr;
                            breakOnEscape = true;
                            // A page escape also makes the next line open a new page.
                            heightLeft = height;
                            isFirstPage = true;
                            break;
                        }
                    }
                }
                // An escape ends the line two characters early, so the backslash and its code are
                // not drawn. With the escape at positions 2 and 3, ptr is 4 and the line ends at
                // 2.
                tempEnds[lineIdx - 1] = (breakOnEscape ? (ptr - 2) : ptr);
                breakOnEscape = false;
                heightLeft += lineSpacing;
            }
        } else {
            // break between words
            int lastEnd = 0;
            // lastEnd is where the next line starts and lastStart is where this line ends. Both
            // are set at the latest space or escape that still fit.
            int lastStart = 0;
            // wordAccum is the width of the current word, and xOffset is the width already placed
            // on the line.
            int wordAccum = 0;
            
            while (ptr < len) {
                tempStarts[lineIdx++] = lastEnd;
                if (heightLeft >= height) {
                    tempPageFirsts[pageIdx++] = lineIdx;
                    heightLeft = lineSpacing - 3;
                    if (isFirstPage) {
                        tempPageBreaks[breakIdx++] = pageIdx;
                        isFirstPage = false;
                    }
                }
                while (ptr < len) {
                    char ch = buffer[ptr++];

                    if (ch == '\\') {
                        char next = (ptr < len) ? buffer[ptr] : ch;

                        if (next == ESCAPE_CODES[0]) {
                            ++ptr;
                            lastEnd = ptr;
                            lastStart = ptr - 2;
                            breakOnEscape = true;
                            xOffset = wordAccum;
                            wordAccum = 0;
                            break;
                        }
                        if (next == ESCAPE_CODES[1]) {
                            ++ptr;
                            heightLeft = height;
                            lastEnd = ptr;
                            lastStart = ptr - 2;
                            breakOnEscape = true;
                            xOffset = wordAccum;
                            wordAccum = 0;
                            isFirstPage = true;
                            break;
                        }
                    } else if ((ch == ' ') || (ptr >= len)) {
                        // If the finished word would overflow, the line ends at the previous
                        // space, the word's width carries over as the next line's starting width,
                        // and ptr steps back one character.
                        if ((xOffset + wordAccum) > width) {
                            xOffset = wordAccum;
                            wordAccum = 0;
                            --ptr;
                            break;
                        }
                        xOffset += wordAccum;
                        wordAccum = 0;
                        lastEnd = ptr;
                        lastStart = ptr - 1;
                    }
                    // Adds the width of the character now at ptr, which is the one after the
                    // character just read, or of the last character at the end of the text.
                    wordAccum += f.charWidth(buffer[(ptr < len) ? ptr : len - 1]);
                }
                // At the end of the text, the last line runs to the end unless an escape just
                // closed it.
                if ((ptr >= len) && !breakOnEscape) {
                    lastStart = len;
                }
                breakOnEscape = false;
                tempEnds[lineIdx - 1] = lastStart;
                heightLeft += lineSpacing;
            }
        }
        lineStart = new int[lineIdx];
        System.arraycopy(tempStarts, 0, lineStart, 0, lineIdx);
        lineEnd = new int[lineIdx];
        System.arraycopy(tempEnds, 0, lineEnd, 0, lineIdx);
        pageFirstLine = new int[pageIdx];
        System.arraycopy(tempPageFirsts, 0, pageFirstLine, 0, pageIdx);
        pageBreaks = new int[breakIdx];
        System.arraycopy(tempPageBreaks, 0, pageBreaks, 0, breakIdx);
        lineCount = lineIdx;
        pageCount = pageIdx;
        // Used by the scroll: 12 lines at spacing 15 give 190.
        contentHeight = lineSpacing * lineIdx + 10;
    }

    /**
     * Loads the tagged text, replacing any current text, then lays it out with the current spacing
     * and wrap mode.
     */
    public static final void loadAndLayout(String resName, int tagIndex, String optionalLabel, Font font, int align, int areaW, int areaH) {
        loadTagged(resName, tagIndex, optionalLabel);
        layout(font, align, areaW, areaH);
    }

    private static void loadTagged(String resName, int tagIndex, String optionalLabel) {
        try {
            char[] tagBuffer;
            int tagPos;
            int charCount;
            int x;
            char ch;
            // The resource is opened through the class of String, and every read goes through
            // readTwoBytesChar.
            DataInputStream in = new DataInputStream(new String().getClass().getResourceAsStream(resName));
            char[] endTag = null;
            int len = TAG_NAMES[tagIndex].length;
            
            // tag 5 gets the caller's label appended to its name
            if (tagIndex == 5) {
                x = len;
                // optionalLabel must be non-null when the tag index is 5.
                len += optionalLabel.length();
                endTag = new char[len];
                System.arraycopy(TAG_NAMES[tagIndex], 0, endTag, 0, x);
                char[] label = optionalLabel.toCharArray();
                System.arraycopy(label, 0, endTag, x, label.length);
            } else {
                endTag = new char[len];
                System.arraycopy(TAG_NAMES[tagIndex], 0, endTag, 0, len);
            }
            char[] buffer = null;
            // A closing tag's name plus its '>' must fit in these 10 characters.
            tagBuffer = new char[10];
            tagPos = 0;
            buffer = new char[1024];
            boolean capturing = false;
            boolean stop = false;
            boolean inText = false;
            charCount = 0;

            // The first two-byte character of the stream is read and discarded.
            readTwoBytesChar(in);
            try {
                while (true) {
                    ch = readTwoBytesChar(in);
                    // Carriage returns and line feeds never reach the text.
                    if ((ch == 10) || (ch == 13)) {
                        continue;
                    }
                    if (ch == '<') {
                        ch = readTwoBytesChar(in);
                        // Only the closing form is examined, and its name is read up to and
                        // including '>'.
                        if (ch == '/') {
                            do {
                                tagBuffer[tagPos++] = readTwoBytesChar(in);
                            } while (tagBuffer[tagPos - 1] != '>');
                            // Dropping the '>' leaves the name length, which must equal endTag's
                            // length before the characters are compared.
                            if (--tagPos == len) {
                                int i = 0;
                                while (i < tagPos) {
                                    if (tagBuffer[i] != endTag[i]) {
                                        tagPos = 0;
                                        break;
                                    }
                                    ++i;
                                }
                                // A match starts capture the first time and stops it the second
                                // time.
                                if (tagPos != 0) {
                                    if (capturing) {
                                        stop = true;
                                    } else {
                                        capturing = true;
                                    }
                                }
                            }
                            tagPos = 0;
                        }
                    } else if (capturing) {
                        inText = true;
                    }
                    if (capturing && inText) {
                        // stop is checked before storing, so the character of the ending tag is
                        // never kept.
                        if (stop || charCount == buffer.length) {
                            break;
                        }
                        buffer[charCount++] = ch;
                    }
                }
            } catch (EOFException e) {
                // break out on end of stream
            }
            // Reached on the second tag, at 1024 characters or at end of stream. Without a second
            // tag, the text runs to the end.
            in.close();
            text = null;
            textLength = charCount;
            text = new char[textLength];
            System.arraycopy(buffer, 0, text, 0, textLength);
            System.gc();
        } catch (IOException e) {
            // Read failures surface as IllegalArgumentException, and text is left as it was.
            throw new IllegalArgumentException();
        }
    }

    // reads a little-endian two-byte character
    private static char readTwoBytesChar(DataInputStream in) throws IOException {
        // read returns -1 at the end of the stream, so OR-ing the two bytes gives a negative value
        // if either is missing, and a lone final byte counts as the end. Bytes 0x41 then 0x00 give
        // 0x0041.
        int low = in.read();
        int high = in.read();
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (char)((high << 8) + (low << 0));
    }
}
