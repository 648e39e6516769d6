/*
 * Supplies skin poses, each a map from a body part name such as SKIN_HEAD to a four-float array.
 * Seven poses are built-in presets; the rest are user poses kept in SharedPreferences as JSON.
 * loadCustomPoses parses the stored JSON once and then serves a static cache. saveCustomPoses
 * writes the JSON and replaces that cache. getAllPoses joins presets and custom poses in that
 * order, so an index of presetPoses.size() or more in the combined list refers to a custom pose.
 */
package com.dalsabex.pelnedex.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SkinPoseStore {

	/**
	 * The static block below fills this with seven maps in a fixed order; PoseAdapter compares
	 * positions against its size, so adding or removing a preset shifts which positions count as
	 * custom.
	 */
	public static final List presetPoses = new ArrayList();

	static {
		// Each preset gives all six part keys an array of exactly four floats, the same shape the
		// JSON code reads and writes.
		Map pose = new HashMap();
		pose.put("SKIN_LEG_R", new float[]{0.9999F, 0.1F, 0.0F, 0.0F});
		pose.put("SKIN_LEG_L", new float[]{0.9999F, -0.1F, 0.0F, 0.0F});
		pose.put("SKIN_ARM_R", new float[]{0.998F, 0.0F, 0.0F, 0.1F});
		pose.put("SKIN_ARM_L", new float[]{0.998F, 0.0F, 0.0F, -0.1F});
		pose.put("SKIN_HEAD", new float[]{1.0F, 0.0F, 0.0F, 0.0F});
		pose.put("SKIN_BODY", new float[]{1.0F, 0.0F, 0.0F, 0.0F});
		presetPoses.add(pose);
		pose = new HashMap();
		pose.put("SKIN_LEG_R", new float[]{0.98645097F, -0.07492421F, 0.13629821F, 0.05218872F});
		pose.put("SKIN_LEG_L", new float[]{0.994443F, 0.07333518F, -0.07552366F, -0.0011481298F});
		pose.put("SKIN_ARM_R", new float[]{0.998F, 0.0F, 0.0F, 0.1F});
		pose.put("SKIN_ARM_L", new float[]{0.998F, 0.0F, 0.0F, -0.1F});
		pose.put("SKIN_HEAD", new float[]{0.9948043F, -0.06234904F, 0.0F, -0.08047891F});
		pose.put("SKIN_BODY", new float[]{1.0F, 0.0F, 0.0F, 0.0F});
		presetPoses.add(pose);
		pose = new HashMap();
		pose.put("SKIN_LEG_R", new float[]{0.92520237F, 0.37781984F, 0.03481675F, -0.00637405F});
		pose.put("SKIN_LEG_L", new float[]{0.9366489F, -0.34959882F, 0.013917602F, -0.016608695F});
		pose.put("SKIN_ARM_R", new float[]{0.903F, -0.4F, 0.0F, 0.0F});
		pose.put("SKIN_ARM_L", new float[]{0.903F, 0.4F, 0.0F, 0.0F});
		pose.put("SKIN_HEAD", new float[]{1.0F, 0.0F, 0.0F, 0.0F});
		pose.put("SKIN_BODY", new float[]{0.9659F, 0.0F, 0.2588F, 0.0F});
		presetPoses.add(pose);
		pose = new HashMap();
		pose.put("SKIN_LEG_R", new float[]{0.89056146F, 0.5127468F, 0.11757702F, 0.09538164F});
		pose.put("SKIN_LEG_L", new float[]{0.9458451F, 0.2292861F, -0.22526388F, -0.045399264F});
		pose.put("SKIN_ARM_R", new float[]{0.7351275F, 0.4914891F, 0.24182235F, 0.39943463F});
		pose.put("SKIN_ARM_L", new float[]{0.53189284F, 0.6799792F, -0.4759623F, -0.16786362F});
		pose.put("SKIN_HEAD", new float[]{1.0F, 0.0F, 0.0F, 0.0F});
		pose.put("SKIN_BODY", new float[]{1.0F, 0.0F, 0.0F, 0.0F});
		presetPoses.add(pose);
		pose = new HashMap();
		pose.put("SKIN_LEG_R", new float[]{0.9999F, 0.1F, 0.0F, 0.0F});
		pose.put("SKIN_LEG_L", new float[]{0.9999F, -0.1F, 0.0F, 0.0F});
		pose.put("SKIN_ARM_R", new float[]{0.998F, 0.0F, 0.0F, 0.1F});
		pose.put("SKIN_ARM_L", new float[]{0.998F, 0.0F, 0.0F, -0.1F});
		pose.put("SKIN_HEAD", new float[]{1.0F, 0.0F, 0.0F, 0.0F});
		pose.put("SKIN_BODY", new float[]{0.0F, 0.0F, 1.0F, 0.0F});
		presetPoses.add(pose);
		pose = new HashMap();
		pose.put("SKIN_LEG_R", new float[]{0.69669676F, 0.7109415F, 0.07648967F, 0.057665322F});
		pose.put("SKIN_LEG_L", new float[]{0.7194714F, 0.69347525F, -0.0149209F, 0.0350787F});
		pose.put("SKIN_ARM_R", new float[]{0.97088856F, 0.11284793F, -0.14384644F, 0.1547547F});
		pose.put("SKIN_ARM_L", new float[]{0.9919256F, 0.08756049F, -0.0017471879F, -0.09172651F});
		pose.put("SKIN_HEAD", new float[]{0.9926856F, -0.12025606F, -0.010507934F, -0.0018267899F});
		pose.put("SKIN_BODY", new float[]{0.9855581F, -0.10397133F, 0.13053563F, 0.028736172F});
		presetPoses.add(pose);
		pose = new HashMap();
		pose.put("SKIN_LEG_R", new float[]{0.97877663F, 0.194712F, -0.06340923F, 0.007932508F});
		pose.put("SKIN_LEG_L", new float[]{0.9899411F, -0.13598476F, -0.0386494F, 0.005571018F});
		pose.put("SKIN_ARM_R", new float[]{0.7524441F, 0.65814686F, -0.013395989F, 0.02216013F});
		pose.put("SKIN_ARM_L", new float[]{0.80548674F, 0.5923842F, 0.0043073148F, -0.015921872F});
		pose.put("SKIN_HEAD", new float[]{0.9740007F, -0.22080979F, -0.048766166F, -0.013698816F});
		pose.put("SKIN_BODY", new float[]{0.9873634F, -0.06602695F, -0.14402421F, -0.003329952F});
		presetPoses.add(pose);
	}

	/**
	 * Null until the first load or save; both methods leave it non-null on every path, so
	 * preferences are read at most once per process.
	 */
	private static List customPoses = null;

	public static void addCustomPose(Context ctx, Map pose) {
		// Null or empty poses are ignored. Otherwise the saved list holds only this pose, so any
		// custom poses stored earlier are replaced rather than appended to.
		if (pose != null && !pose.isEmpty()) {
			List newPoses = new ArrayList();
			newPoses.add(pose);
			saveCustomPoses(ctx, newPoses);
		}
	}

	public static List getAllPoses(Context ctx) {
		// Builds a new list on each call; presets come first, so index 7 is the first custom pose.
		List all = new ArrayList();
		all.addAll(presetPoses);
		all.addAll(loadCustomPoses(ctx));
		return all;
	}

	public static List loadCustomPoses(Context ctx) {
		if (customPoses != null) {
			return customPoses;
		} else {
			// The file and key names must match saveCustomPoses.
			SharedPreferences sp = ctx.getSharedPreferences("skin_pose_prefs", Context.MODE_PRIVATE);
			// The stored value is a JSON array of objects, each mapping a part name to an array of
			// four numbers.
			String json = sp.getString("custom_poses_json_v1", null);
			List result = new ArrayList();
			if (json == null || json.isEmpty()) {
				customPoses = result;
				return customPoses;
			} else {
				try {
					JSONArray arr = new JSONArray(json);

					// Parsing keeps what it can: part entries whose array length is not 4 are
					// skipped, and an object with no keys, or a pose left with no entries, is
					// dropped.
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject obj = arr.getJSONObject(i);
						Map pose = new HashMap();
						JSONArray names = obj.names();
						if (names != null) {
							for (int j = 0; j < names.length(); ++j) {
								String key = names.getString(j);
								// A value that is not an array throws JSONException here, which
								// stops the whole loop; poses already added to result are kept.
								JSONArray quat = obj.getJSONArray(key);
								if (quat.length() == 4) {
									// Numbers are read as double and narrowed to float.
									pose.put(key, new float[]{(float) quat.getDouble(0), (float) quat.getDouble(1), (float) quat.getDouble(2), (float) quat.getDouble(3)});
								}
							}

							if (!pose.isEmpty()) {
								result.add(pose);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The cache is set even after a parse error, so the stored string is not parsed
				// again in this process.
				customPoses = result;
				return customPoses;
			}
		}
	}

	public static void saveCustomPoses(Context ctx, List poses) {
		List posesToSave = poses;
		// Null is saved as an empty list, which clears the stored poses.
		if (poses == null) {
			posesToSave = new ArrayList();
		}

		JSONArray arr = new JSONArray();

		try {
			Iterator poseIterator = posesToSave.iterator();

			while (true) {
				if (!poseIterator.hasNext()) {
					break;
				}

				Map pose = (Map) poseIterator.next();
				JSONObject obj = new JSONObject();
				Iterator entryIterator = pose.entrySet().iterator();

				while (entryIterator.hasNext()) {
					Entry entry = (Entry) entryIterator.next();
					String key = (String) entry.getKey();
					float[] quat = (float[]) entry.getValue();
					// Entries with a null or wrong-length array are left out of the JSON only; the
					// cache set below still holds them.
					if (quat != null && quat.length == 4) {
						JSONArray q = new JSONArray();
						q.put(quat[0]);
						q.put(quat[1]);
						q.put(quat[2]);
						q.put(quat[3]);
						obj.put(key, q);
					}
				}

				arr.put(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// apply returns before the disk write finishes; later loads in this process return the
		// cache set on the next line anyway.
		ctx.getSharedPreferences("skin_pose_prefs", Context.MODE_PRIVATE).edit().putString("custom_poses_json_v1", arr.toString()).apply();
		// The caller's list becomes the cache without a copy, so later changes to it show up in
		// what loadCustomPoses returns.
		customPoses = posesToSave;
	}

}
