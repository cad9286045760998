/*
 * Sends a card-image upload through RequestTask while StubServer is down, then waits for the
 * callback, which must report error -1. The latch and the atomic carry the result from the
 * callback to the test thread, because the callback may run on another thread. The finally block
 * stops the task and brings the server back up for later tests.
 */
package com.pelrofen.cloudcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** The cloud recognition upload of a card image, as CloudService.requestCloudCheck queues it. */
@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    @Test
    public void anUploadThatCannotReachTheServerReportsAFailure() throws Exception {
        File image = File.createTempFile("card", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // MIN_VALUE marks that no error has arrived yet, so a callback that never fires cannot be
        // mistaken for -1.
        final AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        final CountDownLatch answered = new CountDownLatch(1);
        StubServer server = StubServer.get();
        // The URL is taken from the server while it is still running, before down() is called.
        RequestTask task = new RequestTask(server.url() + "/BCR_VCF3?client_id=c");
        server.down();
        try {
            task.execute(new RequestTask.CloudRequest(1, image.getPath(), "7", false, false, new RequestCallback() {
                @Override
                public void onResponse(Task t, Request request, int error, Object result) {
                    code.set(error);
                    answered.countDown();
                }
            }));
            // Waits at most 30 seconds. A false result from await fails the test with "no answer".
            assertTrue("no answer", answered.await(30, TimeUnit.SECONDS));
            assertEquals(-1, code.get());
        } finally {
            task.stop();
            server.up();
        }
    }
}
