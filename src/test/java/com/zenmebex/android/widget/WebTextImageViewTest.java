/*
 * Robolectric tests for WebTextImageView that serve generated PNGs from a MockWebServer and check
 * the view's first compound drawable. Each test sets a URL and then calls load(), which polls a
 * condition on the onLoadFinished counter or the log while pumping the main looper so that posted
 * results run. The tests cover natural size, a requested size with rounding, a 404 that keeps the
 * placeholder, a stale response being dropped, and a detach that cancels the call.
 */
package com.zenmebex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTextImageViewTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Counts onLoadFinished calls; tests wait for it to reach 1, and the detach test expects it to
     * stay 0.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private final ColorDrawable placeholder = new ColorDrawable(0xff00ff00);
    private final WebTextImageView view = new WebTextImageView(RuntimeEnvironment.getApplication(), placeholder);

    {
        view.setOnLoadFinished(finished::incrementAndGet);
        // "/W/H" is answered with a W x H PNG, "/slow/W/H" half a second later, others with a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A path like /slow/8/6 splits into "", slow, 8, 6, so the last two parts are
                // width and height and parts[1] marks a slow answer; /missing yields only two
                // parts and gets a 404.
                String[] parts = request.getPath().split("/");
                if (parts.length < 3) {
                    return new MockResponse().setResponseCode(404).setBody("not found");
                }
                Buffer png = new Buffer();
                Bitmap.createBitmap(Integer.parseInt(parts[parts.length - 2]),
                        Integer.parseInt(parts[parts.length - 1]), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
                // Only the body is delayed, so headers arrive at once and the slow image lands
                // about 500 ms later.
                return new MockResponse().setBody(png)
                    .setBodyDelay(parts[1].equals("slow") ? 500 : 0, TimeUnit.MILLISECONDS);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RoundedBitmapDrawable load(BooleanSupplier done) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
        // round so results posted there get run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
        // Returns null when the first compound drawable is not a RoundedBitmapDrawable, as with
        // the placeholder.
        return view.getCompoundDrawables()[0] instanceof RoundedBitmapDrawable
            ? (RoundedBitmapDrawable) view.getCompoundDrawables()[0] : null;
    }

    @Test
    public void showsImageAtItsOwnSizeAndRunsOnLoadFinished() throws Exception {
        view.setImageURL(server.url("/40/30").toString());
        assertEquals(new Rect(0, 0, 40, 30), load(() -> finished.get() == 1).getBounds());
    }

    @Test
    public void sizesAndRoundsImageWhenAsked() throws Exception {
        view.setImageURL(server.url("/40/30").toString(), 20, 10, true);
        RoundedBitmapDrawable drawable = load(() -> finished.get() == 1);
        // For arguments 20, 10 the expected bounds are 10 wide and 20 high, and the 40 by 30
        // source is scaled to them.
        assertEquals(new Rect(0, 0, 10, 20), drawable.getBounds());
        assertTrue(drawable.isCircular());
    }

    @Test
    public void failedStatusKeepsPlaceholderButRunsOnLoadFinished() throws Exception {
        view.setImageURL(server.url("/missing").toString());
        load(() -> finished.get() == 1);
        assertSame(placeholder, view.getCompoundDrawables()[0]);
        // The first message logged under the view's tag carries the failing status code.
        assertEquals("Unexpected response 404", ShadowLog.getLogsForTag(WebTextImageView.LOG_TAG).get(0).msg);
    }

    @Test
    public void responseForEarlierUrlIsDropped() throws Exception {
        view.setImageURL(server.url("/40/30").toString());
        view.setImageURL(server.url("/slow/8/6").toString());
        // The earlier answer is posted first, so it has been dropped once onLoadFinished runs.
        assertEquals(new Rect(0, 0, 8, 6), load(() -> finished.get() == 1).getBounds());
    }

    @Test
    public void detachingCancelsRequest() throws Exception {
        view.setImageURL(server.url("/slow/40/30").toString());
        view.onDetachedFromWindow();
        // The cancelled call fails, only logged, instead of answering half a second later.
        load(() -> !ShadowLog.getLogsForTag(WebTextImageView.LOG_TAG).isEmpty());
        assertSame(placeholder, view.getCompoundDrawables()[0]);
        // Zero shows that onLoadFinished does not run for a cancelled call, unlike the 404 case.
        assertEquals(0, finished.get());
    }
}
