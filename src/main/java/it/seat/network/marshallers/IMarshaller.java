/*
 * Contract for turning a response body stream into a typed value.
 */
package it.seat.network.marshallers;

import java.io.InputStream;

public interface IMarshaller<T> {

	T unmarshal(InputStream inputStream) throws Exception;
}
