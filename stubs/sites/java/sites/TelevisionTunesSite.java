/*
 * Serves a search page of theme titles built from series-shows.tsv, and for a matching title the
 * same short silent mp3 for every theme, unlike the real site, which serves each show's actual
 * theme recording.
 */
package sites;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * www.televisiontunes.com: the search page lists the theme songs of the data set's series ("<name>"
 * and "<name> - Extended") whose title holds the words; /themesongs/<title>.mp3 is a short silent mp3.
 */
public final class TelevisionTunesSite implements Site {
    public String[] hosts() {
        return new String[] {"www.televisiontunes.com"};
    }

    private static List<String> tracks() {
        List<String> list = new ArrayList<>();
        for (Map<String, String> s : Data.table("series-shows.tsv")) {
            list.add(s.get("name"));
            list.add(s.get("name") + " - Extended");
        }
        return list;
    }

    public Reply answer(Request r) throws Exception {
        if (r.path.equals("/search.php")) {
            String words = String.valueOf(r.param("searWords")).replaceAll(" -$", "").trim().toLowerCase();
            StringBuilder b = new StringBuilder("<html><head><title>Search</title></head><body><table>\n");
            for (String t : tracks())
                if (!words.isEmpty() && t.toLowerCase().contains(words))
                    b.append("<tr><td valign=\"top\"><a href=\"/").append(t.replace(" ", "_")).append(".html\">").append(TVRageSite.x(t))
                        .append("</a></td><td>TV theme</td></tr>\n");
            return Reply.text("text/html", b.append("</table></body></html>\n").toString());
        }
        if (r.path.startsWith("/themesongs/") && r.path.endsWith(".mp3")) {
            String name = URLDecoder.decode(r.path.substring(12, r.path.length() - 4).replace("+", "%2B"), "UTF-8");
            for (String t : tracks())
                if (t.replaceAll("[:.]", "").equalsIgnoreCase(name)) return Reply.bytes("audio/mpeg", mp3());
        }
        return null;
    }

    // an ID3v2 header and one silent MPEG-1 layer III frame (128 kbit/s, 44.1 kHz)
    private static byte[] mp3() {
        byte[] b = new byte[10 + 417];
        System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, 0, b, 0, 10);
        b[10] = (byte) 0xFF;
        b[11] = (byte) 0xFB;
        b[12] = (byte) 0x90;
        b[13] = (byte) 0x00;
        return b;
    }
}
