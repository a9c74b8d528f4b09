// Part of the stand-in for the PBX presence web service (see PresenceServer): the users, their
// statuses, routing profiles and missed calls, read from the data file and changed in memory.
package stubs.pbx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data file's JSON, kept as it was read and changed in place. Statuses 1-7 are the built-in
 * ones (code = id, no name); the others belong to one user each.
 */
class Directory {

	static final int BUILT_IN = 7;
	static final int NO_STATUS = 6;

	private final JSONArray users;
	private final JSONArray statuses;
	private int nextStatusId = BUILT_IN + 1;

	Directory(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		users = root.getJSONArray("users");
		statuses = root.optJSONArray("statuses") == null ? new JSONArray() : root.getJSONArray("statuses");
		for (int i = 0; i < statuses.length(); i++)
			nextStatusId = Math.max(nextStatusId, statuses.getJSONObject(i).getInt("StatusID") + 1);
	}

	List<JSONObject> users() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < users.length(); i++)
			list.add(users.optJSONObject(i));
		return list;
	}

	/** The user whose Username and Password match, or null. */
	JSONObject authenticate(String username, String password) {
		for (JSONObject u : users())
			if (u.optString("Username").equals(username) && u.optString("Password").equals(password))
				return u;
		return null;
	}

	JSONObject userById(int userId) {
		for (JSONObject u : users())
			if (u.optInt("UserID", -1) == userId)
				return u;
		return null;
	}

	/** The status with that id: a built-in one (made up) or a stored one, or null. */
	JSONObject status(int statusId) throws JSONException {
		if (statusId >= 1 && statusId <= BUILT_IN)
			return new JSONObject().put("StatusID", statusId).put("StatusCode", statusId).put("StatusName", "")
					.put("ShowName", false).put("UserID", 0).put("IsSystem", true).put("RoutingProfileID", 0);
		for (int i = 0; i < statuses.length(); i++)
			if (statuses.getJSONObject(i).getInt("StatusID") == statusId)
				return statuses.getJSONObject(i);
		return null;
	}

	/** The user's current status; a stale id counts as "no status". */
	JSONObject currentStatus(JSONObject user) throws JSONException {
		JSONObject status = status(user.optInt("StatusID", NO_STATUS));
		return status != null ? status : status(NO_STATUS);
	}

	/** The built-in statuses, then the user's own. */
	List<JSONObject> statusesOf(JSONObject user) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int id = 1; id <= BUILT_IN; id++)
			list.add(status(id));
		for (int i = 0; i < statuses.length(); i++)
			if (owns(user, statuses.getJSONObject(i)))
				list.add(statuses.getJSONObject(i));
		return list;
	}

	private static boolean owns(JSONObject user, JSONObject status) {
		return status != null && !status.optBoolean("IsSystem") && status.optInt("UserID") == user.optInt("UserID");
	}

	boolean changeState(JSONObject user, int statusId) throws JSONException {
		JSONObject status = status(statusId);
		if (status == null || !(status.optBoolean("IsSystem") || owns(user, status)))
			return false;
		user.put("StatusID", statusId);
		return true;
	}

	/** Creates (id -1) or updates one of the user's statuses; the id, or -1 when refused. */
	int updateState(JSONObject user, int statusId, int code, String name, boolean showName, int routingProfileId)
			throws JSONException {
		if (name == null || name.trim().length() == 0 || code < 1 || code > BUILT_IN)
			return -1;
		JSONObject status;
		if (statusId == -1) {
			status = new JSONObject().put("StatusID", nextStatusId++).put("UserID", user.getInt("UserID"));
			statuses.put(status);
		} else {
			status = status(statusId);
			if (!owns(user, status))
				return -1;
		}
		status.put("StatusCode", code).put("StatusName", name).put("ShowName", showName).put("RoutingProfileID", routingProfileId);
		return status.getInt("StatusID");
	}

	/** Deletes one of the user's statuses; a user left on it falls back to "no status". */
	boolean deleteState(JSONObject user, int statusId) throws JSONException {
		for (int i = 0; i < statuses.length(); i++) {
			JSONObject status = statuses.getJSONObject(i);
			if (status.getInt("StatusID") == statusId && owns(user, status)) {
				statuses.remove(i);
				for (JSONObject u : users())
					if (u.optInt("StatusID") == statusId)
						u.put("StatusID", NO_STATUS);
				return true;
			}
		}
		return false;
	}

	static List<String> strings(JSONObject user, String key) {
		List<String> list = new ArrayList<String>();
		JSONArray array = user.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.optString(i));
		return list;
	}

	/** The numbers a call of this user may be routed to. */
	static boolean isOwnNumber(JSONObject user, String number) {
		return number.equals(user.optString("ContactNumber")) || strings(user, "FixedNumbers").contains(number)
				|| strings(user, "MobileNumbers").contains(number);
	}

	JSONObject routing(JSONObject user) throws JSONException {
		JSONObject routing = user.optJSONObject("Routing");
		if (routing == null) {
			routing = new JSONObject().put("RoutingProfileID", 200 + user.optInt("UserID")).put("RoutingBusy", "")
					.put("RoutingFail", "").put("RoutingTimeout", "").put("TimeoutMilis", 20000);
			user.put("Routing", routing);
		}
		return routing;
	}

	/** The routing profile's id, or -1 when a target is not one of the user's numbers (or "" for none). */
	int updateRouting(JSONObject user, String busy, String fail, String timeout, int timeoutMilis) throws JSONException {
		for (String target : new String[] { busy, fail, timeout })
			if (target.length() > 0 && !isOwnNumber(user, target))
				return -1;
		if (timeoutMilis < 0)
			return -1;
		JSONObject routing = routing(user);
		routing.put("RoutingBusy", busy).put("RoutingFail", fail).put("RoutingTimeout", timeout).put("TimeoutMilis", timeoutMilis);
		return routing.getInt("RoutingProfileID");
	}

	/** Binds one of the user's fixed numbers (and one of the mobile ones, or none); false when refused. */
	boolean bindPublicNumbers(JSONObject user, String fixed, String mobile) throws JSONException {
		if (!strings(user, "FixedNumbers").contains(fixed) || (mobile.length() > 0 && !strings(user, "MobileNumbers").contains(mobile)))
			return false;
		user.put("FixedNumber", fixed).put("MobileNumber", mobile);
		return true;
	}
}
