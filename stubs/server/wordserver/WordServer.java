/*
 * Stand-in for the two servers the app calls, which can't be reached here: the word server
 * (UpdateService: /swad?wotd=true and ?wotd=ads) and the pronunciation server (AudioService:
 * /dictionary/static/sounds/de/0/WORD.mp3). It runs in-process on a loopback port as the JVM's
 * HTTP and HTTPS proxy, so the app keeps its own addresses: plain requests come as
 * "GET http://host/path", https ones as CONNECT, answered with TLS from stubs/stub-keystore.p12,
 * which the JVM is told to trust (javax.net.ssl.trustStore). Words come from stubs/words.json;
 * sounds are the word spoken by espeak-ng.
 */
package wordserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordServer {
    private static final String SOUND_PATH = "/dictionary/static/sounds/de/0/";
    private static final char[] PASSWORD = "stubpass".toCharArray();

    private final ServerSocket server;
    private final JSONObject data;
    private final SSLContext tls;
    private final Random random = new Random();

    private WordServer() throws Exception {
        File base = new File(System.getProperty("basedir", "."), "stubs");
        data = new JSONObject(new String(Files.readAllBytes(new File(base, "words.json").toPath()), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(base, "stub-keystore.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the stand-in and points the JVM's proxy settings at it. */
    public static WordServer start() throws Exception {
        final WordServer s = new WordServer();
        String port = String.valueOf(s.server.getLocalPort());
        for (String scheme : new String[] { "http", "https" }) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        Thread accept = new Thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        }, "word-server");
        accept.setDaemon(true);
        accept.start();
        return s;
    }

    /** Stops answering; requests then fail as they would with no network path to the servers. */
    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            String[] request = readHead(socket.getInputStream()).split(" ");
            if (request[0].equals("CONNECT")) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String host = request[1].split(":")[0];
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                request = readHead(ssl.getInputStream()).split(" ");
                answer(ssl, request[1]);
                ssl.close();
            } else {
                answer(socket, request[1]);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n')
                break;
        }
        return head.toString("US-ASCII");
    }

    private void answer(Socket socket, String target) throws Exception {
        URI uri = new URI(target);
        String path = uri.getPath();
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        byte[] body = null;
        String type = "application/json";
        if (path.equals("/swad") && "ads".equals(query.get("wotd"))) {
            body = new JSONObject().put("App", data.getJSONObject("App")).toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/swad") && "true".equals(query.get("wotd"))) {
            JSONArray words = data.getJSONArray("words");
            JSONObject word = "true".equals(query.get("thisWord")) ? find(query.get("word"))
                    : words.getJSONObject(random.nextInt(words.length()));
            if (word != null)
                body = word.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith(SOUND_PATH) && path.endsWith(".mp3")) {
            String name = path.substring(SOUND_PATH.length(), path.length() - 4);
            if (find(name) != null) {
                body = speak(name);
                type = "audio/wav";
            }
        }
        OutputStream out = socket.getOutputStream();
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.US_ASCII);
            out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        } else {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        out.write(body);
        out.flush();
    }

    private JSONObject find(String name) throws Exception {
        JSONArray words = data.getJSONArray("words");
        for (int i = 0; i < words.length(); i++) {
            if (words.getJSONObject(i).getString("WORD").equalsIgnoreCase(name))
                return words.getJSONObject(i);
        }
        return null;
    }

    private static byte[] speak(String word) throws Exception {
        Process p = new ProcessBuilder("espeak-ng", "--stdout", word).redirectErrorStream(false).start();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            wav.write(buf, 0, n);
        p.waitFor();
        return wav.toByteArray();
    }
}
