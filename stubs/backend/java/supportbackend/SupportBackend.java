/*
 * Local replacement of the support backend the SDK talks to, for runs and tests on this machine:
 * HTTPS on 127.0.0.1:443 (HttpApi) and the chat over MQTT on TCP and KCP at 127.0.0.1:1883
 * (ChatBroker). It answers from its own data in stubs/backend/data and stubs/lib/data and
 * from what the requests carry, and keeps every request so a test can see what the SDK sent.
 */
package supportbackend;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SupportBackend {
    /** The apps this backend knows, with their keys. */
    static final Map<String, String> APPS = new ConcurrentHashMap<String, String>();
    static {
        APPS.put("demo-app", "demo-key");
    }

    private static SupportBackend instance;

    final File data;
    final File botData;
    private final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private HttpApi http;
    private ChatBroker broker;

    /** One request as the backend got it: path, fields (form, JSON or query) and raw body. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields;
        public final String body;

        Request(String path, Map<String, String> fields, String body) {
            this.path = path;
            this.fields = fields;
            this.body = body;
        }
    }

    SupportBackend(File root) {
        data = new File(root, "stubs/backend/data");
        botData = new File(root, "stubs/lib/data");
    }

    /** Starts the backend once per process and returns it. */
    public static synchronized SupportBackend start() throws Exception {
        if (instance == null) {
            SupportBackend backend = new SupportBackend(new File("."));
            backend.http = new HttpApi(backend, new File("target/backend.p12"));
            backend.broker = new ChatBroker(backend, 1883);
            instance = backend;
        }
        return instance;
    }

    public ChatBroker broker() {
        return broker;
    }

    void record(String path, Map<String, String> fields, String body) {
        requests.add(new Request(path, fields, body));
        System.out.println("backend " + path + " " + fields);
    }

    /** The requests so far whose path ends with the given text, oldest first. */
    public List<Request> requests(String pathSuffix) {
        List<Request> list = new ArrayList<Request>();
        for (Request r : requests) {
            if (r.path.endsWith(pathSuffix)) {
                list.add(r);
            }
        }
        return list;
    }

    public void clearRequests() {
        requests.clear();
    }

    /** A data file of the given kind (faq, op, form) in a language, or null when there is none. */
    JSONObject dataFile(String kind, String language) {
        File file = new File(data, kind + "_" + language + ".json");
        try {
            return file.isFile() ? new JSONObject(read(file)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the backend until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend up: https://127.0.0.1:443, mqtt tcp+kcp 127.0.0.1:1883");
        Thread.currentThread().join();
    }
}
