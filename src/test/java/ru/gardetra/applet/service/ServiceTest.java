/*
 * Tests the Service action queue through three scenarios: stopping a running upload, cancelling
 * everything, and cancelling a single queued action. Each setAction call returns an id, which
 * getActionState and cancelAction take. The tests coordinate the queue's worker with the test
 * thread through latches instead of fixed waits. A short sleep is used only where the test must
 * show that something did not happen.
 */
package ru.gardetra.applet.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ru.gardetra.webscan.action.UploadFileJSONAction;

class ServiceTest {

	@Test
	void cancelInterruptsARunningUploadWhoseStateIsReadable(@TempDir File dir) throws Exception {
		// stalled opens once the server holds 4 MB, cancelled is released by the test after it
		// cancels, and taken opens when the handler has finished with the body.
		final CountDownLatch stalled = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		final CountDownLatch taken = new CountDownLatch(1);
		final AtomicLong received = new AtomicLong();
		// Port 0 lets the system pick a free port, which the JSON below reads back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				// the upload stalls after 4 MB until it is cancelled, then the body is taken as it comes
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[65536];
				// The read loop ends at the end of the stream; the buffer is never empty, so read
				// cannot return 0 mid-stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					// 4 << 20 is 4,194,304 bytes. The getCount check makes the handler wait only
					// the first time, so after the release it drains the rest without stopping.
					if (received.addAndGet(n) >= 4 << 20 && stalled.getCount() > 0) {
						stalled.countDown();
						cancelled.await();
					}
				}
			} catch (Exception ignored) {
			}
			// A failed read, such as when the client drops the connection after the cancel, is
			// swallowed above, so taken still opens.
			taken.countDown();
			exchange.close();
		});
		server.start();
		// 64 << 20 is 67,108,864 bytes, sixteen times the stall point, so the upload cannot finish
		// before the handler stalls.
		long size = 64 << 20;
		File file = new File(dir, "scan.zip");
		RandomAccessFile content = new RandomAccessFile(file, "rw");
		// setLength gives the file its full size without the test writing any data.
		content.setLength(size);
		content.close();

		Service service = new Service();
		long id = service.setAction(new UploadFileJSONAction("_loaded", file.getPath(), "{\"idControl\":\"c1\",\"method\":\"m\","
				+ "\"targetURL\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\",\"postName\":\"scan\"}"));
		assertTrue(stalled.await(10, TimeUnit.SECONDS));
		// While the upload runs, its state is a percentage as decimal text, which must lie
		// strictly between 0 and 100 at the stall.
		int progress = Integer.parseInt(service.getActionState(id));
		assertTrue(progress > 0 && progress < 100);

		// Passing true lets the cancel interrupt an action that has already started.
		assertTrue(service.cancelAction(id, true));
		// The handler is released only after the cancel, so whatever the client had sent is
		// drained and the byte count below is final.
		cancelled.countDown();
		// Polls up to 200 × 50 ms, that is 10 s, for the cancelled upload to remove its file.
		for (int i = 0; i < 200 && file.exists(); i++)
			Thread.sleep(50);
		assertFalse(file.exists());
		assertEquals("", service.getActionState(id));
		assertTrue(taken.await(10, TimeUnit.SECONDS));
		// Fewer than the 64 MB arriving proves that the upload stopped partway.
		assertTrue(received.get() < size);
		server.stop(0);
	}

	@Test
	void cancelAllDropsQueuedActionsAndInterruptsTheRunningOne() throws Exception {
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		// A one-element array lets the anonymous action record that it ran.
		final boolean[] queuedRan = {false};
		Service service = new Service();
		service.setAction(new Action() {
			public void execute() {
				running.countDown();
				try {
					// The 60 s sleep keeps this action running until the interrupt from
					// cancelAllAction ends it.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					interrupted.countDown();
				}
			}
		});
		service.setAction(new Action() {
			public void execute() {
				queuedRan[0] = true;
			}
		});
		assertTrue(running.await(10, TimeUnit.SECONDS));
		service.cancelAllAction(true);
		assertTrue(interrupted.await(10, TimeUnit.SECONDS));
		// The 200 ms pause gives the worker time to start the second action, had cancelAllAction
		// not dropped it.
		Thread.sleep(200);
		assertFalse(queuedRan[0]);
	}

	@Test
	void cancelledQueuedActionNeverRuns() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch lastRan = new CountDownLatch(1);
		final boolean[] queuedRan = {false};
		Service service = new Service();
		// This action blocks on release, so the next one stays queued while it is cancelled.
		service.setAction(new Action() {
			public void execute() {
				try {
					release.await();
				} catch (InterruptedException ignored) {
				}
			}
		});
		long id = service.setAction(new Action() {
			public void execute() {
				queuedRan[0] = true;
			}
		});
		service.setAction(new Action() {
			public void execute() {
				lastRan.countDown();
			}
		});
		// Cancelling a queued action without interrupting still returns true.
		assertTrue(service.cancelAction(id, false));
		release.countDown();
		// The third action running shows that the queue moved past the cancelled one rather than
		// stopping there.
		assertTrue(lastRan.await(10, TimeUnit.SECONDS));
		assertFalse(queuedRan[0]);
	}
}
