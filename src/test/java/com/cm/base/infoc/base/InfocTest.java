/*
 * Robolectric tests of the tracker end to end. Each test starts a local ReportServer and points
 * InfocConfig's url at it. After each test, drain waits for the session queue to finish its work,
 * then stops the server. The tests check the packet layout: a 13-byte header (size, 1, sequence
 * number, 2, CRC32), then the common fields, then the event body. They also cover encoding by id
 * and by name, a new session after a pause over 30 s, delivery, keeping packets while the server
 * is down, and MessageQueue's worker thread.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;

import com.cm.base.infoc.InfocConfig;
import com.cm.base.infoc.data.ReportItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import stubs.ReportServer;

/** Runs through ExampleApplication as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class InfocTest {

	private final PacketEncoder encoder = PacketEncoder.getInstance();

	private final SessionManager session = SessionManager.getInstance();

	private ReportServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for the url.
		server = new ReportServer(0);
		InfocConfig.getInstance().url = "http://localhost:" + server.server.getAddress().getPort() + "/";
	}

	@After
	public void drain() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The queue runs in order, so this runs only after all earlier work; the 30 s bound fails
		// the test instead of hanging it.
		session.post(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		server.server.stop(0);
	}

	/** The packet is header, common fields, then exactly this body. */
	private static void assertBody(byte[] packet, Object... body) throws IOException {
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		for (Object part : body) {
			if (part instanceof Byte) {
				out.writeByte((Byte) part);
			} else if (part instanceof Short) {
				out.writeShort((Short) part);
			} else if (part instanceof Integer) {
				out.writeInt((Integer) part);
			} else if (part instanceof Long) {
				out.writeLong((Long) part);
			} else {
				// writeUTF writes a two-byte length then the bytes, the same as writeString for
				// plain ASCII text.
				out.writeUTF((String) part);
			}
		}
		// 99 is not listed in encodeById: its body is the id alone.
		int common = PacketEncoder.getInstance().encodeById(99, new ContentValues()).length - 15;
		// The packet length must be the header plus the common section plus the expected body.
		assertEquals(13 + common + expected.size(), packet.length);
		assertArrayEquals(expected.toByteArray(), Arrays.copyOfRange(packet, packet.length - expected.size(), packet.length));
	}

	/** Checks the header, then the common fields' uptime and session id. */
	private DataInputStream commonFields(boolean fromTable) throws IOException {
		byte[] packet = encoder.encodeById(99, new ContentValues());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
		// Header: whole length, 1, sequence number, 2, then the CRC32 of every byte after byte 13,
		// compared as an int.
		assertEquals(packet.length, in.readShort());
		assertEquals(1, in.readByte());
		assertEquals(encoder.sequenceNumber, in.readInt());
		assertEquals(2, in.readShort());
		CRC32 crc = new CRC32();
		crc.update(packet, 13, packet.length - 13);
		assertEquals((int) crc.getValue(), in.readInt());
		// When publicName names a table, the common section opens with a short 1 before the
		// uptime.
		if (fromTable) {
			assertEquals(1, in.readShort());
		}
		// Uptime is seconds since the epoch, allowed to differ by 2.
		assertEquals(System.currentTimeMillis() / 1000, in.readInt(), 2);
		assertEquals("session", in.readUTF());
		return in;
	}

	@Test
	public void headerThenTheTableCommonFieldsWithTheConfigValuesOrThePresetOnes() throws IOException {
		session.sessionId = "session";
		DataInputStream in = commonFields(true);
		// 7 is the table's next common field, then 99 is the body, and the stream must end there.
		assertEquals(7, in.readShort());
		assertEquals(99, in.readShort());
		assertEquals(-1, in.read());
		// An unknown table name leaves only the preset uptime and session id, with no leading
		// short and no 7.
		encoder.publicName = "absent";
		encoder.loadCommonFields();
		in = commonFields(false);
		assertEquals(99, in.readShort());
		assertEquals(-1, in.read());
	}

	@Test
	public void encodeByIdWritesTheBodyOfEachListedId() throws IOException {
		ContentValues values = new ContentValues();
		values.put("dataid", 5);
		values.put("expid", "e");
		values.put("event", "ev");
		values.put("msg", "m");
		values.put("extra", "x");
		values.put("err_code", 404);
		values.put("activity_name", "Main");
		values.put("resume_time", 10L);
		values.put("pause_time", 20L);
		// Each row is the id, then its expected body; 83 and 84 both carry only extra.
		Object[][] bodies = { { (short) 87, 5, "e", "ev", "m" }, { (short) 83, "x" }, { (short) 84, "x" },
				{ (short) 85, 404, "m" }, { (short) 86, "Main", 10L, 20L } };
		for (Object[] body : bodies) {
			// The Short id is unboxed and widened to int for encodeById.
			assertBody(encoder.encodeById((Short) body[0], values), body);
		}
		// Without its int field err_code, id 85 cannot be encoded.
		values.remove("err_code");
		assertNull(encoder.encodeById(85, values));
	}

	/** example_click's fields; its body is "ok", 3, 9L, (byte) 2. */
	private static ContentValues click() {
		ContentValues values = new ContentValues();
		values.put("button", "ok");
		// count is a string, yet the body holds int 3, because getAsLong parses "3".
		values.put("count", "3");
		values.put("at", 9L);
		values.put("level", 2);
		return values;
	}

	@Test
	public void encodeByNameWritesOnlyEventsOfTheTable() throws IOException {
		ContentValues values = click();
		// example_click is id 2 with fields button (string), count (int), at (long) and level
		// (byte).
		assertBody(encoder.encodeByName("example_click", values), (short) 2, "ok", 3, 9L, (byte) 2);
		// A name not in kfmt.dat gives null.
		assertNull(encoder.encodeByName("absent", values));
		values.remove("count");
		assertNull(encoder.encodeByName("example_click", values));
	}

	@Test
	public void aResumeMoreThan30sAfterThePauseStartsANewSession() {
		// Starting with no session id means the first resume must create one.
		session.sessionId = null;
		session.pauseTime = 0;
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		String first = session.sessionId;
		assertNotNull(first);
		activity.pause().resume();
		assertEquals(first, session.sessionId);
		activity.pause();
		// Moving the pause back 30001 ms puts the next resume just past 30 s.
		session.pauseTime -= 30001;
		activity.resume();
		assertNotEquals(first, session.sessionId);
	}

	@Test
	public void aPauseAndAReportByNameDeliverTheirPackets() throws Exception {
		// The pause reports event 86 with the activity name and its resume and pause times.
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup().pause();
		ReportItem item = new ReportItem();
		item.eventId = "example_click";
		item.values = click();
		// A ReportItem with no eventId gives no packet, so only two packets reach the server.
		session.report(new ReportItem());
		session.report(item);
		drain();
		assertEquals(2, server.packets.size());
		assertBody(server.packets.get(0), (short) 86, activity.get().getLocalClassName(),
				session.resumeTime, session.pauseTime);
		assertBody(server.packets.get(1), (short) 2, "ok", 3, 9L, (byte) 2);
	}

	@Test
	public void packetsAreKeptWhileTheServerIsDownAndSentByTheNextCheck() throws Exception {
		// With the server down, the pause packet's send fails, so it is kept as one file.
		server.server.stop(0);
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup().pause();
		drain();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "infoc");
		assertEquals(1, dir.list().length);
		// The server restarts on a new port and the url is updated. The next resume and pause then
		// deliver the kept packet and the new pause packet, leaving the directory empty.
		startServer();
		activity.resume().pause();
		drain();
		assertEquals(2, server.packets.size());
		assertEquals(0, dir.list().length);
	}

	@Test
	public void theQueueConsumesInOrderOnAThreadThatEndsWhenIdle() throws Exception {
		final BlockingQueue<Object> consumed = new LinkedBlockingQueue<Object>();
		MessageQueue.QueueBuilder<Integer> builder = new MessageQueue.QueueBuilder<Integer>();
		builder.consumer = new MessageQueue.Consumer<Integer>() {
			@Override
			public void consume(Integer item) {
				consumed.add(item);
				consumed.add(Thread.currentThread());
			}
		};
		MessageQueue<Integer> queue = builder.build();
		// A short idle timeout lets the worker thread end soon after the queue empties.
		queue.waitTimeout = 100;
		queue.enqueue(1);
		queue.enqueue(2);
		assertEquals(1, consumed.poll(10, TimeUnit.SECONDS));
		Thread first = (Thread) consumed.take();
		assertEquals(2, consumed.take());
		// Both items ran on the same worker thread, in the order they were enqueued.
		assertSame(first, consumed.take());
		first.join(5000);
		assertFalse(first.isAlive());
		queue.enqueue(3);
		assertEquals(3, consumed.poll(10, TimeUnit.SECONDS));
		// After the idle thread has ended, the next enqueue runs on a new thread.
		assertNotSame(first, consumed.take());
	}
}
