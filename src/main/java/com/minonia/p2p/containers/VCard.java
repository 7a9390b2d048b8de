package com.minonia.p2p.containers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vCard object
 * 
 *
 */
public class VCard implements Serializable {
	static final String NAME = "VCard";
	private final String card; // The vCard representation of the contact

	/**
	 * Constructor
	 * 
	 * @param value
	 *            the vCard
	 */
	public VCard(final String value) {
		card = value;
	}

	/**
	 * Return the vCard
	 * 
	 * @return the vCard
	 */
	public String getVCard() {
		return card;
	}

	/**
	 * Constructor
	 * 
	 * @param json
	 *            a json version
	 * @throws JSONException
	 */
	public VCard(JSONObject json) throws JSONException {
		// The card text is read from the key "VCard", the same key asJson writes, so the two
		// round-trip.
		card = json.getString(NAME);
	}

	/**
	 * Return as JSON
	 * 
	 * @return JSONObject
	 * @throws JSONException
	 */
	public JSONObject asJson() throws JSONException {

		JSONObject jo = new JSONObject();
		jo.put(NAME, card);

		return jo;
	}

	@Override
	@SuppressWarnings("squid:S1166")
	public String toString() {
		String result;
		try {
			result = asJson().toString();
		} catch (JSONException e) {
			result = super.toString();
		}
		return result;
	}

	/**
	 * Convenience method to convert an array of VCard to JSON
	 * 
	 * @param vCards
	 * @return a JSON array version
	 * @throws JSONException
	 */
	public static JSONArray toJSON(final VCard[] vCards) throws JSONException {
		final JSONArray jsonArray = new JSONArray();

		// A null element in the array throws NullPointerException; a null array does too.
		for (final VCard contact : vCards) {
			jsonArray.put(contact.asJson());
		}

		return jsonArray;
	}

	/**
	 * Convert an input stream to an array of contacts
	 * 
	 * @param is
	 *            the input stream
	 * @return the array of contacts
	 * @throws JSONException
	 * @throws IOException
	 */
	public static VCard[] fromInputStream(final InputStream is) throws JSONException, IOException {
		// Convert an input stream to a string
		final StringBuilder sb = new StringBuilder();
		// The reader uses the platform default charset, so non-ASCII card text depends on the
		// device encoding.
		final BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;

		while ((line = br.readLine()) != null) {
			// readLine strips line terminators, so lines are joined with nothing between them;
			// this only works because the whole stream is one JSON array.
			sb.append(line);
		}

		// Not reached if reading throws, leaving the reader and the caller's stream open; on
		// success it closes the caller's stream too.
		br.close();
		final String jString = sb.toString();

		return VCard.fromJson(new JSONArray(jString));
	}

	/**
	 * Convert a JSON array to an array of VCard objects
	 * 
	 * @param jArray
	 *            the JSON array to convert
	 * @return the array of VCard objects
	 * @throws JSONException
	 */
	public static VCard[] fromJson(final JSONArray jArray) throws JSONException {
		// An empty JSON array gives an empty VCard array, not null.
		final VCard[] array = new VCard[jArray.length()];

		for (int i = 0; i < jArray.length(); i++) {
			array[i] = new VCard(jArray.getJSONObject(i));
		}

		return array;
	}
}
