// Stand-in for the ksoap2-android class of this name: name, type and value of one SOAP property.
package org.ksoap2.serialization;

/**
 * Describes one property: a KvmSerializable fills name and type, a request fills all three.
 */
public class PropertyInfo {

	public static final Class<?> INTEGER_CLASS = Integer.class;
	public static final Class<?> STRING_CLASS = String.class;
	public static final Class<?> BOOLEAN_CLASS = Boolean.class;

	public String name;
	public Object type;
	Object value;

	public PropertyInfo() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
