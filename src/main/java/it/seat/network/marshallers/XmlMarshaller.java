/*
 * Reads an XML body into an instance of one configured class using a Simple XML Persister created
 * per marshaller; unmarshal is synchronized per instance.
 */
package it.seat.network.marshallers;

import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlMarshaller<T> implements IMarshaller<T> {

	private final Class<? extends T> mParsedClass;

	private Serializer mSerializer;

	public XmlMarshaller(Class<? extends T> parsedclass) {
		mParsedClass = parsedclass;
		mSerializer = new Persister();
	}

	@Override
	public synchronized T unmarshal(InputStream inputStream) throws Exception {
		// The false flag selects non-strict reading, so XML elements and attributes the class does
		// not map are ignored instead of failing.
		return mSerializer.read(mParsedClass, inputStream, false);
	}

}
