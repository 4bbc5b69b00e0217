/*
 * Runs a background HTTP worker for an online score board. The constructor starts the thread,
 * which polls every 80 ms until buildUrl sets url; fetch then sends a GET, either straight to
 * scheme plus url or through a gateway with an X-Online-Host header. readResponse buffers and
 * decodes the whole body, and parseResponse copies the SUCCESS and HIGHSCORE sections into
 * RankScreen's static fields. Progress goes out through the static status and failures through
 * RankScreen.errorCode. url stays set while retries remain, so the same request repeats; once
 * retries reach zero url is cleared and the thread waits for the next buildUrl.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSyncThread extends Thread {
    /**
     * Progress shared with other classes: 1 while connecting, 2 while reading, 3 after a parse
     * with attempts left, 4 on failure or when no attempt remains.
     */
    public static int status;
    /**
     * Holds the trimmed body only while parsing; readResponse returns early while it is set and
     * clears it afterwards.
     */
    private String response;
    /**
     * A non-null value is a pending request, fetched again until retries reaches zero and then
     * cleared.
     */
    public String url;
    /**
     * 0 for upload, 1 for query, -1 until buildUrl; only an upload takes the current page from the
     * reply.
     */
    public byte mode;
    public static boolean useProxy;
    /**
     * Chooses both how urlEncode turns characters into bytes and how readResponse decodes the
     * body.
     */
    public static boolean useUtf8;
    public String host;
    public String scheme;
    public DataInputStream input;
    public HttpConnection connection;
    public boolean running;
    /**
     * Attempt budget: each fetch spends one and a reply with a SUCCESS section spends another; any
     * error sets it to 0, and buildUrl does not refill it.
     */
    public int retries;

    static {
        useProxy = false;
        useUtf8 = true;
    }

    public ScoreSyncThread() {
        this.response = null;
        this.url = null;
        this.mode = (byte) -1;
        this.host = "scoring.example";
        this.scheme = "http://";
        this.connection = null;
        this.running = true;
        this.retries = 2;
        // The thread starts inside the constructor, so later field changes are read by a thread
        // already running.
        start();
    }

    public final void run() {
        while (this.running) {
            // Polls every 80 ms until a url is set and returns as soon as running is false.
            do {
                Thread.yield();
                try {
                    sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!this.running) {
                    return;
                }
            } while (this.url == null);
            try {
                // An exception from fetch is printed and the loop goes back to polling.
                fetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void fetch() throws Exception {
        this.input = null;
        boolean connected = false;
        try {
            status = 1;
            // Spent before connecting, so a failed attempt also counts.
            this.retries--;
            // true: connect straight to the host; false: go through the WAP gateway
            if (useProxy) {
                this.connection = (HttpConnection) Connector.open(this.scheme + this.url, Connector.READ, true);
            } else {
                String gateway = System.getProperty("score.gateway");
                // The first 16 characters of url are dropped and the rest follows the gateway
                // host, taken from the score.gateway system property when set.
                this.connection = (HttpConnection) Connector.open("http://" + (gateway != null ? gateway : "10.0.0.172:80") + "/" + this.url.substring(16), Connector.READ, true);
                this.connection.setRequestProperty("X-Online-Host", this.host);
            }
            this.connection.setRequestMethod(HttpConnection.GET);
            // Any code other than 200 ends the request with error code 1 and no retry.
            if (this.connection.getResponseCode() == 200) {
                connected = true;
                this.input = this.connection.openDataInputStream();
                readResponse();
            } else {
                status = 4;
                this.retries = 0;
                this.response = null;
                RankScreen.errorCode = (byte) 1;
            }
        } catch (UnsupportedEncodingException e) {
            status = 4;
            this.retries = 0;
            this.response = null;
            RankScreen.errorCode = (byte) 3;
        } catch (Exception e) {
            status = 4;
            this.response = null;
            this.retries = 0;
            // connected separates a failure before a 200 reply, code 1, from one while reading or
            // parsing, code 2, such as a non-numeric SUCCESS value.
            if (!connected) {
                RankScreen.errorCode = (byte) 1;
            } else {
                RankScreen.errorCode = (byte) 2;
            }
        } finally {
            // Clearing url returns run to polling; with retries left the same url is fetched
            // again.
            if (this.retries <= 0) {
                this.url = null;
                this.retries = 0;
            }
            // Input and connection close in separate try blocks so a failure closing one still
            // closes the other.
            try {
                if (this.input != null) {
                    this.input.close();
                }
            } catch (Exception e) {
            }
            this.input = null;
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception e) {
            }
            this.connection = null;
        }
    }

    public final void buildUrl(byte mode) {
        this.mode = mode;
        String basePath = this.host + "/integral/";
        String query = null;
        switch (this.mode) {
            case (byte) 0:
                // Typed name and phone go through escape first so their characters cannot break
                // the query; urlEncode then encodes the whole string.
                query = basePath + "?type=upload" + "&realname=" + escape(RankScreen.nameText) + "&gameid=" + RankScreen.title + "&cmode=" + RankScreen.serverUrl + "&integral=" + RankScreen.score + "&pagesize=" + RankScreen.rowsPerPage + "&proid=" + RankScreen.storeName + "&mobile=" + escape(RankScreen.phoneText);
                break;
            case (byte) 1:
                // A query fetches five screen pages at once: rowsPerPage 10 and currentPage 7
                // request pagesize 50 and page 2.
                query = basePath + "?type=query" + "&gameid=" + RankScreen.title + "&pagesize=" + RankScreen.rowsPerPage * 5 + "&page=" + ((RankScreen.currentPage / 5) + 1);
                break;
        }
        // url is assigned last, so the polling thread sees only a finished string.
        this.url = urlEncode(query);
    }

    /**
     * readUTF expects a two-byte big-endian length before the data, so one is prepended: a
     * 300-byte body gets 0x01 and 0x2C. A decoding failure returns null.
     */
    private static String readUtf(byte[] data) {
        int length = data.length;
        byte[] buffer = new byte[(length + 2)];
        buffer[0] = (byte) (length >> 8);
        buffer[1] = (byte) length;
        System.arraycopy(data, 0, buffer, 2, length);
        try {
            return new DataInputStream(new ByteArrayInputStream(buffer)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * One UTF-16 unit, given as high and low byte, becomes one to three UTF-8 bytes: below 0x80
     * one byte, high below 8 two bytes, otherwise three. High 0 and low 0xE9 give 0xC3 0xA9.
     */
    private static byte[] encodeUtf8Char(byte high, byte low) {
        byte[] encoded;
        int last;
        byte tail;
        if (high == 0 && (low & 0x80) == 0) {
            encoded = new byte[1];
            last = 0;
            tail = low;
        } else {
            if ((high & 0xf8) == 0) {
                encoded = new byte[2];
                encoded[0] = (byte) (0xc0 | (high & 7) << 2 | (low & 0xc0) >> 6);
                last = 1;
            } else {
                encoded = new byte[3];
                encoded[0] = (byte) (0xe0 | (high & 0xf0) >> 4);
                encoded[1] = (byte) (0x80 | (high & 0xf) << 2 | (low & 0xc0) >> 6);
                last = 2;
            }
            tail = (byte) (0x80 | low & 0x3f);
        }
        encoded[last] = tail;
        return encoded;
    }

    /**
     * Low byte first, so urlEncode passes index b plus 1 as the high byte.
     */
    private static byte[] toUtf16Bytes(String s) {
        int length = s.length();
        byte[] buf = new byte[(length << 1)];
        int idx = 0;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            buf[idx++] = (byte) (c & 255);
            buf[idx++] = (byte) (c >> 8);
        }
        return buf;
    }

    /**
     * ASCII other than letters and digits in a typed value becomes %xx, so a space, & or = in it
     * cannot end the value. urlEncode then keeps the % and encodes the rest.
     */
    private static String escape(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x80 && !(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')) {
                // Setting bit 8 before toHexString keeps a leading zero: a space, 0x20, gives
                // "120" and then "20".
                sb.append('%').append(Integer.toHexString(0x100 | c).substring(1));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Bytes with the top bit clear are copied as characters, spaces and & included, which is why
     * typed values go through escape first; other bytes become %xx. On an exception the text built
     * so far is returned.
     */
    private static String urlEncode(String s) {
        String encoded = "";
        String hex = null;
        int i = 0;
        try {
            byte[] utf8;
            int len;
            int b;
            byte[] chars;
            if (useUtf8) {
                utf8 = s.getBytes("UTF-8");
                len = utf8.length;
                for (b = 0; b < len; b++) {
                    if ((utf8[b] & 128) == 0) {
                        encoded += (char) utf8[b];
                    } else {
                        // A negative byte gives eight hex digits, so only the last two are kept:
                        // 0xC3 gives "ffffffc3" and then "c3".
                        hex = Integer.toHexString(utf8[b]);
                        i = hex.length();
                        if (i > 2) {
                            hex = hex.substring(i - 2, i);
                        }
                        encoded += "%" + hex;
                    }
                }
            } else {
                chars = toUtf16Bytes(s);
                i = chars.length;
                b = 0;
                while (b < i) {
                    utf8 = encodeUtf8Char(chars[b + 1], chars[b]);
                    if (utf8.length == 1) {
                        encoded += (char) utf8[0];
                    } else {
                        for (int c = 0; c < utf8.length; c++) {
                            hex = Integer.toHexString(utf8[c]);
                            len = hex.length();
                            if (len > 2) {
                                hex = hex.substring(len - 2, len);
                            }
                            encoded += "%" + hex;
                        }
                    }
                    b += 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    private void readResponse() throws Exception {
        if (this.response != null) {
            return;
        }
        status = 2;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read;
        // Reads one byte at a time until end of stream, so the body is fully buffered before
        // decoding.
        while ((read = this.input.read()) != -1) {
            buffer.write(read);
        }
        byte[] data = buffer.toByteArray();
        String text = useUtf8 ? new String(data, "UTF-8") : readUtf(data);
        if (text == null) {
            this.response = null;
            return;
        }
        this.response = text.trim();
        status = 3;
        parseResponse();
        // When no attempt remains, status moves from 3 to 4.
        if (this.retries <= 0) {
            status = 4;
        }
        try {
            buffer.close();
        } catch (Exception e) {
        }
        this.response = null;
    }

    /**
     * Without a SUCCESS close tag nothing is counted, so a url with retries left is fetched again;
     * a SUCCESS value of 0 reports error code 2 and skips the score list.
     */
    private void parseResponse() {
        String success = between("<SUCCESS>", "</SUCCESS>");
        if (success == null) {
            return;
        }
        this.retries--;
        if (Integer.parseInt(success) == 0) {
            RankScreen.errorCode = (byte) 2;
            return;
        }
        String highScores = between("<HIGHSCORE>", "</HIGHSCORE>");
        if (highScores != null) {
            parseHighScores(highScores);
        }
    }

    private void parseHighScores(String data) {
        // Rows split on "$" and fields on "|"; rows after the first are appended to
        // RankScreen.rankList, which is not cleared here.
        String[] rows = split(data, "$");
        for (int i = 0; i < rows.length; i++) {
            if (i == 0) {
                // the first row carries the summary numbers
                String[] header = split(rows[i], "|");
                if (this.mode == 0) {
                    // Header field 0 is the page, used only for uploads; field 1 is the total
                    // record count, where 0 marks an empty board.
                    RankScreen.currentPage = Integer.parseInt(header[0]);
                }
                RankScreen.totalRecords = Integer.parseInt(header[1]);
                RankScreen.serverEmpty = RankScreen.totalRecords == 0;
            } else {
                String[] entry = split(rows[i], "|");
                RankScreen.rankList.addElement(entry);
            }
        }
    }

    /**
     * Returns the text between the first open tag and the first close tag: "<SUCCESS>1</SUCCESS>"
     * gives "1". Only a missing close tag yields null.
     */
    private String between(String open, String close) {
        String text = this.response;
        int start = text.indexOf(open) + open.length();
        int end = text.indexOf(close);
        if (end == -1) {
            return null;
        }
        return text.substring(start, end);
    }

    /**
     * Splits on a literal separator and keeps empty fields, trailing ones included: "a||b|" gives
     * "a", "", "b" and "". A string without the separator gives one element.
     */
    private static String[] split(String str, String separator) {
        Vector<String> v = new Vector();
        int start = 0;
        while (true) {
            int end = str.indexOf(separator, start);
            if (end < 0) {
                break;
            }
            v.addElement(str.substring(start, end));
            start = end + separator.length();
        }
        v.addElement(str.substring(start, str.length()));
        String[] r = new String[v.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (String) v.elementAt(i);
        }
        return r;
    }
}
