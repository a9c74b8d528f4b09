// Stand-in for the ksoap2-android class of this name: one HTTP request header sent with a SOAP call.
package org.ksoap2;

/**
 * A header name and value that HttpTransportSE adds to the HTTP request.
 */
public class HeaderProperty {

	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
