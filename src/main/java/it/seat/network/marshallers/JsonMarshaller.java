/*
 * Reads a JSON body from a stream into an instance of one configured class, through a Gson built
 * once per marshaller with HTML escaping off, a fixed date pattern and one extra type adapter
 * factory; unmarshal is synchronized, so calls on one instance run one at a time.
 */
package it.seat.network.marshallers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;

import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonMarshaller<T> implements IMarshaller<T> {

	private final Class<? extends T> mParsedClass;

	private Gson mSerializer;

	public JsonMarshaller(Class<? extends T> parsedclass, String dateFormat, TypeAdapterFactory typeAdapterFactory) {
		mParsedClass = parsedclass;
		mSerializer = new GsonBuilder().disableHtmlEscaping()
				.setDateFormat(dateFormat)
				.registerTypeAdapterFactory(typeAdapterFactory)
				.create();
	}

	@Override
	public synchronized T unmarshal(InputStream inputStream) throws Exception {
		return mSerializer.fromJson(new InputStreamReader(inputStream), mParsedClass);
	}
}
