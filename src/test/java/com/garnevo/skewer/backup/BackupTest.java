/*
 * Tests Backup against a UnitySession. upload and download return at once and report through
 * callbacks, which push strings into a blocking queue that nextResult polls. The first test signs
 * in and round-trips data through the signed API to storage; the second covers no signed-in
 * account, a server answering 500, an unreachable server and an empty game user id.
 */
package com.garnevo.skewer.backup;

import android.support.annotation.NonNull;

import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.net.Environment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UnitySession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The queue lets the test thread wait for callbacks that arrive later.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final Backup backup = new Backup();
    private UnitySession session;

    private final UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void onSuccess() {
            results.add("uploaded");
        }

        @Override
        public void onFail(XflagException exception) {
            results.add("upload failed " + exception.getCode());
        }
    };

    private final DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onSuccess(@NonNull byte[] data) {
            results.add("downloaded " + new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public void onFail(XflagException exception) {
            results.add("download failed " + exception.getCode());
        }
    };

    @Before
    public void setUp() throws Exception {
        session = new UnitySession();
        session.initialize();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private String nextResult() throws InterruptedException {
        // Gives null after 10 seconds with no callback, which then fails the equality check.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void backupGoesThroughTheSignedApiToStorage() throws Exception {
        session.signIn("user-1");
        backup.upload("save data".getBytes(StandardCharsets.UTF_8), "game-user", uploadCallback);
        assertEquals("uploaded", nextResult());
        backup.download(downloadCallback);
        assertEquals("downloaded save data", nextResult());
    }

    @Test
    public void apiFailuresBecomeBackupCodes() throws Exception {
        backup.download(downloadCallback);
        // With no signed-in account, download fails with 101.
        assertEquals("download failed 101", nextResult());

        final MockWebServer api = new MockWebServer();
        // One 500 response is queued and Environment is pointed at this server, so the next API
        // call gets it.
        api.enqueue(new MockResponse().setResponseCode(500));
        api.start();
        Environment.setEndpoint(new Environment.EndpointProvider() {
            @Override
            public String getApiEndpoint() {
                return api.url("").toString();
            }

            @Override
            public String getAuthEndpoint() {
                return api.url("/auth").toString();
            }
        });
        backup.upload(new byte[1], "game-user", uploadCallback);
        // A 500 from the API ends the upload with 202.
        assertEquals("upload failed 202", nextResult());
        // Once the server is shut down the next download cannot connect and ends with code 2.
        api.shutdown();
        backup.download(downloadCallback);
        assertEquals("download failed 2", nextResult());
        try {
            // An empty game user id throws at once, before any callback, so the queue stays empty.
            backup.upload(new byte[1], "", uploadCallback);
            fail("an empty game user id is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals(null, results.poll());
        }
    }
}
