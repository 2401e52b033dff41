/*
 * Tests CloudStorage over OkHttp against a MockWebServer path. Upload sends a Content-MD5 header
 * and download checks the ETag against the body. Mismatches and failing statuses are retried up to
 * three requests in all, while 404 and 403 fail on the first. failureCode runs one call that must
 * fail and returns its XflagBackupException code.
 */
package com.garnevo.skewer.backup;

import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CloudStorageTest {
    private static final byte[] DATA = "backup bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * A quoted hex MD5 of DATA, the ETag form the download accepts.
     */
    private static final String ETAG = "\"" + ByteString.of(DATA).md5().hex() + "\"";

    private final MockWebServer server = new MockWebServer();
    private CloudStorage storage;
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start();
        url = server.url("/storage/user").toString();
        storage = new CloudStorage(new OkHttpClient());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private int failureCode(boolean upload) {
        try {
            if (upload) {
                storage.upload(url, DATA);
            } else {
                storage.download(url);
            }
            fail("no failure");
        } catch (XflagBackupException e) {
            return e.getCode();
        }
        // Never reached, since fail throws; needed because the method returns int.
        return 0;
    }

    @Test
    public void uploadSendsContentMd5AndDownloadChecksTheETag() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setHeader("ETag", ETAG).setBody(new Buffer().write(DATA)));
        storage.upload(url, DATA);
        // Content-MD5 is the base64 of the MD5 bytes, whereas the ETag uses hex.
        assertEquals(ByteString.of(DATA).md5().base64(), server.takeRequest().getHeader("Content-MD5"));
        assertArrayEquals(DATA, storage.download(url));
    }

    @Test
    public void mismatchesAndServerErrorsAreRetriedUpToThreeRequests() {
        for (int i = 0; i < 3; i++) {
            // Each response's ETag does not match its body "other", so three downloads in a row
            // mismatch and give 203.
            server.enqueue(new MockResponse().setHeader("ETag", "\"00000000000000000000000000000000\"").setBody("other"));
        }
        assertEquals(203, failureCode(false));
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        assertEquals(206, failureCode(true));
        // Three requests for each call, 6 in all, so no fourth attempt is made.
        assertEquals(6, server.getRequestCount());
    }

    @Test
    public void retryEndsWhenAnAttemptSucceeds() throws Exception {
        // The 400 is retried and the second response succeeds, which ends the retries.
        server.enqueue(new MockResponse().setResponseCode(400));
        server.enqueue(new MockResponse());
        storage.upload(url, DATA);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void missingOrForbiddenIsNotRetried() {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals(201, failureCode(false));
        server.enqueue(new MockResponse().setResponseCode(403));
        assertEquals(205, failureCode(true));
        // One request each: 404 and 403 are not retried.
        assertEquals(2, server.getRequestCount());
    }
}
