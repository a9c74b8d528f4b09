// Stand-in for the ksoap2-android class of this name: a complex SOAP value (request body or reply).
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A named element with ordered, named properties. A property is a SoapObject, a SoapPrimitive,
 * or (in a request) any value written by its text or as a KvmSerializable.
 */
public class SoapObject {

	private final String namespace;
	private final String name;
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public SoapObject addProperty(PropertyInfo info) {
		return addProperty(info.name, info.value);
	}

	public String getName() {
		return name;
	}

	String getNamespace() {
		return namespace;
	}

	String getPropertyName(int index) {
		return names.get(index);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public String getPropertyAsString(int index) {
		return String.valueOf(values.get(index));
	}

	/** The first property of that name, or "" when there is none. */
	public Object getPropertySafely(String name) {
		int i = names.indexOf(name);
		// An absent name gives "" here, where ksoap2 gives a NullSoapObject.
		return i == -1 ? "" : values.get(i);
	}

	/** The first property of that name if it is simple, else "". */
	public Object getPrimitivePropertySafely(String name) {
		Object value = getPropertySafely(name);
		return value == null || value instanceof SoapObject ? "" : value;
	}

	public String getPrimitivePropertySafelyAsString(String name) {
		return getPrimitivePropertySafely(name).toString();
	}

	/** Name{Key=value; Key=value; }, nested objects written the same way. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++)
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
