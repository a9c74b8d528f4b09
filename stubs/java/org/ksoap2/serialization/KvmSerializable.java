// Stand-in for the ksoap2-android interface of this name: an object sent as a complex SOAP value.
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object whose numbered properties are written one element each; getPropertyInfo names and
 * types property i, getProperty gives its value.
 */
public interface KvmSerializable {

	Object getProperty(int index);

	int getPropertyCount();

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

	void setProperty(int index, Object value);
}
