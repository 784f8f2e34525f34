package com.lanlerel.wn_snore.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server (not part of the app): a small HTTP server on 127.0.0.1 that does
 * each endpoint's work the app calls. Accounts with SMS codes (the code is logged, standing in for
 * the SMS), tokens, devices per account, feedback, the app and firmware versions with downloadable
 * firmware files, a PCA projection made from a seed (standing in for the trained one) and a snore
 * score computed from each uploaded recording. Every answer is JSON with "retcode" 0 on success,
 * another code and a "msg" otherwise.
 */
public class ServerStandIn {
    static final String USER = "/sleepmonitoring/user/api";
    static final String RECORD = "/sleepmonitoring/sleeprecord/api";

    static ServerStandIn shared;

    final HttpServer server;
    final Gson gson = new Gson();
    final Random random = new Random();
    final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, String> passwords = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, List<Map<String, Object>>> devices = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> feedback = new ArrayList<>();
    public final List<Integer> scores = new ArrayList<>();
    public String appVersion = "1.1";
    final List<Map<String, String>> firmware = new ArrayList<>();
    int nextDeviceId = 1;

    public ServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        addFirmware("Ver2.1.6");
        addFirmware("Ver3.0.5");
    }

    /**
     * One stand-in per JVM on a free port; the app is pointed at it through wn_snore.baseurl.
     */
    public static synchronized ServerStandIn shared() throws IOException {
        if (shared == null) {
            shared = new ServerStandIn(0);
            System.setProperty("wn_snore.baseurl", shared.baseUrl());
        }
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The last SMS code made for that phone.
     */
    public String codeFor(String phone) {
        return codes.get(phone);
    }

    /**
     * Registers the phone when it is new and logs it in, as the app does, returning the token.
     */
    public String tokenFor(String phone, String password) {
        passwords.putIfAbsent(phone, password);
        Map<String, String> data = (Map<String, String>) login(gson.fromJson("{phone:'" + phone + "',password:'" + password + "'}", JsonObject.class)).get("data");
        return data.get("token");
    }

    public List<Map<String, Object>> devicesOf(String phone) {
        return devices.computeIfAbsent(phone, p -> new ArrayList<>());
    }

    /**
     * A firmware file that names its version, served for download.
     */
    void addFirmware(String version) {
        StringBuilder image = new StringBuilder("FIRMWARE " + version + "\n");
        for (int i = 0; image.length() < 300; i++) {
            image.append((char) ('a' + i % 26));
        }
        String name = "firmware_" + version + ".bin";
        files.put(name, image.toString().getBytes(StandardCharsets.US_ASCII));
        Map<String, String> item = new LinkedHashMap<>();
        item.put("version", version);
        item.put("url", baseUrl() + "/files/" + name);
        firmware.add(item);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        String phone = tokens.get(exchange.getRequestHeaders().getFirst("Authorization") + "");
        Object answer;
        try {
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                send(exchange, files.get(path.substring(7)), "application/octet-stream");
                return;
            } else if (path.startsWith("/files/")) {
                byte[] missing = "not found".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, missing.length);
                exchange.getResponseBody().write(missing);
                exchange.close();
                return;
            } else if (path.equals(USER + "/v1/getcode")) {
                answer = getCode(json(body));
            } else if (path.equals(USER + "/v1/registe")) {
                answer = register(json(body));
            } else if (path.equals(USER + "/v1/login")) {
                answer = login(json(body));
            } else if (path.equals(USER + "/appversion")) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("version", appVersion);
                data.put("url", baseUrl() + "/files/wn_snore_" + appVersion + ".apk");
                answer = ok(data);
            } else if (path.equals(USER + "/firmwareversion")) {
                answer = ok(firmware);
            } else if (phone == null) {
                answer = fail(401, "请先登录");
            } else if (path.equals(USER + "/v1/feedback")) {
                JsonObject request = json(body);
                synchronized (feedback) {
                    feedback.add(phone + ":" + request.get("msg").getAsString());
                }
                answer = ok(null);
            } else if (path.equals(RECORD + "/device")) {
                answer = device(method, phone, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.equals(RECORD + "/v1/pcainfo")) {
                answer = ok(pcaInfo());
            } else if (path.equals(RECORD + "/v1/svm")) {
                answer = score(multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            } else {
                answer = fail(404, "no such endpoint " + path);
            }
        } catch (RuntimeException e) {
            answer = fail(400, "bad request: " + e);
        }
        send(exchange, gson.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    Object getCode(JsonObject request) {
        String phone = request.get("phone").getAsString();
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[server stand-in] SMS code for " + phone + ": " + code);
        return ok(null);
    }

    Object register(JsonObject request) {
        String phone = request.get("phone").getAsString();
        if (passwords.containsKey(phone)) {
            return fail(1001, "该手机号已注册");
        }
        if (!request.get("code").getAsString().equals(codes.get(phone))) {
            return fail(1002, "验证码错误");
        }
        codes.remove(phone);
        passwords.put(phone, request.get("password").getAsString());
        return ok(null);
    }

    Map<String, Object> login(JsonObject request) {
        String phone = request.get("phone").getAsString();
        String password = passwords.get(phone);
        if (password == null || !password.equals(request.get("password").getAsString())) {
            return fail(1003, "手机号或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put("Token " + token, phone);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("nick_name", "用户" + phone.substring(phone.length() - 4));
        return ok(data);
    }

    Object device(String method, String phone, String contentType, byte[] body) {
        List<Map<String, Object>> list = devicesOf(phone);
        synchronized (list) {
            if (method.equals("GET")) {
                return ok(list);
            }
            String deviceid = method.equals("POST") ? json(body).get("deviceid").getAsString()
                    : new String(multipart(contentType, body).get("deviceid"), StandardCharsets.UTF_8);
            Map<String, Object> found = null;
            for (Map<String, Object> device : list) {
                if (device.get("deviceid").equals(deviceid)) {
                    found = device;
                }
            }
            if (method.equals("POST")) {
                if (found != null) {
                    return fail(1004, "设备已添加");
                }
                Map<String, Object> device = new LinkedHashMap<>();
                device.put("id", nextDeviceId++);
                device.put("deviceid", deviceid);
                device.put("devicename", json(body).get("devicename").getAsString());
                list.add(device);
                return ok(device);
            }
            if (found == null) {
                return fail(1005, "设备不存在");
            }
            list.remove(found);
            return ok(null);
        }
    }

    /**
     * A fixed projection from a seed: 96 x 360 components and a 360-value mean, each as a JSON
     * array in a string.
     */
    Object pcaInfo() {
        Random seeded = new Random(20210101L);
        double[][] components = new double[96][360];
        double[] mean = new double[360];
        for (int i = 0; i < 96; i++) {
            for (int j = 0; j < 360; j++) {
                components[i][j] = seeded.nextGaussian() / Math.sqrt(360);
            }
        }
        for (int j = 0; j < 360; j++) {
            mean[j] = seeded.nextGaussian();
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("components", gson.toJson(components));
        data.put("pca_embedding_mean", gson.toJson(mean));
        data.put("version", "1");
        return data;
    }

    /**
     * Scores a WAV by its zero-crossing rate, counting a crossing only when the signal swings past
     * a quarter of its RMS on the other side: a low steady tone scores high, hiss and silence low.
     * 70 or more is a snore.
     */
    Object score(Map<String, byte[]> parts) {
        byte[] wav = parts.get("file");
        ByteBuffer buffer = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[buffer.remaining() / 2];
        buffer.asShortBuffer().get(samples);
        double sum = 0;
        for (short s : samples) {
            sum += s * (double) s;
        }
        double rms = Math.sqrt(sum / Math.max(1, samples.length));
        int crossings = 0;
        int side = 0;
        for (short s : samples) {
            int now = s > rms / 4 ? 1 : s < -rms / 4 ? -1 : 0;
            if (now != 0 && side != 0 && now != side) {
                crossings++;
            }
            side = now != 0 ? now : side;
        }
        double rate = crossings / (double) Math.max(1, samples.length);
        int score = rms < 100 ? 0 : (int) Math.round(Math.max(0, Math.min(100, 100 * (1 - rate / 0.25))));
        synchronized (scores) {
            scores.add(score);
        }
        String name = "snore_" + System.nanoTime() + ".wav";
        files.put(name, wav);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("score", score);
        data.put("file", baseUrl() + "/files/" + name);
        Map<String, Object> answer = ok(data);
        answer.put("snore", score >= 70);
        return answer;
    }

    Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("retcode", 0);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    Map<String, Object> fail(int retcode, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("retcode", retcode);
        answer.put("msg", msg);
        return answer;
    }

    JsonObject json(byte[] body) {
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    /**
     * The fields of a multipart/form-data body by name.
     */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundaryMatch = Pattern.compile("boundary=(.+)").matcher(contentType);
        if (!boundaryMatch.find()) {
            throw new IllegalArgumentException("no boundary");
        }
        byte[] delimiter = ("--" + boundaryMatch.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String header = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(header);
            if (name.find()) {
                byte[] value = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, value, 0, value.length);
                parts.put(name.group(1), value);
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, byte[] data, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
