/*
 * Finds the first season-and-episode code in a string and rewrites it: getCode and getCode3 give
 * forms like "1x05", getCode2 gives "s01e05", and getCode3 keeps only the last episode of a range.
 * Each method lowercases its input and works on its own.
 */
package series.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeFinder {

	public static String getCode(String s) {

		String code = "";
		s = s.toLowerCase();

		String sub = "[s]*\\d+[ex]\\d+[ex-]*\\d*";
		Pattern p = Pattern.compile(sub);
		Matcher m = p.matcher(s);
		if (m.find()) {
			code = m.group(0);
		}

		// "s01e05" becomes "01x05", then "1x05"; only one leading zero is cut.
		code = code.replace("s", "").replace("e", "x");
		if (code.startsWith("0"))
			code = code.substring(1, code.length());

		if (code.contains("x")) {
			// Example: "7x23x24" splits into "7" and "23x24", the later x becomes a dash, and the
			// result is "7x23-24".
			String p2 = code.substring(code.indexOf("x") + 1, code.length());
			String p1 = code.substring(0, code.indexOf("x"));
			if (p2.length() == 1)
				p2 = "0" + p2;
			if (p2.contains("x"))
				p2 = p2.replace("x", "-");
			code = p1 + "x" + p2;
		}

		if (code.contains("-x"))
			code = code.replace("-x", "-");

		return code;
	}

	public static String getCode2(String s) {

		String code = "";
		s = s.toLowerCase();

		String sub = "[s]*\\d+[ex]\\d+-*[ex-]*\\d*";
		Pattern p = Pattern.compile(sub);
		Matcher m = p.matcher(s);
		if (m.find()) {
			code = m.group(0);
		}

		if (code.contains("x")) {
			String p2 = code.substring(code.indexOf("x") + 1, code.length());
			String p1 = code.substring(0, code.indexOf("x"));
			if (p2.length() == 1)
				p2 = "0" + p2;
			if (p1.length() == 1)
				p1 = "0" + p1;
			code = "s" + p1 + "e" + p2;
		}

		if (code.contains("-e"))
			code = code.replace("-e", "-");

		// With no match the lowercased input is returned, while an "s01e05" match, having no x,
		// comes back unchanged.
		if (code.length() == 0)
			return s;

		return code;
	}

	public static String getCode3(String s) {

		String code = "";
		s = s.toLowerCase();

		String sub = "[s]*\\d+[ex]\\d+-*[ex-]*\\d*";
		Pattern p = Pattern.compile(sub);
		Matcher m = p.matcher(s);
		if (m.find()) {
			code = m.group(0);
		}

		code = code.replace("s", "").replace("e", "x");
		if (code.startsWith("0"))
			code = code.substring(1, code.length());

		if (code.contains("x")) {
			String p2 = code.substring(code.indexOf("x") + 1, code.length());
			String p1 = code.substring(0, code.indexOf("x"));
			if (p2.length() == 1)
				p2 = "0" + p2;
			code = p1 + "x" + p2;
		}

		if (code.contains("-")) {
			code = code.replace("-x", "-");
			// Keeps the last episode of a range: "s01e05-e06" becomes "1x05-x06", then "1x05-06",
			// then "1x06".
			code = code.replaceAll("\\d\\d-", "");
		}

		return code;
	}

	public static void main(String arg[]) {
		System.out.print("CODE: " + getCode("7x23x24"));
	}
}
