/*
 * Builds binary report packets for events. encodeById writes hand-laid bodies for ids 83 to 87,
 * and encodeByName serializes the EventDefinition that eventTable holds for a name. Both hand the
 * body to wrapPacket, which prepends a common-fields block and a header carrying length, sequence
 * number and CRC32. The singleton must have initialized set first, and loadCommonFields looks up
 * the common definition by publicName and merges InfocConfig's common fields into extraValues,
 * which wrapPacket serializes with that definition. Failures are logged and yield null, except
 * that an uninitialized call throws when Logger.debug is set.
 */
package com.cm.base.infoc.base;

import android.content.ContentValues;

import com.cm.base.infoc.InfocConfig;
import com.cm.base.infoc.data.EventDefinition;
import com.cm.base.infoc.util.ByteConverter;
import com.cm.base.infoc.util.EventMap;
import com.cm.base.infoc.util.EventSerializer;
import com.cm.base.infoc.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class PacketEncoder {

	private EventDefinition commonEvent;

	public ContentValues extraValues;

	public String publicName;

	public int sequenceNumber;

	EventMap<String, EventDefinition> eventTable;

	public boolean initialized;

	/* Singleton hold */
	private PacketEncoder() {
	}

	private static PacketEncoder instance;

	/* lazy load with double check */
	public static PacketEncoder getInstance() {
		if (instance == null) {
			synchronized (PacketEncoder.class) {
				if (instance == null) {
					instance = new PacketEncoder();
				}
			}
		}
		return instance;
	}

	/**
	 * Requires initialized; when eventTable is null the common definition and config are not
	 * reloaded, but enabled config fields are still merged into extraValues.
	 */
	public final void loadCommonFields() {
		if (!initialized) {
			if (Logger.debug) {
				throw new RuntimeException("init fail ,please check !");
			} else {
				Logger.warn("DataParseHandler ,initJsonData fail");
			}
			return;
		}
		if (eventTable != null) {
			commonEvent = eventTable.get(publicName);
			if (commonEvent == null) {
				Logger.error(
						"公共字段获取为空，请检查时是否放入.dat文件，或者init时传入的publicName是否正确，如果只使用分析功能，不上报数据，可以忽略该条日志");
			}
			InfocConfig.getInstance().loadConfig();
		}
		if (InfocConfig.isEnabled()) {
			extraValues.putAll(InfocConfig.getInstance().getCommonFields());
		}

	}

	public final byte[] encodeById(int id, ContentValues values) {
		if (!initialized) {
			if (Logger.debug) {
				throw new RuntimeException("init fail ,请确保初始化后调用上报接口 !");
			} else {
				Logger.warn("DataParseHandler ,initJsonData fail");
			}
			return null;
		}
		try {
			ByteArrayOutputStream eventStream = new ByteArrayOutputStream();
			// The id is cast to short, so only its low 16 bits are written.
			eventStream.write(ByteConverter.toBytes((short) id));
			// Ids other than 83 to 87 produce a body holding only the id.
			switch (id) {
			case 87:
				eventStream.write(ByteConverter.toBytes(values.getAsInteger("dataid")));
				EventSerializer.writeString(eventStream, values.getAsString("expid"));
				EventSerializer.writeString(eventStream, values.getAsString("event"));
				EventSerializer.writeString(eventStream, values.getAsString("msg"));
				break;
			case 83:
				EventSerializer.writeString(eventStream, values.getAsString("extra"));
				break;
			case 84:
				EventSerializer.writeString(eventStream, values.getAsString("extra"));
				break;
			case 85:
				eventStream.write(ByteConverter.toBytes(values.getAsInteger("err_code")));
				EventSerializer.writeString(eventStream, values.getAsString("msg"));
				break;
			// Reads the keys that ActivityLifecycleTracker.onActivityPaused puts for its pause
			// report.
			case 86:
				EventSerializer.writeString(eventStream, values.getAsString("activity_name"));
				eventStream.write(ByteConverter.toBytes(values.getAsLong("resume_time")));
				eventStream.write(ByteConverter.toBytes(values.getAsLong("pause_time")));
				break;
			}
			eventStream.flush();
			eventStream.close();
			byte[] content = eventStream.toByteArray();
			if (content == null) {
				Logger.error(id + "序列化失败");
				return null;
			}
			return wrapPacket(content);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return null;
	}

	public final byte[] encodeByName(String name, ContentValues values) {
		if (!initialized) {
			if (Logger.debug) {
				throw new RuntimeException("init fail ,请确保初始化后调用上报接口 !");
			} else {
				Logger.warn("DataParseHandler ,initJsonData fail");
			}
			return null;
		}
		try {
			if (eventTable == null) {
				Logger.error("未检查到kfmt.dat文件，不可上报数据，" + name);
				return null;
			}
			EventDefinition event = eventTable.get(name);
			if (event == null) {
				Logger.error("埋点表中未找到" + name);
				return null;
			}
			byte[] content = EventSerializer.serialize(event, values);
			if (content == null) {
				Logger.error(event.name + "序列化失败");
				return null;
			}

			return wrapPacket(content);
		} catch (IOException e) {
			Logger.logException(e);
		}
		return null;
	}

	private byte[] wrapPacket(byte[] content) throws IOException {
		ByteArrayOutputStream commonInfoContent = new ByteArrayOutputStream();
		byte[] commonInfomation;
		// 如果map为空（即解析dat文件时，解析不到common的定义时），会使用默认的公共字段代替
		// 也就是说，不会导致解析json后的公共字段为空，
		// 只有解析后的commonMap不为空，才会把对应于commonMap的公共字段串内容上传。
		if (commonEvent == null) {
			Logger.log("未解析成功.dat文件公共字段，将加载预置字段");
			commonInfomation = EventSerializer.defaultFields();
		} else {
			if (InfocConfig.isEnabled()) {
				// Seconds since the epoch, cut to int by the cast; these two keys are overwritten
				// on every packet.
				extraValues.put("_uptime", (int) (System.currentTimeMillis() / 1000));
				extraValues.put("_sessionid", SessionManager.getInstance().sessionId);
			}
			commonInfomation = EventSerializer.serialize(commonEvent, extraValues);
		}
		if (commonInfomation == null) {
			Logger.error("公共字段为空，不能上报");
			return null;
		}
		commonInfoContent.write(commonInfomation);
		commonInfoContent.write(content);
		commonInfoContent.flush();

		// Size of the common fields plus the event body, taken before the stream is closed.
		int length = commonInfoContent.size();
		content = commonInfoContent.toByteArray();
		commonInfoContent.close();

		CRC32 crc = new CRC32();
		try {
			crc.update(content);
		} catch (Exception e) {
			Logger.logException(e);
			crc = null;
		}

		ByteArrayOutputStream packetOutputStream = new ByteArrayOutputStream();
		// 13 equals the header fields written here: a 2-byte length, 1 byte, a 4-byte sequence
		// number, a 2-byte short and a 4-byte CRC, assuming ByteConverter writes each at its Java
		// width. A 100-byte body gives 113, and a total above 32767 wraps in the short cast.
		packetOutputStream.write(ByteConverter.toBytes((short) (length + 13)));
		packetOutputStream.write(ByteConverter.toBytes((byte) 1));
		packetOutputStream.write(ByteConverter.toBytes(sequenceNumber));
		packetOutputStream.write(ByteConverter.toBytes((short) 2));

		if (crc != null) {
			// CRC32.getValue holds an unsigned 32-bit value in a long; the int cast keeps the same
			// 32 bits.
			packetOutputStream.write(ByteConverter.toBytes((int) crc.getValue()));
		} else {
			// A zero placeholder keeps the header at 13 bytes when the CRC could not be computed.
			packetOutputStream.write(ByteConverter.toBytes(0));
		}

		packetOutputStream.write(content);
		packetOutputStream.flush();

		byte[] packetBytes = packetOutputStream.toByteArray();
		packetOutputStream.close();

		return packetBytes;
	}

}
