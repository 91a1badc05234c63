/*
 * Turns each HTTP exchange into a Req and writes the replies. The method is the last path segment
 * and the folder is the one before it. Fields come from the query string, then from the body,
 * which is either urlencoded or multipart split on its boundary into fields and file Parts. A body
 * field overwrites a query field of the same name, and every `token` value is kept in order with
 * the header's first. Handlers read fields through Req's trimmed accessors and refuse a call by
 * throwing Fail. ok and fail build the {code,msg,data} object that send writes out, encrypt wraps
 * upload data, and png draws a solid square image.
 */
package com.valretro.app.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Plumbing of the server replacement: form parsing (urlencoded and multipart), replies, PNG, upload cipher. */
final class Http {
    private Http() {}

    /** A refused call: answered as {"code":0,"msg":msg,"data":null}. */
    static final class Fail extends RuntimeException {
        Fail(String msg) { super(msg, null, false, false); }
    }

    /** One uploaded file of a multipart request. */
    static final class Part {
        final String field, filename, contentType;
        final byte[] bytes;
        Part(String field, String filename, String contentType, byte[] bytes) {
            this.field = field; this.filename = filename; this.contentType = contentType; this.bytes = bytes;
        }
    }

    /** One API call: the method (last path segment), the folder before it, the form fields and files. */
    static final class Req {
        final String method, folder;
        final Map<String, String> p;
        final List<Part> files;
        /** Every value of the field `token` in order (header first): the auth token and possibly a method's own. */
        final List<String> tokens = new ArrayList<>();
        JsonObject user; // the account one of the tokens names, or null
        String authToken; // the token value that named it
        String msg = "操作成功"; // the success msg; a handler may change it

        Req(String method, String folder, Map<String, String> p, List<Part> files) {
            this.method = method; this.folder = folder; this.p = p; this.files = files;
        }

        /** A field, trimmed; "" when absent or "null". */
        String s(String k) {
            String v = p.get(k);
            if (v == null || v.equals("null")) return "";
            return v.trim();
        }

        boolean has(String k) { return !s(k).isEmpty(); }

        long l(String k, long def) {
            String v = s(k);
            if (v.isEmpty()) return def;
            try { return (long) Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
        }

        int i(String k, int def) { return (int) l(k, def); }

        /** An id field that must be present and positive. */
        long id(String k) {
            long v = l(k, 0);
            if (v <= 0) throw new Fail("参数错误: " + k);
            return v;
        }

        /** The current user, or a refusal when the token names nobody. */
        JsonObject need() {
            if (user == null) throw new Fail("请先登录");
            return user;
        }

        /**
         * A method's own `token` param (qrcode*, parsingUrl), told apart from the auth token: the last value of
         * `token` that is not the current user's token; "" if there is none.
         */
        String ownToken() {
            String own = "";
            for (String t : tokens) if (!t.isEmpty() && !t.equals(authToken)) own = t;
            return own;
        }

        /** Current user id or 0. */
        long uid() { return user == null ? 0 : user.get("id").getAsLong(); }
    }

    static Req parse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] seg = path.split("/");
        List<String> parts = new ArrayList<>();
        for (String s : seg) if (!s.isEmpty()) parts.add(s);
        String method = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
        String folder = parts.size() > 1 ? parts.get(parts.size() - 2) : "";
        Map<String, String> p = new LinkedHashMap<>();
        List<Part> files = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        String header = ex.getRequestHeaders().getFirst("token");
        if (header != null && !header.isEmpty()) tokens.add(header);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) urlencoded(q, p, tokens);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            multipart(body, boundary(ct), p, files, tokens);
        } else if (body.length > 0) {
            urlencoded(new String(body, StandardCharsets.UTF_8), p, tokens);
        }
        Req r = new Req(method, folder, p, files);
        r.tokens.addAll(tokens);
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void urlencoded(String s, Map<String, String> into, List<String> tokens) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            k = URLDecoder.decode(k, StandardCharsets.UTF_8);
            v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            into.put(k, v);
            if (k.equals("token")) tokens.add(v);
        }
    }

    static String boundary(String ct) {
        for (String piece : ct.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                String b = piece.substring(9);
                if (b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        throw new Fail("multipart without boundary");
    }

    /** Splits a multipart/form-data body: text parts become fields, parts with a filename become files. */
    static void multipart(byte[] body, String boundary, Map<String, String> fields, List<Part> files, List<String> tokens) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, contentEnd - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = null, filename = null, type = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                String low = line.toLowerCase();
                if (low.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (low.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (filename != null) files.add(new Part(name, filename, type, content));
                else {
                    String v = new String(content, StandardCharsets.UTF_8);
                    fields.put(name, v);
                    if (name.equals("token")) tokens.add(v);
                }
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                String v = piece.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static JsonObject ok(JsonElement data, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", msg);
        o.add("data", com.google.gson.JsonNull.INSTANCE);
        return o;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    /** The upload replies' data: AES/CBC/PKCS5 with the app's upload key (mode 1), Base64 without wrapping. */
    static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("vr-upload-key-01".getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("vr-upload-iv-001".getBytes(StandardCharsets.UTF_8)));
            return java.util.Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour RGB PNG of size x size, written by hand (signature, IHDR, IDAT, IEND). */
    static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    raw.write((rgb >> 16) & 0xff); raw.write((rgb >> 8) & 0xff); raw.write(rgb & 0xff);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            d.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, size); int32(ihdr, size);
            ihdr.write(8); ihdr.write(2); ihdr.write(0); ihdr.write(0); ihdr.write(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }
}
