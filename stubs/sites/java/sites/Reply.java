package sites;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The answer of a site to one request. */
public final class Reply {
    int code;
    final byte[] data;
    final List<String[]> headers = new ArrayList<>();

    private Reply(int code, String contentType, byte[] data) {
        this.code = code;
        this.data = data;
        if (contentType != null) header("Content-Type", contentType);
    }

    public static Reply text(String contentType, String body) {
        return new Reply(200, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] data) {
        return new Reply(200, contentType, data);
    }

    public static Reply status(int code) {
        return new Reply(code, null, new byte[0]);
    }

    public static Reply redirect(String location) {
        return status(302).header("Location", location);
    }

    Reply code(int code) {
        this.code = code;
        return this;
    }

    public Reply header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }
}
