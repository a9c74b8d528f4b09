// Stand-in for the ksoap2-android class of this name: the SOAP envelope a transport sends and fills.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SOAP envelope: the transport asks it for the request document and hands it the answer.
 * Only SOAP 1.1 is spoken.
 */
public abstract class SoapEnvelope {

	/** SOAP 1.1. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	protected final int version;

	/**
	 * Any version number is kept. ksoap2 also defines VER10 and VER12.
	 */
	protected SoapEnvelope(int version) {
		this.version = version;
	}

	/** The whole request document, UTF-8 encoded. */
	public abstract byte[] requestDocument() throws IOException;

	/** Reads the answer document; a SOAP Fault in it is thrown as an IOException. */
	public abstract void readResponse(InputStream in) throws IOException;
}
