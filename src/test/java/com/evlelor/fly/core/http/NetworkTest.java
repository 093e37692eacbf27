/*
 * Exercises the app's HTTP layer against the test server. It covers RequestUtils.postRequest with
 * header filtering and error delivery, and ImageUploader's sign, store and notify path for an
 * image file. It also covers how the Retrofit response converter handles the code/msg envelope.
 * Each asynchronous test parks its outcome in a one-element array from a callback, polls it with
 * waitUntil, then checks what the server recorded. The convert helper looks up a PostApi method by
 * name and builds the converter Retrofit would use for that method's result type.
 */
package com.evlelor.fly.core.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.blankj.utilcode.util.AppUtils;
import com.evlelor.common.rx.RxCallback;
import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.bean.ReviewReportResult;
import com.evlelor.fly.bean.UploadResult;
import com.evlelor.fly.controller.ImageUploader;
import com.evlelor.fly.core.common.ApiErrors;
import com.evlelor.fly.core.common.error.ErrorConverter;
import com.evlelor.fly.core.http.client.RetrofitProvider;
import com.evlelor.fly.util.DeviceId;
import com.evlelor.fly.util.RequestUtils;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import backend.FlyServer;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Converter;

public class NetworkTest extends AppTestCase {

    @Test
    public void postSendsTheCommonHeadersAndAnHttpFailureReachesTheCallbackAsAnError() throws Exception {
        // As the H5 requestData command calls it: the H5 headers plus the layaRequest marker.
        JSONObject headers = new JSONObject().put("Authorization", "Bearer t1").put("layaRequest", "");
        // A one-element array lets the anonymous callback hand its outcome back; either a response
        // string or an ErrorInfo ends the wait.
        Object[] result = {null};
        RequestUtils.RequestCallback callback = new RequestUtils.RequestCallback() {
            @Override
            public void onSuccess(String response) {
                result[0] = response;
            }

            @Override
            public void onError(ErrorConverter.ErrorInfo error) {
                result[0] = error;
            }
        };
        // The server records the headers it received under the request path, which is how the next
        // lines see what was sent.
        RequestUtils.postRequest(server.getBaseUrl() + FlyServer.ADD_STUDY_LOG, headers,
                new JSONObject().put("lessonId", "L3").put("learnTime", 42), callback);
        waitUntil(() -> result[0] != null);
        Headers sent = server.requestHeaders.get(FlyServer.ADD_STUDY_LOG);
        assertEquals("Bearer t1", sent.getFirst("Authorization"));
        // The layaRequest marker is dropped before sending, while the app's device id and version
        // name are added as DEVICEID and NATIVE_VERSION.
        assertFalse(sent.containsKey("layaRequest"));
        assertEquals(DeviceId.getDeviceId(), sent.getFirst("DEVICEID"));
        assertEquals(AppUtils.getAppVersionName(), sent.getFirst("NATIVE_VERSION"));

        // An HTTP failure reaches the callback as an error with its status.
        result[0] = null;
        // The form without headers, sent to a path the server does not know, so it answers 404.
        RequestUtils.postRequest(server.getBaseUrl() + "/no/such", new JSONObject(), callback);
        waitUntil(() -> result[0] != null);
        assertEquals(404, ((ErrorConverter.ErrorInfo) result[0]).code);
    }

    @Test
    public void imageUploadSignsPutsTheObjectOnOssAndNotifies() throws Exception {
        startMain(true);
        serverInfo();
        ossOnServer();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page3.png");
        byte[] bytes = "png bytes of page 3".getBytes(StandardCharsets.UTF_8);
        // The file is written to the app cache; the last assertion expects the uploader to have
        // removed it.
        Files.write(file.toPath(), bytes);

        UploadResult[] result = {null};
        ImageUploader.getInstance().uploadFile(file.getPath(), new RxCallback<UploadResult>() {
            @Override
            public void onSuccess(UploadResult data) {
                result[0] = data;
            }

            @Override
            public void onError(Throwable e) {
                // No upload error is expected here, so one is turned into an AssertionError
                // instead of being stored.
                throw new AssertionError(e);
            }
        }, true);
        waitUntil(() -> result[0] != null);

        // The server keeps the attach record under the returned attach id: file name, extension
        // png, status 1, and as path the key the bytes were stored under.
        JsonObject attach = server.attaches.get(result[0].getAttachId());
        assertEquals("page3.png", attach.get("name").getAsString());
        assertEquals("png", attach.get("ext").getAsString());
        assertEquals(1, attach.get("status").getAsInt());
        String key = attach.get("path").getAsString();
        assertArrayEquals(bytes, server.objects.get(key));
        // The URL the app keeps for the image (the review's "你的答案") serves it.
        try (InputStream in = new URL(result[0].getUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // A successful upload deletes the local file.
        assertFalse(file.exists());
    }

    @Test
    public void envelopeCodeOtherThan200IsAnApiErrorStringsPassRawAndNullDataFallsBackToTheBody() throws Exception {
        // For a typed method, an envelope with code 401 must make the converter throw ApiError.
        String failed = "{\"code\":401,\"msg\":\"token expired\"}";
        try {
            convert("getReviewReport", failed);
            fail();
        } catch (ApiErrors.ApiError e) {
            assertEquals(401, e.code);
            assertEquals("token expired", e.getMessage());
            // The tip carries the whole raw body, not just msg.
            assertEquals(failed, e.tip);
        }

        // postJson's result is a plain string, so the body comes back untouched, whether its code
        // is not 200 or it is not JSON at all.
        assertEquals(failed, convert("postJson", failed));
        assertEquals("not json", convert("postJson", "not json"));

        // Code 200 but no data field: the data object is built from the top-level body, so
        // reviewBatchCode b9 and the first report's score 80 are read from the root.
        HttpResponse<ReviewReportResult> bare = (HttpResponse<ReviewReportResult>) convert("getReviewReport",
                "{\"code\":200,\"reviewBatchCode\":\"b9\",\"reviewReportLists\":[{\"score\":\"80\"}]}");
        assertEquals("b9", bare.getData().getReviewBatchCode());
        assertEquals("80", bare.getData().getReviewReportLists().get(0).getScore());
    }

    /** Converts a body as the app's Retrofit does for the result type of that PostApi method. */
    private Object convert(String method, String body) throws Exception {
        // Takes the first public method with that name; overloads are not told apart.
        Method api = Arrays.stream(PostApi.class.getMethods()).filter(m -> m.getName().equals(method)).findFirst().get();
        // The first type argument of the method's generic return type is the type the converter is
        // asked to produce.
        Type type = ((ParameterizedType) api.getGenericReturnType()).getActualTypeArguments()[0];
        // Asks the Retrofit instance from RetrofitProvider for its body converter for that type
        // with no annotations, as it would for a real call's response.
        Converter<ResponseBody, Object> converter = RetrofitProvider.getService(server.getBaseUrl(), 1)
                .responseBodyConverter(type, new Annotation[0]);
        return converter.convert(ResponseBody.create(MediaType.parse("application/json"), body));
    }
}
