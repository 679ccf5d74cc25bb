// Replacement for the conversion server (the real one can't be had): a small HTTPS server that
// converts with Debian's calibre (ebook-convert).
// Run: java stubs/server/ConverterServer.java <port> <PKCS12 key store> <its password>
//   GET  /ip.txt                   its own host:port, which ConverterHTTP.GetIP reads
//   POST /upload.php               multipart fields output_format and filedata; answers a new id,
//                                  "not support" for a format it can't write, "error" on failure
//   GET  /upload/<id>/index.php    the converted book as an attachment
// OEB output is a folder, not one file, so OEB answers "not support".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConverterServer {

    private static final List<String> FORMATS = Arrays.asList("azw3", "docx", "epub", "fb2", "htmlz", "lit",
            "lrf", "mobi", "pdb", "pdf", "pml", "rb", "rtf", "snb", "tcr", "txt", "txtz");
    private static final Map<String, File> converted = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/ip.txt", ex -> reply(ex, 200, ex.getLocalAddress().getAddress().getHostAddress()
                + ":" + ex.getLocalAddress().getPort()));
        server.createContext("/upload.php", ConverterServer::upload);
        server.createContext("/upload/", ConverterServer::download);
        server.start();
        System.out.println("conversion server on 127.0.0.1:" + port);
    }

    private static void upload(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!b.find()) {
            reply(ex, 400, "error");
            return;
        }
        Map<String, String> names = new HashMap<>();
        Map<String, byte[]> fields = parts(ex.getRequestBody().readAllBytes(), b.group(1), names);
        String format = new String(fields.getOrDefault("output_format", new byte[0]), StandardCharsets.UTF_8)
                .trim().toLowerCase(Locale.ROOT);
        if (!FORMATS.contains(format)) {
            reply(ex, 200, "not support");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            File dir = Files.createTempDirectory("convert-" + id).toFile();
            String name = new File(names.getOrDefault("filedata", "book")).getName();
            File in = new File(dir, name);
            Files.write(in.toPath(), fields.get("filedata"));
            // its own folder, so that converting to the input's format doesn't overwrite the input
            File outDir = new File(dir, "out");
            outDir.mkdir();
            File out = new File(outDir, name.replaceFirst("\\.[^.]+$", "") + "." + format);
            Process p = new ProcessBuilder("ebook-convert", in.getPath(), out.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
            if (p.waitFor() != 0 || !out.isFile()) {
                reply(ex, 200, "error");
                return;
            }
            converted.put(id, out);
            reply(ex, 200, id);
        } catch (Exception e) {
            reply(ex, 200, "error");
        }
    }

    private static void download(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        File out = path.length == 4 && path[3].equals("index.php") ? converted.get(path[2]) : null;
        if (out == null) {
            reply(ex, 404, "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + out.getName());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, out.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(out.toPath(), os);
        }
    }

    // multipart/form-data: each part's field name to its bytes, and to its file name in names
    private static Map<String, byte[]> parts(byte[] body, String boundary, Map<String, String> names) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headers = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
            int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers) + 4;
            int end = indexOf(body, delimiter, data);
            if (headers < 2 || data < 4 || end < 0) {
                break;
            }
            String head = new String(body, headers, data - headers, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                fields.put(name.group(1), Arrays.copyOfRange(body, data, end));
                if (file.find()) {
                    names.put(name.group(1), file.group(1));
                }
            }
            start = end + 2;
        }
        return fields;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
