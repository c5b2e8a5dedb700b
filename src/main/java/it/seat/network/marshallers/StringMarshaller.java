/*
 * Returns the whole response body as a String, delegating the reading to Strings.toString.
 */
package it.seat.network.marshallers;

import it.seat.utils.Strings;

import java.io.InputStream;

public class StringMarshaller implements IMarshaller<String> {


	@Override
	public String unmarshal(InputStream inputStream) throws Exception {
		return Strings.toString(inputStream);
	}

	
}
