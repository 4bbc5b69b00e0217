/*
 * Loads a text resource once, caches it by name and cuts out a named section; getValue then reads
 * one key's value out of such a section. Sections run from the "[name]" header to the next line
 * that starts with "[".
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// 脚本读取类
// 脚本文件为文本: "[段名]" 一行开始一段, 段内每行 "键=值"
public final class ScriptReader {

	private static Hashtable texts = new Hashtable();// 已读入的资源文本

	// 读取资源中指定段的文本, 最多 maxChars 个字符
	public static String readText(String resource, int maxChars, String section) {
		String text = (String) texts.get(resource);
		if (text == null) {
			StringBuffer sb = new StringBuffer();
			try {
				InputStream in = "a".getClass().getResourceAsStream(resource);
				int c;
				// Each byte becomes one char, so the text is read with no charset decoding.
				while ((c = in.read()) != -1) {
					sb.append((char) c);
				}
				in.close();
			} catch (IOException e) {
				throw new IllegalArgumentException();
			}
			text = sb.toString();
			texts.put(resource, text);
		}
		String head = "[" + section + "]";
		// Example: "[a]\nx=1\n[b]" with section a gives start 3 and end 7, so the result is
		// "\nx=1", cut further to maxChars.
		int start = text.indexOf(head) + head.length();
		int end = text.indexOf("\n[", start);
		if (end == -1) {
			end = text.length();
		}
		return text.substring(start, Math.min(end, start + maxChars));
	}

	// 释放资源文本
	public static void release(String resource) {
		texts.remove(resource);
	}

	// 取键的值, 键须在行首
	public static String getValue(String script, String key) {
		// The leading newline lets a key on the first line match. Example: "x=1" with key x gives
		// start 3, no later newline, and "1"; trim also drops a trailing \r.
		String lines = "\n" + script;
		int start = lines.indexOf("\n" + key + "=") + key.length() + 2;
		int end = lines.indexOf('\n', start);
		if (end == -1) {
			end = lines.length();
		}
		return lines.substring(start, end).trim();
	}
}
