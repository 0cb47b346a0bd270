/*
 * Holds a channel's name, type and type id, each passed through AnalyticsUtils.hash in the
 * constructor, so the getters and toString expose only the hashed forms.
 */
package com.mitador.spectre.analytics.events;

import com.mitador.spectre.analytics.AnalyticsUtils;

public class ChannelData {

	private static final String TAG = "ChannelData";

	private String mName;
	private String mType;
	private String mTypeId;

	public ChannelData(String name, String type, String typeId) {
		// Hashing happens once here, and the raw values are not kept.
		mName = AnalyticsUtils.hash(name);
		mType = AnalyticsUtils.hash(type);
		mTypeId = AnalyticsUtils.hash(typeId);
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getTypeId() {
		return mTypeId;
	}

	@Override
	public String toString() {
		return String.format("ChannelData: {\n" +
								"\tname: %s\n" +
								"\ttype: %s\n" +
								"\ttype_id: %s\n" +
								"}",
							mName,
							mType,
							mTypeId);
	}
}
