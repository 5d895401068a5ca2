/*
 * Keeps the tracker's process-wide state (application context, resume and pause times, session id)
 * and runs delivery on one MessageQueue whose consumer just runs each posted Runnable, so reports
 * and cache flushes run one after another in post order. init must come first: it sets the
 * context, gives PacketEncoder the kfmt.dat table and common fields, then registers the lifecycle
 * tracker. report encodes on the queue and POSTs to InfocConfig's url; a failed send writes the
 * packet into files/infoc, and checkCachedData later resends those files oldest first.
 */
package com.cm.base.infoc.base;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.cm.base.infoc.InfocConfig;
import com.cm.base.infoc.data.EventDefinition;
import com.cm.base.infoc.data.ReportItem;
import com.cm.base.infoc.util.EventMap;
import com.cm.base.infoc.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;

/**
 * The session that the tracker keeps, and delivery: one queue runs all posted work in order.
 */
public final class SessionManager {

	private static final SessionManager instance = new SessionManager();

	public Context context;

	long resumeTime;

	long pauseTime;

	public String sessionId;

	private final MessageQueue<Runnable> queue;

	private SessionManager() {
		MessageQueue.QueueBuilder<Runnable> builder = new MessageQueue.QueueBuilder<Runnable>();
		builder.consumer = new MessageQueue.Consumer<Runnable>() {
			@Override
			public void consume(Runnable runnable) {
				runnable.run();
			}
		};
		queue = builder.build();
	}

	public static SessionManager getInstance() {
		return instance;
	}

	/** The start, from the host app's Application.onCreate; publicName is kfmt.dat's common table. */
	public static void init(Application application, String publicName) {
		instance.context = application;
		PacketEncoder encoder = PacketEncoder.getInstance();
		// Null when kfmt.dat is missing or malformed.
		encoder.eventTable = loadEventTable(application);
		encoder.publicName = publicName;
		encoder.extraValues = new ContentValues();
		encoder.initialized = true;
		encoder.loadCommonFields();
		application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
	}

	/** kfmt.dat: {"name": {"id": 1, "fields": [["field", "type"], ...]}, ...}; null without it. */
	private static EventMap<String, EventDefinition> loadEventTable(Context context) {
		try {
			Scanner scanner = new Scanner(context.getAssets().open("kfmt.dat"), "UTF-8");
			// The \A delimiter makes next() return the whole stream as one token.
			JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
			scanner.close();
			EventMap<String, EventDefinition> table = new EventMap<String, EventDefinition>();
			Iterator<String> names = json.keys();
			while (names.hasNext()) {
				EventDefinition event = new EventDefinition();
				event.name = names.next();
				JSONObject definition = json.getJSONObject(event.name);
				event.id = definition.getInt("id");
				JSONArray fields = definition.getJSONArray("fields");
				for (int i = 0; i < fields.length(); i++) {
					JSONArray field = fields.getJSONArray(i);
					// Each entry is a [name, type] pair; array items past the second are ignored.
					event.fields.add(new String[] { field.getString(0), field.getString(1) });
				}
				table.put(event.name, event);
			}
			return table;
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	public final void post(Runnable runnable) {
		queue.enqueue(runnable);
	}

	/** An eventId of digits is encoded by id, any other by name; a packet not taken is kept. */
	public final void report(final ReportItem item) {
		post(new Runnable() {
			@Override
			public void run() {
				PacketEncoder encoder = PacketEncoder.getInstance();
				// The number is bumped on the queue thread before encoding, so every attempt gets
				// a new number, whether the packet is sent, kept or dropped.
				encoder.sequenceNumber++;
				// The whole id must be digits: "12" goes to encodeById(12), "example_click" goes
				// to encodeByName.
				byte[] packet = item.eventId.matches("\\d+")
						? encoder.encodeById(Integer.parseInt(item.eventId), item.values)
						: encoder.encodeByName(item.eventId, item.values);
				// A null packet (failed encoding) is dropped, not kept.
				if (packet == null || send(packet)) {
					return;
				}
				// Fixed widths keep name order equal to time order, e.g. millis 5 and sequence 42
				// give 0000000000005-0000000042.
				String name = String.format(Locale.US, "%013d-%010d", System.currentTimeMillis(), encoder.sequenceNumber);
				try {
					Files.write(new File(cacheDir(), name).toPath(), packet);
				} catch (IOException e) {
					Logger.logException(e);
				}
			}
		});
	}

	/** Sends the kept packets oldest first, deleting each one sent, up to the first that fails. */
	public final void checkCachedData() {
		File[] files = cacheDir().listFiles();
		// File sorts by path name, and the fixed-width names make that order oldest first.
		Arrays.sort(files);
		for (File file : files) {
			try {
				// Stopping at the first failure leaves that file and all later ones for the next
				// check, so order is kept.
				if (!send(Files.readAllBytes(file.toPath()))) {
					return;
				}
			} catch (IOException e) {
				Logger.logException(e);
				return;
			}
			// A file is deleted only after the server has taken it.
			file.delete();
		}
	}

	private File cacheDir() {
		File dir = new File(context.getFilesDir(), "infoc");
		// mkdirs on each call makes sure the directory exists before a write or list.
		dir.mkdirs();
		return dir;
	}

	private boolean send(byte[] packet) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(InfocConfig.getInstance().url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(packet);
			out.close();
			// Only 200 counts as delivered.
			return connection.getResponseCode() == 200;
		} catch (IOException e) {
			Logger.logException(e);
			return false;
		}
	}
}
