// Stand-in for the ksoap2-android class of this name: writes the request object as a SOAP 1.1 body
// and reads the reply body into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Envelope of SoapObject bodies. With dotNet the request element declares its namespace as the
 * default one, so its children are qualified too (the form .NET services read); otherwise the
 * children are unqualified. The reply's first body element (XResponse) is kept; getResponse gives
 * its first child (XResult).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	private Object bodyOut;
	private SoapObject bodyIn;
	private final HashMap<Class<?>, String[]> mappings = new HashMap<Class<?>, String[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The reply's result: a SoapObject when it has child elements or a complex type, else a SoapPrimitive. */
	public Object getResponse() throws IOException {
		// With no answer read, this throws, where ksoap2 returns null.
		if (bodyIn == null)
			throw new IOException("No response body read");
		// Only the first result is returned. ksoap2 returns a Vector when the answer holds
		// several.
		return bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
	}

	/** Values of that class are written with the type namespace:name. */
	public void addMapping(String namespace, String name, Class<?> clazz) {
		// Mappings are used only when writing a request. ksoap2 also uses them to build instances
		// of the mapped class when reading an answer.
		mappings.put(clazz, new String[] { namespace, name });
	}

	@Override
	public byte[] requestDocument() throws IOException {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		if (dotNet) {
			sb.append('<').append(body.getName()).append(" xmlns=\"").append(escape(body.getNamespace())).append("\">");
			writeProperties(sb, body);
			sb.append("</").append(body.getName()).append('>');
		} else {
			sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace())).append("\">");
			writeProperties(sb, body);
			sb.append("</n0:").append(body.getName()).append('>');
		}
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	private void writeProperties(StringBuilder sb, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++)
			writeElement(sb, object.getPropertyName(i), object.getProperty(i));
	}

	private void writeElement(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name);
		if (value == null) {
			sb.append(" xsi:nil=\"true\" />");
			return;
		}
		String[] type = mappings.get(value.getClass());
		if (type != null)
			sb.append(" xmlns:t=\"").append(escape(type[0])).append("\" xsi:type=\"t:").append(type[1]).append('"');
		sb.append('>');
		if (value instanceof SoapObject) {
			writeProperties(sb, (SoapObject) value);
		} else if (value instanceof KvmSerializable) {
			KvmSerializable kvm = (KvmSerializable) value;
			for (int i = 0; i < kvm.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				kvm.getPropertyInfo(i, new Hashtable<Object, Object>(), info);
				writeElement(sb, info.name, kvm.getProperty(i));
			}
		} else {
			sb.append(escape(value.toString()));
		}
		sb.append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void readResponse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException("Unreadable SOAP answer: " + e.getMessage());
		}
		Element body = firstChild(doc.getDocumentElement(), "Body");
		Element content = body == null ? null : firstChild(body, null);
		if (content == null)
			throw new IOException("SOAP answer without a body");
		if ("Fault".equals(content.getLocalName())) {
			Element reason = firstChild(content, "faultstring");
			// A Fault is thrown here as a plain IOException. ksoap2 uses its SoapFault class, a
			// subclass of IOException.
			throw new IOException("SOAP Fault: " + (reason == null ? "" : reason.getTextContent()));
		}
		bodyIn = (SoapObject) read(content, true);
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static Object read(Element element, boolean complex) {
		Element child = firstChild(element, null);
		if (child == null && !complex && !complexType(element))
			return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = child; n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				object.addProperty(n.getLocalName(), read((Element) n, false));
		return object;
	}

	/** An empty element is complex when its xsi:type is not an XML Schema simple type. */
	private static boolean complexType(Element element) {
		String type = element.getAttributeNS(XSI, "type");
		if (type.length() == 0)
			return false;
		int colon = type.indexOf(':');
		return colon == -1 || !XSD.equals(element.lookupNamespaceURI(type.substring(0, colon)));
	}
}
