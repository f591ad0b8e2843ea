/*
 * Runs StubServer for each test, setting the signhere.api.url property to it before the test and
 * clearing it after. Each test first signs up through the JSON API, and signUp keeps the returned
 * token as the Authorization header that call then adds to every request. The first test creates a
 * task and puts bytes at its presigned upload target. It then reads them back through S3Downloader
 * and through the token-guarded task file endpoint. The second test checks that a purchase is
 * refused and that the free plan takes one template but not a second.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.briribex.android.signhere.common.callback.DownloadCallback;
import com.briribex.android.signhere.net.https.S3Downloader;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The backend stand-in over plain HTTP with OkHttp, at the base URL set in
 * {@code signhere.api.url} as ApiUrl reads it: a presigned download through S3Downloader, and the
 * free plan's limits (NetworkLayerTest goes through the app's own ApiClient and ApiService).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StubServerTest {
    private static final MediaType JSON = MediaType.get("application/json");
    private final OkHttpClient client = new OkHttpClient();
    private StubServer server;
    private String base;
    /**
     * Null until signUp; call adds the header only when it is set, and the storage requests below
     * bypass call, so they never carry it.
     */
    private String auth;

    @Before
    public void start() throws IOException {
        server = StubServer.start(0);
        System.setProperty("signhere.api.url", server.url());
        // base is read back from the property, so the tests use the same value that code reading
        // the property sees.
        base = System.getProperty("signhere.api.url");
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so that the URL of a stopped server does not leak into later tests.
        System.clearProperty("signhere.api.url");
    }

    private Response call(String method, String url, String json) throws IOException {
        // Absolute URLs pass through unchanged. Paths such as api/v1/tasks have no leading slash
        // and are appended to base as they are, so base must end with one.
        Request.Builder b = new Request.Builder().url(url.startsWith("http") ? url : base + url)
                .method(method, json == null ? null : RequestBody.create(json, JSON));
        if (auth != null) b.header("Authorization", auth);
        return client.newCall(b.build()).execute();
    }

    private JsonElement ok(String method, String path, String json) throws IOException {
        try (Response r = call(method, path, json)) {
            // The body is read before the status check, so a failed check prints it as the
            // message; the try block closes the response.
            String body = r.body().string();
            assertEquals(body, 200, r.code());
            return JsonParser.parseString(body);
        }
    }

    private void signUp() throws IOException {
        JsonObject login = ok("POST", "api/v1/members", "{\"name\":\"Ann\",\"email\":\"ann@example.org\",\"password\":\"secret1\"}")
                .getAsJsonObject().getAsJsonObject("login");
        // Joined with one space: a token type of Bearer and a token abc give Bearer abc.
        auth = login.get("token_type").getAsString() + " " + login.get("access_token").getAsString();
    }

    /** The URL that S3TransferManager.presign makes, less the signature (which is not checked). */
    private static String presigned(String storage, JsonObject object) {
        JsonObject c = object.getAsJsonObject("credential").getAsJsonObject("credentials");
        // A path-style URL of bucket and key under storage, with the access key id and session
        // token as query parameters; the rest of the credential scope is fixed text.
        return storage + object.get("bucket_name").getAsString() + "/" + object.get("object_key").getAsString()
                + "?X-Amz-Credential=" + c.get("access_key_id").getAsString() + "%2F20260101%2Fus-east-1%2Fs3%2Faws4_request"
                + "&X-Amz-Security-Token=" + c.get("session_token").getAsString();
    }

    @Test
    public void uploadThenDownloadByteForByte() throws IOException {
        signUp();
        String storage = base + "storage/";
        JsonObject task = ok("POST", "api/v1/tasks", "{\"file_name\":\"a.pdf\",\"stages\":[]}").getAsJsonObject().getAsJsonObject("data");
        JsonObject target = task.getAsJsonObject("upload_infos").getAsJsonObject("original").getAsJsonObject("upload_info");
        byte[] bytes = new byte[70_000];
        // A repeating pattern of 70,000 bytes: byte i is i × 31 cut to eight bits, so i = 9 gives
        // 279, stored as 23.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Request put = new Request.Builder().url(presigned(storage, target)).put(RequestBody.create(bytes)).build();
        try (Response r = client.newCall(put).execute()) {
            assertEquals(200, r.code());
        }
        // The same object fetched without the presigned parameters is refused with 403.
        try (Response r = client.newCall(new Request.Builder().url(storage + "signhere/" + target.get("object_key").getAsString()).build()).execute()) {
            assertEquals(403, r.code());
        }
        int id = task.get("task_id").getAsInt();
        JsonObject original = ok("GET", "api/v1/tasks/" + id + "/download_infos?sign_and_send=false", null).getAsJsonObject()
                .getAsJsonObject("download_infos").getAsJsonObject("original");
        CompletableFuture<File> done = new CompletableFuture<>();
        File dir = Files.createTempDirectory("dl").toFile();
        // The download reports through a callback; the future completes with the file or the
        // failure, and progress is ignored.
        S3Downloader.getInstance().download(RuntimeEnvironment.getApplication(), presigned(storage, original), dir.getPath(), "a.pdf", null,
                new DownloadCallback<File>() {
                    @Override public void onProgress(int progress, long downloadedBytes) { }
                    @Override public void onSuccess(File file) { done.complete(file); }
                    @Override public void onFailure(String fileName, Throwable t) { done.completeExceptionally(t); }
                });
        // Waits at most 10 seconds. A timeout, failure or interruption is rethrown as
        // AssertionError, while a failed array comparison is already an Error and passes through
        // the catch unchanged.
        try {
            assertArrayEquals(bytes, Files.readAllBytes(done.get(10, TimeUnit.SECONDS).toPath()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The member token from this endpoint goes in the query string, and the file comes back
        // holding the uploaded bytes.
        String token = ok("GET", "api/v1/member/token", null).getAsJsonObject().get("token").getAsString();
        try (Response r = call("GET", "api/v1/tasks/file?task_id=" + id + "&token=" + token, null)) {
            assertArrayEquals(bytes, r.body().bytes());
        }
    }

    @Test
    public void theFreePlanKeepsItsLimitsAndNoPurchaseIsGranted() throws IOException {
        signUp();
        try (Response r = call("POST", "api/v1/member/purchases", "{\"purchase_token\":\"t\",\"order_id\":\"o\"}")) {
            // Purchases are refused with 402 Payment Required.
            assertEquals(402, r.code());
        }
        assertEquals("free", ok("GET", "api/v1/member/limit", null).getAsJsonObject().getAsJsonObject("data").get("user_type").getAsString());
        ok("POST", "api/v1/templates", "{\"otp\":0,\"name\":\"one\",\"tags\":[],\"stages\":[]}");
        try (Response r = call("POST", "api/v1/templates", "{\"otp\":0,\"name\":\"two\",\"tags\":[],\"stages\":[]}")) {
            // The refusal of the second template is checked by the code field in the body, not by
            // the HTTP status.
            assertEquals(403042, JsonParser.parseString(r.body().string()).getAsJsonObject().get("code").getAsInt());
        }
    }
}
