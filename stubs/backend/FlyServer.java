// Stand-in for the app's backend (business API, attach sign/notify, OSS object storage, CDN files and statistics points), which cannot be had: a small loopback HTTP server doing the real work for the calls the app makes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One handler for every path; requests are handled one at a time on the server's dispatcher
 * thread. Everything received is kept in the public fields below so tests can read it.
 */
public class FlyServer {
    public static final String ADD_STUDY_LOG = "/business/v1/front/study/addStudyLog";
    public static final String SUBMIT_REVIEW = "/business/v1/ol-user-review-answer-log/submitReview";
    public static final String RECORD_ANSWER_LOG = "/business/v1/ol-user-review-answer-log/recordAnswerLog";
    public static final String WRONG_TOPIC_DETAIL = "/business/v1/ol-user-review-answer-log/getWrongTopicDetailByIds";
    public static final String ADD_EVALUATION_LOG = "/business/v1/front/study/addEvaluationLog";
    public static final String GET_EVALUATION_REPORT = "/business/v1/front/study/getEvaluationReport";
    public static final String RE_UPLOAD_IMG = "/business/v1/common/reUploadImg";
    public static final String GET_SIGN = "/attach/getSign";
    public static final String NOTIFY = "/attach/notify";
    public static final String POINT_PREFIX = "/xfx/point/v1/";

    /** AnswerResult code of a correct answer (1 wrong, 2 correct, 3 skipped). */
    public static final int CORRECT = 2;
    /** Ability codes and names the ability radar expects; question i tests ability i % 8. */
    private static final int[] ABILITY_CODES = {6, 11, 10, 8, 4, 12, 0, 2};
    private static final String[] ABILITY_NAMES = {"动手操作", "空间想象", "专注记忆", "语言表达", "计算综合", "逻辑思维", "观察类比", "判断分析"};

    public final List<JsonObject> studyLogs = new CopyOnWriteArrayList<>();
    /** Answer logs by id, each as received plus id, reviewBatchCode, reviewType / answerLogType. */
    public final Map<Integer, JsonObject> answerLogs = Collections.synchronizedMap(new TreeMap<>());
    /** Evaluation submissions as received plus evaluationNumber. */
    public final List<JsonObject> evaluationLogs = new CopyOnWriteArrayList<>();
    /** Attach records by id: the sign request plus bucket, path and status (0 signed, 1 uploaded). */
    public final Map<String, JsonObject> attaches = new ConcurrentHashMap<>();
    /** Stored OSS objects by key, as the SDK puts them to a custom endpoint (/<key>) and the app's URL of each names it. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** CDN files by path (e.g. "/files/course.zip"), served by HEAD and GET. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Statistics bodies by point name (saveTimePoint, saveUserBehavior, ...). */
    public final Map<String, List<JsonObject>> points = new ConcurrentHashMap<>();
    /** Lesson names by lessonId, shown as a review report's source name (the lessonId when absent). */
    public final Map<String, String> lessonNames = new ConcurrentHashMap<>();
    /** Request headers of the last request to each path. */
    public final Map<String, Headers> requestHeaders = new ConcurrentHashMap<>();
    public String bucket = "fly-answer";
    public String region = "oss-cn-hangzhou";

    private HttpServer server;
    private int nextLogId = 1;
    private int nextAttachId = 1;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            requestHeaders.put(path, ex.getRequestHeaders());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("PUT")) {
                putObject(ex, path, body);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                sendFile(ex, path, method.equals("HEAD"));
            } else if (method.equals("POST")) {
                JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject reply = post(path, json);
                if (reply == null) {
                    send(ex, 404, "text/plain", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject post(String path, JsonObject json) {
        if (path.startsWith(POINT_PREFIX)) {
            points.computeIfAbsent(path.substring(POINT_PREFIX.length()), k -> new CopyOnWriteArrayList<>()).add(json);
            return reply(200, "success");
        }
        switch (path) {
            case ADD_STUDY_LOG:
                studyLogs.add(json);
                return ok(null);
            case SUBMIT_REVIEW:
                return submitReview(json);
            case RECORD_ANSWER_LOG:
                return ok(keepLogs(json.getAsJsonArray("reviewAnswerLogList"), "answerLogType", json.get("answerLogType"), null));
            case WRONG_TOPIC_DETAIL:
                return wrongTopicDetail(json);
            case ADD_EVALUATION_LOG:
                return addEvaluationLog(json);
            case GET_EVALUATION_REPORT:
                return evaluationReport(json.get("evaluationId").getAsString());
            case RE_UPLOAD_IMG:
                return reUploadImg(json);
            case GET_SIGN:
                return sign(json);
            case NOTIFY:
                JsonObject attach = attaches.get(json.get("id").getAsString());
                if (attach == null) {
                    return reply(404, "no attach " + str(json, "id"));
                }
                attach.add("status", json.get("status"));
                return ok(null);
            default:
                return null;
        }
    }

    /** Keeps each log with a new id and the given extra property; returns the new ids. */
    private JsonArray keepLogs(JsonArray logs, String key, JsonElement value, String batchCode) {
        JsonArray ids = new JsonArray();
        for (JsonElement element : logs == null ? new JsonArray() : logs) {
            JsonObject log = element.getAsJsonObject().deepCopy();
            int id = nextLogId++;
            log.addProperty("id", id);
            log.add(key, value);
            if (batchCode != null) {
                log.addProperty("reviewBatchCode", batchCode);
            }
            answerLogs.put(id, log);
            ids.add(id);
        }
        return ids;
    }

    /** Reports over every log of the batch (a course review keeps one batch over several lessons), one entry per lesson. */
    private JsonObject submitReview(JsonObject json) {
        String batchCode = str(json, "reviewBatchCode");
        if (batchCode.isEmpty()) {
            batchCode = UUID.randomUUID().toString().replace("-", "");
        }
        keepLogs(json.getAsJsonArray("reviewAnswerLogList"), "reviewType", json.get("reviewType"), batchCode);
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        synchronized (answerLogs) {
            for (JsonObject log : answerLogs.values()) {
                if (batchCode.equals(str(log, "reviewBatchCode"))) {
                    groups.computeIfAbsent(str(log, "lessonId"), k -> new ArrayList<>()).add(log);
                }
            }
        }
        JsonArray reports = new JsonArray();
        List<String> toReview = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> group : groups.entrySet()) {
            int correct = 0;
            JsonArray wrongIds = new JsonArray();
            for (JsonObject log : group.getValue()) {
                if (num(log, "answerStatus") == CORRECT) {
                    correct++;
                } else {
                    wrongIds.add(log.get("id"));
                }
            }
            int total = group.getValue().size();
            String name = lessonNames.getOrDefault(group.getKey(), group.getKey());
            JsonObject report = new JsonObject();
            report.addProperty("sourceName", name);
            report.addProperty("questionTotal", String.valueOf(total));
            report.addProperty("correctCount", String.valueOf(correct));
            report.addProperty("score", String.valueOf(correct * 100 / total));
            report.add("wrongAnswerLogIds", wrongIds);
            reports.add(report);
            if (wrongIds.size() > 0) {
                toReview.add("《" + name + "》");
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("reviewBatchCode", batchCode);
        data.add("reviewReportLists", reports);
        data.addProperty("reviewFeedback", toReview.isEmpty() ? "全部答对了，真棒！" : "再复习一下" + String.join("、", toReview) + "吧。");
        return ok(data);
    }

    private JsonObject wrongTopicDetail(JsonObject json) {
        JsonArray list = new JsonArray();
        for (JsonElement id : json.getAsJsonArray("answerLogIds")) {
            JsonObject log = answerLogs.get(id.getAsInt());
            if (log == null) {
                continue;
            }
            String question = str(log, "lessonId") + "/" + num(log, "questionIndex");
            String video = "/files/video/" + question + ".mp4";
            String right = "/files/right/" + question + ".png";
            int answer = num(log, "answerNumber");
            JsonObject detail = new JsonObject();
            detail.addProperty("answerImgUrl", str(log, "answerImgUrl"));
            detail.addProperty("rightAnswerImgUrl", files.containsKey(right) ? getBaseUrl() + right : "");
            detail.addProperty("specialistAnalysisText", "第" + num(log, "questionIndex") + "题" + str(log, "questionName")
                    + "：你选了" + (answer > 0 ? String.valueOf((char) ('A' + answer - 1)) : "空") + "。");
            detail.addProperty("videoAnalysisUrl", files.containsKey(video) ? getBaseUrl() + video : "");
            list.add(detail);
        }
        return ok(list);
    }

    private JsonObject addEvaluationLog(JsonObject json) {
        String evaluationId = str(json, "evaluationId");
        int number = 1;
        for (JsonObject log : evaluationLogs) {
            if (evaluationId.equals(str(log, "evaluationId"))) {
                number++;
            }
        }
        JsonObject log = json.deepCopy();
        log.addProperty("evaluationNumber", number);
        evaluationLogs.add(log);
        return ok(new JsonPrimitive(number));
    }

    /** Built from the latest submission of the evaluation: counts, and per ability the correct ratio in percent. */
    private JsonObject evaluationReport(String evaluationId) {
        JsonObject latest = null;
        for (JsonObject log : evaluationLogs) {
            if (evaluationId.equals(str(log, "evaluationId"))) {
                latest = log;
            }
        }
        JsonObject reply = new JsonObject();
        if (latest == null) {
            reply.addProperty("code", 404);
            reply.addProperty("count", 0);
            reply.addProperty("message", "no evaluation " + evaluationId);
            return reply;
        }
        int[] asked = new int[ABILITY_CODES.length];
        int[] right = new int[ABILITY_CODES.length];
        int correct = 0;
        int timeSum = 0;
        JsonArray questions = latest.getAsJsonArray("questionList");
        for (JsonElement element : questions) {
            JsonObject q = element.getAsJsonObject();
            int ability = Math.floorMod(num(q, "questionIndex"), ABILITY_CODES.length);
            boolean ok = num(q, "answerStatus") == CORRECT;
            asked[ability]++;
            right[ability] += ok ? 1 : 0;
            correct += ok ? 1 : 0;
            timeSum += num(q, "timeLong");
        }
        JsonArray thinkData = new JsonArray();
        for (int i = 0; i < ABILITY_CODES.length; i++) {
            int value = asked[i] == 0 ? 0 : right[i] * 100 / asked[i];
            JsonObject think = new JsonObject();
            think.addProperty("code", ABILITY_CODES[i]);
            think.addProperty("name", ABILITY_NAMES[i]);
            think.addProperty("type", value >= 60 ? 1 : 2);
            think.addProperty("value", String.valueOf(value));
            thinkData.add(think);
        }
        int total = questions.size();
        JsonObject data = new JsonObject();
        data.addProperty("evaluationId", Integer.parseInt(evaluationId));
        data.addProperty("evaluationNumber", num(latest, "evaluationNumber"));
        data.addProperty("totalCount", total);
        data.addProperty("trueCount", correct);
        data.addProperty("falseCount", total - correct);
        data.addProperty("trueP", String.valueOf(total == 0 ? 0 : correct * 100 / total));
        data.addProperty("timeLongSum", String.valueOf(timeSum));
        data.add("thinkData", thinkData);
        reply.addProperty("code", 200);
        reply.addProperty("count", 1);
        reply.addProperty("message", "success");
        reply.add("data", data);
        return reply;
    }

    /** Sets the new image on every kept answer (review logs and evaluation questions) with that image code. */
    private JsonObject reUploadImg(JsonObject json) {
        String code = str(json, "imgUrlCode");
        List<JsonObject> answers = new ArrayList<>(answerLogs.values());
        for (JsonObject log : evaluationLogs) {
            for (JsonElement q : log.getAsJsonArray("questionList")) {
                answers.add(q.getAsJsonObject());
            }
        }
        int updated = 0;
        for (JsonObject answer : answers) {
            if (!code.isEmpty() && code.equals(str(answer, "imgUrlCode"))) {
                answer.addProperty("answerImgId", str(json, "answerImgId"));
                answer.addProperty("answerImgUrl", str(json, "answerImgUrl"));
                updated++;
            }
        }
        return updated == 0 ? reply(404, "no answer with image " + code) : ok(null);
    }

    private JsonObject sign(JsonObject json) {
        String id = String.valueOf(nextAttachId++);
        String key = "attach/" + id + "/" + str(json, "name");
        JsonObject attach = json.deepCopy();
        attach.addProperty("bucket", bucket);
        attach.addProperty("path", key);
        attach.addProperty("status", 0);
        attaches.put(id, attach);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        JsonObject credentials = new JsonObject();
        credentials.addProperty("AccessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""));
        credentials.addProperty("AccessKeySecret", UUID.randomUUID().toString().replace("-", ""));
        credentials.addProperty("SecurityToken", UUID.randomUUID().toString());
        credentials.addProperty("Expiration", format.format(new Date(System.currentTimeMillis() + 3600_000L)));
        JsonObject token = new JsonObject();
        token.add("Credentials", credentials);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("ossToken", token.toString());
        data.addProperty("bucket", bucket);
        data.addProperty("region", region);
        data.addProperty("path", key);
        return ok(data);
    }

    private void putObject(HttpExchange ex, String path, byte[] body) throws IOException {
        // Any PUT is stored under its path minus the leading slash, and a Content-MD5 header is
        // ignored. OSS checks a given Content-MD5 against the body and rejects a mismatch. The
        // Content-Type sent with the PUT is not kept either, while OSS stores it and returns it on
        // later reads.
        objects.put(path.substring(1), body);
        ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
        ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
        ex.sendResponseHeaders(200, -1);
    }

    /** A CDN file, or else a stored object at /<key>. */
    private void sendFile(HttpExchange ex, String path, boolean head) throws IOException {
        byte[] bytes = files.containsKey(path) ? files.get(path) : objects.get(path.substring(1));
        if (bytes == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            // A HEAD answer here carries only Content-Length, whereas an OSS HeadObject reply also
            // gives the object's ETag, Content-Type and Last-Modified headers.
            ex.sendResponseHeaders(200, -1);
        } else {
            // Every GET here gets the whole body with status 200 and type
            // application/octet-stream. A Range header is ignored, unlike OSS, which answers a
            // valid range with 206 and only the requested bytes and returns the Content-Type
            // stored at upload.
            send(ex, 200, "application/octet-stream", bytes);
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = reply(200, "success");
        reply.add("data", data == null ? new JsonObject() : data);
        return reply;
    }

    private static JsonObject reply(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int num(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-64/ECMA-182 as OSS computes it (reflected, initial and final value all ones). */
    static long crc64(byte[] bytes) {
        long crc = -1L;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }

    public static void main(String[] args) throws IOException {
        FlyServer server = new FlyServer();
        server.start();
        System.out.println(server.getBaseUrl());
    }
}
