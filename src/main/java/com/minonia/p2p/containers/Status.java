package com.minonia.p2p.containers;

import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A status object.
 * This might contain categories, if THIS status object has PROGRESS status.
 * 
 * 
 */
public class Status implements Serializable {
	final String currentClass;
	final long eta;
	Statuses status;
	ItemCategory[] categories;

	public static final String ERROR = "error";
	public static final String PINGED = "pinged";
	public static final String REQUESTING = "requesting";
	public static final String STARTED = "started";
	public static final String PAUSED = "paused";
	public static final String RESUMED = "resumed";
	public static final String COMPLETE = "complete";
	public static final String PROGRESS = "progress";
	public static final String CANCELLED = "cancelled";
	public static final String NONE = "none";
	public static final String USER_FINISHED = "userFinished";
	public static final String APP_EXIT = "appExit";

	static final String STATUS_KEY = "status";
	static final String PAYLOAD_KEY = "payload";
	static final String ETA = "eta";
	static final String CURRENT_CLASS = "currentclass";

	/**
	 * The possible statuses; a progress status carries categories.
	 */
	public enum Statuses {
		error, pinged, requesting, started, paused, resumed, complete, cancelled, progress, userFinished, none, appExit
	}

	/**
	 * Constructor
	 * 
	 * @param status
	 *            the current status
	 * @param cat
	 *            the progress category
	 * @param currentClass
	 *            the currentclass
	 * @param eta
	 *            the eta
	 * @throws P2PException
	 */
	public Status(String status, ItemCategory[] cat, String currentClass, long eta) throws P2PException {
		this.status = stringToStatus(status);
		categories = cat;
		this.currentClass = currentClass;
		this.eta = eta;
	}

	/**
	 * Constructor
	 * 
	 * @param cat
	 *            the progress category
	 * @throws P2PException
	 */
	public Status(ItemCategory[] cat) throws P2PException {
		this(PROGRESS, cat, "", 0);
	}

	/**
	 * Constructor
	 * 
	 * @param status
	 * @throws P2PException
	 */
	public Status(String status) throws P2PException {
		// Only statuses that need no categories should come through here; a "progress" string
		// yields a progress status whose categories are null.
		this(status, null, "", 0);
	}

	/**
	 * Unlike the string constructors this one cannot throw, and it leaves categories null whatever
	 * the status.
	 */
	public Status(Statuses status) {
		this.status = status;
		this.currentClass = "";
		this.eta = 0;
	}

	/**
	 * Return the eta
	 * 
	 * @return the eta
	 */
	public long getEta() {
		return eta;
	}

	/**
	 * Return an array of objects backup categories
	 * 
	 * @return the array of categories
	 */
	public ItemCategory[] getCategories() {
		return categories;
	}

	/**
	 * Return the current status
	 * 
	 * @return the current status
	 */
	public Statuses getStatus() {
		return status;
	}

	/**
	 * Return the class currently processed
	 * 
	 * @return the class currently processed
	 */
	public String getCurrentClass() {
		return currentClass;
	}

	/**
	 * Convert a string to a status
	 * 
	 * @param status
	 *            the string to convert
	 * @return status
	 * @throws P2PException
	 */
	public static Statuses stringToStatus(String status) throws P2PException {
		Statuses result;

		// The constant is the receiver so a null input reaches compareTo as its argument; matching
		// is exact and case-sensitive, so "Error" is rejected.
		if (ERROR.compareTo(status) == 0) {
			result = Statuses.error;

		} else if (PINGED.compareTo(status) == 0) {
			result = Statuses.pinged;

		} else if (REQUESTING.compareTo(status) == 0) {
			result = Statuses.requesting;

		} else if (STARTED.compareTo(status) == 0) {
			result = Statuses.started;

		} else if (PAUSED.compareTo(status) == 0) {
			result = Statuses.paused;

		} else if (RESUMED.compareTo(status) == 0) {
			result = Statuses.resumed;

		} else if (COMPLETE.compareTo(status) == 0) {
			result = Statuses.complete;

		} else if (PROGRESS.compareTo(status) == 0) {
			result = Statuses.progress;

		} else if (CANCELLED.compareTo(status) == 0) {
			result = Statuses.cancelled;

		} else if (USER_FINISHED.compareTo(status) == 0) {
			result = Statuses.userFinished;

		} else if (NONE.compareTo(status) == 0) {
			result = Statuses.none;

		} else if (APP_EXIT.compareTo(status) == 0) {
			result = Statuses.appExit;

		} else {
			// Any string outside the twelve constants ends up here, so a peer sending an unknown
			// status makes parsing fail rather than fall back to none.
			throw new P2PException("Invalid status");
		}

		return result;
	}

	/**
	 * Return the given status as a string
	 * 
	 * @param status
	 *            the status to convert
	 * @return the status as a string
	 * @throws P2PException
	 */
	public static String statusToString(Statuses status) throws P2PException {
		String result;

		// A new enum value needs a case here and a branch in stringToStatus, or it serializes but
		// cannot be read back.
		switch (status) {
		case error: // NOSONAR
			result = ERROR;
			break;
		case pinged: // NOSONAR
			result = PINGED;
			break;
		case requesting: // NOSONAR
			result = REQUESTING;
			break;
		case started: // NOSONAR
			result = STARTED;
			break;
		case paused: // NOSONAR
			result = PAUSED;
			break;
		case resumed: // NOSONAR
			result = RESUMED;
			break;
		case complete: // NOSONAR
			result = COMPLETE;
			break;
		case progress: // NOSONAR
			result = PROGRESS;
			break;
		case cancelled: // NOSONAR
			result = CANCELLED;
			break;
		case userFinished: // NOSONAR
			result = USER_FINISHED;
			break;
		case appExit: // NOSONAR
			result = APP_EXIT;
			break;
		case none: // NOSONAR
			result = NONE;
			break;
		default:
			throw new P2PException("Invalid status");
		}

		return result;
	}

	/**
	 * Return the status as a json object
	 * 
	 * @return the status as a json object
	 * @throws JSONException
	 * @throws P2PException
	 */
	public JSONObject asJson() throws JSONException, P2PException {
		// The payload is written only for progress, so categories set on any other status never
		// reach the JSON.
		JSONObject json = asJson(getStatus());

		json.put(CURRENT_CLASS, this.getCurrentClass());
		json.put(ETA, this.getEta());

		if (getStatus() == Statuses.progress) {
			final JSONHelper jh = new JSONHelper();
			json.put(PAYLOAD_KEY, jh.categoriesToJson(getCategories()));
		}
		return json;
	}

	/**
	 * Return the status as a string
	 * 
	 * @return the status as a string
	 */
	@Override
	public String toString() {
		String result;
		try {
			result = asJson().toString();
		} catch (Exception e) {
			// Any failure while building the JSON, including an unknown status, falls back to the
			// default identity string instead of throwing.
			result = super.toString();
		}

		return result;
	}

	/* Static methods */
	/**
	 * Return a status to a json object
	 * 
	 * @param status
	 *            the status to convert
	 * @return the json object
	 * @throws JSONException
	 * @throws P2PException
	 */
	public static JSONObject asJson(Statuses status) throws JSONException, P2PException {
		JSONObject json = new JSONObject();
		json.put(STATUS_KEY, statusToString(status));

		return json;
	}

	/**
	 * Return some categories as a json object
	 * 
	 * @param categories
	 *            the categories to convert
	 * @return the json object
	 * @throws JSONException
	 * @throws P2PException
	 */
	public static JSONObject asJson(ItemCategory[] categories) throws JSONException, P2PException {
		// Static form for a bare progress message; it writes no currentclass or eta, which
		// fromJson then reads as "" and 0.
		JSONObject json = asJson(Statuses.progress);
		final JSONHelper jh = new JSONHelper();
		json.put(PAYLOAD_KEY, jh.categoriesToJson(categories));

		return json;
	}

	/**
	 * Return a status object as a json object
	 * 
	 * @param status
	 *            the status to convert
	 * @return the json object
	 * @throws JSONException
	 * @throws P2PException
	 */
	public static JSONObject asJson(Status status) throws JSONException, P2PException {
		// Produces the same keys as the instance asJson; a change to one should be made to the
		// other.
		JSONObject json = asJson(status.getStatus());

		json.put(CURRENT_CLASS, status.getCurrentClass());
		json.put(ETA, status.getEta());

		if (status.getStatus() == Statuses.progress) {
			final JSONHelper jh = new JSONHelper();
			json.put(PAYLOAD_KEY, jh.categoriesToJson(status.getCategories()));
		}

		return json;
	}

	/**
	 * Return a status object from a json object
	 * 
	 * @param status
	 *            the json object to convert
	 * @return the status
	 * @throws JSONException
	 * @throws P2PException
	 */
	public static Status fromJson(JSONObject status) throws JSONException, P2PException {
		String message = status.getString(STATUS_KEY);
		// Parsing the status first makes an unknown value throw before any other field is read.
		Status result = new Status(message);
		String currentClass = "";
		long eta = 0;
		// Both fields are optional on the wire and default to "" and 0 when absent.
		if (status.has(CURRENT_CLASS)) {
			currentClass = status.getString(CURRENT_CLASS);
		}
		if (status.has(ETA)) {
			eta = status.getLong(ETA);
		}

		// For anything but progress the result is the one built from the message alone, so
		// currentclass and eta read above are dropped.
		if (result.getStatus() == Statuses.progress) {
			final JSONHelper jh = new JSONHelper();
			// A progress status must carry a payload array; getJSONArray throws if it is missing.
			ItemCategory[] temp = jh.categoriesFromJson(status.getJSONArray(PAYLOAD_KEY));
			result = new Status(message, temp, currentClass, eta);
		}

		return result;
	}
}
