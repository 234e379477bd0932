/*
 * Checks how ContentRequest parses a response, what it caches, and how failures reach its
 * listeners, all under Robolectric. The parse helper feeds a canned 200 JSON response straight
 * into parseNetworkResponse on a request with no listeners, so no network or queue is used. The
 * first two tests inspect the returned Response and then read the IssueStore cache through the
 * same application context. The last test sends a real request through a Volley queue to the stub
 * server and collects whatever a listener delivers.
 */
package com.dorvavo.magclonerreader.loaders.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parsing and caching rules of the app's JSON request, and how failures reach its listeners. */
@RunWith(RobolectricTestRunner.class)
public class ContentRequestTest {

    /**
     * One Robolectric application context is used both to build requests and to read IssueStore,
     * so a body cached during parsing can be read back here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private <T> Response<T> parse(String url, Class<T> type, String body) {
        // The listeners are null because parseNetworkResponse is called directly and nothing is
        // ever delivered. The body is encoded as UTF-8 and labelled charset utf-8, so the pound
        // sign in humanPrice decodes intact.
        return new ContentRequest<>(url, type, null, null, null, app, false)
                .parseNetworkResponse(new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8),
                        Map.of("Content-Type", "application/json; charset=utf-8"), false));
    }

    @Test
    public void issueListJsonBecomesTheValuesTheStoreShows() {
        // The first issue has a name with padding, a mixed-case URL and preview pages; the second
        // leaves out most fields and is marked Free.
        String json = "{\"success\":true,\"value\":{\"TitleName\":\"Disaster Survival\",\"TitleAllowSearch\":true,"
                + "\"IsAppleAppPaid\":false,\"ListIssueAppData\":["
                + "{\"Id\":5002,\"Guid\":\"g2\",\"Name\":\" Issue 2: Shelter \",\"Url\":\"http://Host/Content/T/5002/\","
                + "\"NumberOfPages\":4,\"PricingTier\":3,\"Free\":false,\"PreviewPages\":[0,1,3],\"IsArabic\":true,"
                + "\"humanPrice\":\"£2.99\",\"HasEPub\":true,\"CountryCode\":\"GB\"},"
                + "{\"Id\":5001,\"Name\":\"Issue 1\",\"Url\":\"http://host/content/t/5001/\",\"PricingTier\":-1,\"Free\":true}]}}";
        Response<GetIssues> r = parse("http://host/getissues", GetIssues.class, json);
        assertTrue(r.isSuccess() && r.result.success && r.result.value.TitleAllowSearch);
        // getIssuesArray takes a Magazine, and the expected title GUID comes from that Magazine
        // rather than from the JSON.
        List<Issue> issues = r.result.getIssuesArray(new Magazine(1001, "t-guid", "Disaster Survival"));
        Issue paid = issues.get(0);
        assertEquals("Issue 2: Shelter", paid.getName());
        assertEquals("http://host/content/t/5002/", paid.getUrl());
        // Preview index 2 selects the third PreviewPages entry, 3. The expected URL pads it to
        // 0003.bin under the lower-cased issue URL's mid folder.
        assertEquals("http://host/content/t/5002/mid/0003.bin", paid.getPreviewPageUrl(2, false));
        assertEquals(List.of(0, 1, 3), paid.getPreviewPages());
        assertEquals(3, paid.getPageNumber(0));
        assertEquals("£2.99", paid.getHumanPrice());
        assertTrue(paid.getHasEPub() && !paid.isOwned() && !paid.isFree());
        assertEquals("t-guid", paid.getTitleGuid());
        assertTrue(issues.get(1).isFree());
        // A successful body is expected in the cache verbatim, keyed by the request URL.
        assertEquals(json, IssueStore.getCachedJson(app, "http://host/getissues"));
    }

    @Test
    public void failedBodiesAreDeliveredButNotCachedAndBadJsonIsAParseError() {
        // A body with success false still parses as a Volley success, so it reaches the normal
        // listener.
        Response<GetLogin> failed = parse("http://host/signin", GetLogin.class, "{\"success\":false}");
        assertTrue(failed.isSuccess());
        assertFalse(failed.result.success);
        // The cache entry for a failed body must already have expired, and IssueStore must hold
        // nothing for that URL.
        assertTrue(failed.cacheEntry.ttl <= System.currentTimeMillis());
        assertNull(IssueStore.getCachedJson(app, "http://host/signin"));

        // A body that is not JSON must come back as a ParseError rather than as a result.
        Response<GetLogin> bad = parse("http://host/bad", GetLogin.class, "<html>Server Error</html>");
        assertFalse(bad.isSuccess());
        assertTrue(bad.error instanceof ParseError);
    }

    @Test
    public void httpErrorFromTheServerReachesTheErrorListener() throws Exception {
        // The app must point at the stub server before the request URL is built from
        // StubServer.url().
        StubServer.pointAppAtIt();
        List<Object> got = new ArrayList<>();
        // Both listeners append to one list, so the cast on its first element only passes if the
        // error listener fired.
        Volley.newRequestQueue(app).add(new ContentRequest<>(StubServer.url() + "/NoSuch/Endpoint", GetLogin.class, null,
                got::add, got::add, app, true));
        StubServer.idleUntil(() -> !got.isEmpty());
        // An unknown path on the stub server is expected to answer 404, and that status is kept on
        // the VolleyError.
        assertEquals(404, ((VolleyError) got.get(0)).networkResponse.statusCode);
    }
}
