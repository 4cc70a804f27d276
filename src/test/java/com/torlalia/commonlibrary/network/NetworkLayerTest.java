/*
 * Checks how the MVVM library's Retrofit client and DefaultTransformer turn server replies into
 * data or into ApiException codes, using a MockWebServer. Each test queues a reply, subscribes
 * through request(), and inspects the first value or error delivered.
 */
package com.torlalia.commonlibrary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.mvvmlibrary.lib_mvvm.net.RetrofitBuilder;
import com.torlalia.mvvmlibrary.lib_mvvm.net.Transformer.DefaultTransformer;
import com.torlalia.mvvmlibrary.lib_mvvm.net.exception.ApiException;
import com.torlalia.mvvmlibrary.lib_mvvm.net.exception.ErrorType;
import com.torlalia.mvvmlibrary.lib_mvvm.net.model.HttpResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private MockWebServer server;

    /**
     * A single GET endpoint whose body is parsed as an HttpResult wrapping a string map.
     */
    interface Api {
        @GET("item")
        Observable<HttpResult<Map<String, String>>> item();
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Collects whatever the subscription emits, data and Throwable alike; it is cleared before
     * each request.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Both onNext and onError add to results, so the first entry is either the unwrapped data or
     * the error; PageHarness.await waits until one of them arrives.
     */
    private Object request() {
        results.clear();
        RetrofitBuilder.getInstance(server.url("/").toString()).build()
                .create(Api.class).item()
                .compose(DefaultTransformer.<Map<String, String>>create())
                .subscribe(results::add, results::add);
        PageHarness.await(() -> !results.isEmpty());
        return results.get(0);
    }

    private ApiException error(MockResponse response) {
        server.enqueue(response);
        Object error = request();
        assertTrue(String.valueOf(error), error instanceof ApiException);
        return (ApiException) error;
    }

    @Test
    public void givesDataOfSuccessfulResult() {
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"msg\":\"ok\",\"data\":{\"name\":\"甲\"}}"));
        assertEquals("甲", ((Map<?, ?>) request()).get("name"));
    }

    @Test
    public void mapsErrorsToApiExceptionCodes() throws Exception {
        ApiException server500 = error(new MockResponse().setBody("{\"code\":500,\"msg\":\"服务繁忙\"}"));
        assertEquals(500, server500.code);
        assertEquals("服务繁忙", server500.message);
        // A code of 200 with no data is not treated as success.
        assertEquals(ErrorType.UNKNOWN, error(new MockResponse().setBody("{\"code\":200,\"msg\":\"ok\"}")).code);
        // Truncated JSON fails to parse.
        assertEquals(ErrorType.PARSE_ERROR, error(new MockResponse().setBody("{\"code\":")).code);
        // A 404 status maps to HTTP_ERROR even though the reply has no body.
        assertEquals(ErrorType.HTTP_ERROR, error(new MockResponse().setResponseCode(404)).code);
        // With the server shut down the connection is refused, and the error maps to
        // NETWORK_ERROR.
        server.shutdown();
        Object refused = request();
        assertEquals(ErrorType.NETWORK_ERROR, ((ApiException) refused).code);
    }
}
