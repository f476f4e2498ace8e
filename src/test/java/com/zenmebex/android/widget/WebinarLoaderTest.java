/*
 * Checks that WebinarLoader sends version, JSON and HMAC authorization headers and passes the
 * server's response on to the callback. The test waits on a future completed from the callback,
 * then reads the recorded request and recomputes the signature itself.
 */
package com.zenmebex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmebex.android.util.DateFormats;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebinarLoaderTest {
    @Test
    public void sendsSignedRequestAndHandsOnResponse() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("[]"));
        // Completed by whichever callback runs, so get() below either returns the body or surfaces
        // the failure.
        CompletableFuture<String> body = new CompletableFuture<>();
        WebinarLoader.getInstance(RuntimeEnvironment.getApplication())
            .asyncRequest(server.url("/v1/webinars?page=2").toString(), "secret", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    body.completeExceptionally(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    body.complete(response.body().string());
                }
            });
        assertEquals("[]", body.get(5, TimeUnit.SECONDS));
        RecordedRequest request = server.takeRequest();
        server.shutdown();

        assertEquals("v1.0", request.getHeader("Accept-Version"));
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals("application/json", request.getHeader("Content-Type"));
        // Captures the signature as word characters and the timestamp as everything up to
        // whitespace; matches() requires the whole header to fit.
        Matcher auth = Pattern.compile("HMAC-SHA256 Signature=(\\w+), Timestamp=(\\S+)")
            .matcher(request.getHeader("Authorization"));
        assertTrue(auth.matches());
        // Throws ParseException, failing the test, unless the timestamp is in the server's format.
        DateFormats.getServerFormat().parse(auth.group(2));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
        // The signed text is the method, the path without its query string, and the timestamp,
        // followed by two newlines; page=2 is not part of it.
        String signed = "GET /v1/webinars " + auth.group(2) + "\n\n";
        // ByteString.hex gives lowercase hex, the same form CryptoUtils produces.
        assertEquals(ByteString.of(mac.doFinal(signed.getBytes())).hex(), auth.group(1));
    }
}
