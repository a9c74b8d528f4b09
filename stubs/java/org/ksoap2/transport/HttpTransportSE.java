// Stand-in for the ksoap2-android class of this name: posts a SOAP 1.1 envelope over HTTP.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

/**
 * One POST per call. Network failures come out as the java.net exception itself; an HTTP error
 * answer (401, 500 with or without a SOAP Fault) comes out as an IOException.
 */
public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Returns nothing in this stub and declares only IOException, unlike ksoap2-android, whose
	 * call with a header list returns the response headers as a List and may also throw
	 * XmlPullParserException.
	 */
	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
		byte[] request = envelope.requestDocument();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null)
				for (HeaderProperty header : headers)
					connection.setRequestProperty(header.getKey(), header.getValue());
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				InputStream error = connection.getErrorStream();
				if (error != null) {
					try {
						// A SOAP Fault is thrown with its faultstring.
						if (code == HttpURLConnection.HTTP_INTERNAL_ERROR)
							envelope.readResponse(error);
					} finally {
						error.close();
					}
				}
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			try {
				envelope.readResponse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
