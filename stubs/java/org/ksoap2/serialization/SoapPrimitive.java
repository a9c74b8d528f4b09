// Stand-in for the ksoap2-android class of this name: a simple (text) SOAP value.
package org.ksoap2.serialization;

/**
 * A named text value; toString gives the text.
 */
public class SoapPrimitive {

	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		// null becomes "" here. ksoap2 keeps null.
		this.value = value == null ? "" : value;
	}

	public String getName() {
		return name;
	}

	String getNamespace() {
		return namespace;
	}

	@Override
	public String toString() {
		return value;
	}
}
