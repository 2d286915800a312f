/*
 * Wraps a provider's JSON configuration, naming its keys as constants and reading the reward list
 * from it. getRewards turns the rewards array into RewardItem objects, and mergeExtra copies an
 * extra entry from another object into the wrapped config. getConfig returns that same object, so
 * the change is visible to whoever holds it.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderSchema  {
	public static final String s_APPID         = "appid";
	public static final String s_KEY           = "key";
	public static final String s_SIG           = "sig";
	public static final String s_PLACEMENTS    = "placements";
	public static final String s_TAGS          = "tags";
	public static final String s_DEBUG         = "debug";
	public static final String s_TESTDEVICES   = "testdevices";
	public static final String s_PLACEMENT     = "placement";
	public static final String s_ADTYPE        = "adtype";
	public static final String s_ADUNIT        = "adunit";
	public static final String s_ADPOS         = "pos";
	public static final String s_ADSIZE        = "size";
	public static final String s_MSG           = "msg";
	public static final String s_ADREQUEST     = "adrequest";
	public static final String s_TYPE          = "type";
	public static final String s_REWARDS       = "rewards";
	public static final String s_QTY           = "qty";

	protected JSONObject mConfig;

	public ProviderSchema(JSONObject config) {
		mConfig = config;
	}

	public JSONObject getConfig() {
		return mConfig;
	}

	/**
	 * Returns an empty list when there is no rewards key. A malformed entry, such as one missing
	 * qty, stops parsing, so the list holds only the entries before it.
	 */
	public List<RewardItem> getRewards() {
		List<RewardItem> rewards = new ArrayList<RewardItem>();

		try {
			if(mConfig.has(s_REWARDS)) {
				JSONArray jarr = mConfig.getJSONArray(s_REWARDS);
				JSONObject jobj;
				String type;
				int qty;

				for(int i = 0; i < jarr.length(); ++i) {
					jobj = jarr.getJSONObject(i);

					type = jobj.getString(s_TYPE);
					qty = jobj.getInt(s_QTY);

					rewards.add(new RewardItem(type, qty));
				}
			}
		}
		catch(JSONException e) {}

		return rewards;
	}

	/**
	 * A null argument, or one without extra, leaves the config unchanged; an existing extra is
	 * replaced.
	 */
	public void mergeExtra(JSONObject o) {
		try {
			if(o != null) {
				if(o.has("extra"))
					mConfig.put("extra", o.get("extra"));
			}
		}
		catch(JSONException e) {}
	}
}
