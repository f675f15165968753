package sites;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the subtitle sites share: the aired episodes of the series data set, the .srt text of an
 * episode in a language, and archives holding such files (zip, and rar with stored entries).
 */
public final class Subtitles {
    private Subtitles() {
    }

    /** The date the data set calls today: episodes aired before it have subtitles and torrents. */
    static final LocalDate TODAY = LocalDate.of(2026, 12, 17);

    /** The episodes (not specials) of a show aired before today, in the data set's order. */
    static List<Map<String, String>> aired(Map<String, String> show) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> e : TVRageSite.episodes(show, false))
            if (e.get("airdate").length() == 10 && LocalDate.parse(e.get("airdate")).isBefore(TODAY)) list.add(e);
        return list;
    }

    /** "1x05" */
    static String code(Map<String, String> e) {
        return e.get("season") + "x" + (e.get("episode").length() == 1 ? "0" : "") + e.get("episode");
    }

    /** "s01e05" */
    static String sCode(Map<String, String> e) {
        return String.format("s%02de%02d", Integer.parseInt(e.get("season")), Integer.parseInt(e.get("episode")));
    }

    /** The episode with that season and number, or null. */
    static Map<String, String> episode(Map<String, String> show, String season, String number) {
        for (Map<String, String> e : TVRageSite.episodes(show, false))
            if (e.get("season").equals(season) && e.get("episode").equals(number)) return e;
        return null;
    }

    static String srt(Map<String, String> show, Map<String, String> e, String language) {
        return "1\r\n00:00:01,000 --> 00:00:04,000\r\n" + show.get("name") + " " + code(e) + " - " + e.get("title") + "\r\n\r\n"
            + "2\r\n00:00:05,000 --> 00:00:08,000\r\n[" + language + "]\r\n\r\n";
    }

    /** "Night.Harbor" */
    static String dotted(String name) {
        return name.replaceAll("[^A-Za-z0-9]+", ".");
    }

    static byte[] zip(Map<String, String> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                z.putNextEntry(new ZipEntry(f.getKey()));
                z.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A RAR (format 1.5-4) archive whose files are stored, not compressed. */
    static byte[] rar(Map<String, String> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        block(out, new byte[] {0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0}, null);
        for (Map.Entry<String, String> f : files.entrySet()) {
            byte[] data = f.getValue().getBytes(StandardCharsets.UTF_8);
            byte[] name = f.getKey().getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            h.write(0x74);
            le(h, 0x8000, 2); // file header flags: a data block follows
            le(h, 32 + name.length, 2);
            le(h, data.length, 4); // packed size
            le(h, data.length, 4); // unpacked size
            h.write(0); // host OS
            le(h, crc.getValue(), 4);
            le(h, 0x5A210000L, 4); // DOS time: 2025-01-01 00:00
            h.write(20); // version needed: 2.0
            h.write(0x30); // method: store
            le(h, name.length, 2);
            le(h, 0x20, 4); // attributes: archive
            h.writeBytes(name);
            block(out, h.toByteArray(), data);
        }
        block(out, new byte[] {0x7B, 0, 0x40, 7, 0}, null);
        return out.toByteArray();
    }

    /** A header (from its type on) behind the low 16 bits of its CRC32, then its data. */
    private static void block(ByteArrayOutputStream out, byte[] header, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(header);
        le(out, crc.getValue() & 0xFFFF, 2);
        out.writeBytes(header);
        if (data != null) out.writeBytes(data);
    }

    private static void le(ByteArrayOutputStream out, long v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((int) (v >> (8 * i)) & 0xFF);
    }

    static Map<String, String> one(String name, String text) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(name, text);
        return m;
    }
}
