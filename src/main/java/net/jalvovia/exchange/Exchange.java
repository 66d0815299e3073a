package net.jalvovia.exchange;

import net.core.ApkIndex;
import net.core.Response;
import net.core.ResponseBuilder;

import net.jalvovia.Connection;

import stream.Sink;
import stream.Source;

/**
 * cancel may be called from a thread other than the one doing I/O, as ConnectionCanceler does when
 * a timeout fires.
 */
public interface Exchange {
    void cancel();

    Connection connection();

    Sink createRequestBody(ApkIndex request, long offset);

    void finishRequest();

    void flushRequest();

    Source openResponseBody(Response response);

    void writeRequestHeaders(ApkIndex request);

    long contentLength(Response response);

    ResponseBuilder readResponseHeaders(boolean flag);
}
