/*
 * Each getConfig call reads the whole asset again, parses it as one JSON object and copies one
 * section's keys into a fresh map of Param values. Any exception, such as a missing asset or bad
 * JSON, is logged with Log.e regardless of the debug switch. The map is then returned as far as it
 * was filled, so callers get a possibly empty map, never null.
 */
package com.fennolor.unisdk;

import android.app.Activity;
import android.util.Log;

import com.fennolor.sdk.core.config.ConfigReader;
import com.fennolor.sdk.core.param.Param;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the channel's config, assets/fennolor_config.json: one JSON object per section.
 */
public class FennolorConfigReader implements ConfigReader {
	private static final String CONFIG_FILE = "fennolor_config.json";
	private final Activity activity;

	public FennolorConfigReader(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Map<String, Param> getConfig(String section) {
		Map<String, Param> params = new HashMap<String, Param>();
		try {
			InputStream in = activity.getAssets().open(CONFIG_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the stream in 4096-byte chunks until read reports the end with -1.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			// optJSONObject gives null for a missing or non-object section. The loop then starts
			// with a null iterator and adds nothing, so an unknown section yields an empty map.
			JSONObject obj = new JSONObject(out.toString("UTF-8")).optJSONObject(section);
			for (Iterator<String> keys = obj == null ? null : obj.keys(); keys != null && keys.hasNext(); ) {
				String key = keys.next();
				params.put(key, new Param(obj.getString(key)));
			}
		} catch (Exception e) {
			Log.e("fennolor", "read " + CONFIG_FILE + " error: " + e);
		}
		return params;
	}
}
