package testsupport;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;

import server.ApiServer;

/** What reached the stand-in API server. */
public final class Calls {
    private Calls() {
    }

    /** The data of the latest call to that API (the test fails when there was none). */
    public static JSONObject last(ApiServer server, String api) {
        List<JSONObject> calls = server.requests(api);
        assertTrue(api + " was not called", calls.size() > 0);
        return calls.get(calls.size() - 1);
    }
}
