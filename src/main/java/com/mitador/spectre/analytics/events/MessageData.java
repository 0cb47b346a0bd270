/*
 * Collects per-message analytics values, which AnalyticsEvent.from reads through package-private
 * fields. Carrier, time zone, timestamp and ptime are captured when the object is created. It is
 * built either from a channel plus session id and codec, or from a BotMessage plus channel.
 * incrementOnSpeech then accumulates the duration and byte count.
 */
package com.mitador.spectre.analytics.events;

import com.mitador.spectre.analytics.AnalyticsUtils;
import com.mitador.spectre.audio.AudioCommon;
import com.mitador.spectre.audio.AudioPlayer;
import com.mitador.spectre.ibot.api.BotMessage;

import java.util.Locale;

/**
 * MessageData
 * Useful to persist information through the scope of a message
 */
public class MessageData {
	String carrier = AnalyticsUtils.getCarrier();
	String timeZone = AnalyticsUtils.getTimezone();
	long timeStamp = System.currentTimeMillis();
	/**
	 * Stays "unknown" until setResponseCode receives a non-null value.
	 */
	String responseCode = "unknown";
	int duration = 0;

	private int speechSize = 0;
	/**
	 * Read once at construction, so later changes to the player's ptime do not affect this
	 * message.
	 */
	private int pTime = AudioPlayer.StreamPlayer.getPtime();

	protected String encoding;

	String messageUuid;
	String channelName;
	String channelType;
	String channelTypeId;

	public MessageData(ChannelData channel, String sessionId, AudioCommon.Codec encoding) {
		this.encoding = AudioCommon.stringFromCodec(encoding);
		this.messageUuid = sessionId;
		this.channelName = channel.getName();
		this.channelType = channel.getType();
		this.channelTypeId = channel.getTypeId();
	}

	public MessageData(BotMessage message, ChannelData channel) {
		this.encoding = message.getEncoding();
		this.messageUuid = message.getEventId();
		this.channelName = channel.getName();
		this.channelType = channel.getType();
		this.channelTypeId = channel.getTypeId();
	}

	public void setResponseCode(String responseCode) {
		if (responseCode != null) {
			this.responseCode = responseCode;
		}
	}

	public void incrementOnSpeech(int speechSizeBytes) {
		// Each call adds one ptime to duration: with a ptime of 20, fifty calls give 1000.
		duration += pTime;
		speechSize += speechSizeBytes;
	}

	double getSizeKB() {
		// Floating-point division, so 1536 bytes gives 1.5.
		return speechSize / 1024.0;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(),
			"MessageData: {\n" +
				"\tmessage_uuid: %s\n" +
				"\tchannel_name: %s\n" +
				"\tchannel_type: %s\n" +
				"\tchannel_type_id: %s\n" +
				"\tresponse_code: %s\n" +
				"\tcarrier: %s\n" +
				"\tencoding: %s\n" +
				"\ttime_zone: %s\n" +
				"\ttime_stamp: %d\n" +
				"\tduration: %d\n" +
				"\tsize_kb: %f\n" +
				"\tptime: %d\n" +
				"}",
			messageUuid,
			channelName,
			channelType,
			channelTypeId,
			responseCode,
			carrier,
			encoding,
			timeZone,
			timeStamp,
			duration,
			getSizeKB(),
			pTime);
	}
}
