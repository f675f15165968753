package sites;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The data set of the sites server (stubs/sites/data, or the folder in the system property sites.data). */
public final class Data {
    private Data() {
    }

    public static File dir() {
        return new File(System.getProperty("sites.data", "stubs/sites/data"));
    }

    public static String text(String name) {
        try {
            return new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A tab-separated file whose first line names the columns. */
    public static List<Map<String, String>> table(String name) {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] lines = text(name).split("\r?\n");
        String[] columns = lines[0].split("\t", -1);
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            String[] cells = lines[i].split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < columns.length; c++) row.put(columns[c], c < cells.length ? cells[c] : "");
            rows.add(row);
        }
        return rows;
    }
}
