/*
 * Checks issue pricing and its cache against the stub server through ContentRequests.fetchIssues.
 * The tiers helper turns the first fetch result into a map from issue id to pricing tier, with
 * free issues as -1, so each assertion compares tiers per id. One test signs in through
 * LoginManager and expects different tiers for the signed-in account plus one listed subscription.
 * The other test rewrites the cached JSON on disk and cuts the network. It then expects the
 * rewritten values, and the server's values again once connectivity is restored.
 */
package com.dorvavo.magclonerreader.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.login.LoginManager;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The seed reader signs in on his device and gets the title's issues priced for him. */
@RunWith(RobolectricTestRunner.class)
public class ContentRequestsTest {

    /**
     * Robolectric's application context, set again before each test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
    }

    private Map<Integer, Integer> tiers(Magazine magazine) throws Exception {
        // Defaults to a forced refresh, so callers get the server's answer unless the device is
        // offline.
        return tiers(magazine, true);
    }

    private Map<Integer, Integer> tiers(Magazine magazine, boolean forceRefresh) throws Exception {
        List<GetIssues> got = new ArrayList<>();
        // Results arrive asynchronously through the callback, so the helper idles until at least
        // one has been added and then reads only the first.
        ContentRequests.getInstance(app).fetchIssues(app, magazine, got::add, null, forceRefresh);
        StubServer.idleUntil(() -> !got.isEmpty());
        Map<Integer, Integer> tiers = new HashMap<>();
        for (Issue i : got.get(0).getIssuesArray(magazine)) {
            assertEquals("11111111-1111-1111-1111-111111111111", i.getTitleGuid());
            // Every returned issue must belong to the expected title guid; free issues map to -1
            // so they stand apart from real tiers, e.g. free 5001 gives -1 while 5002 at tier 3
            // gives 3.
            tiers.put(i.getId(), i.isFree() ? -1 : i.getPricingTier());
        }
        return tiers;
    }

    @Test
    public void seedReaderSignsInAndGetsIssuesPricedForHim() throws Exception {
        Magazine magazine = AppHelper.createMagazine(app);
        // Before sign-in the tiers are 5001 free, 5002 at 3, 5003 at 4 and 5004 at 2.
        assertEquals(Map.of(5001, -1, 5002, 3, 5003, 4, 5004, 2), tiers(magazine));

        List<Object> login = new ArrayList<>();
        // Each callback appends its own kind of marker, so a list equal to [true] proves that only
        // a successful login result arrived.
        LoginManager manager = new LoginManager(new LoginManager.LoginCallback() {
            public void onLoginResult(boolean ok) { login.add(ok); }
            public void onLoginError(LoginManager.LoginError e) { login.add(e); }
            public void onLinkResult(boolean ok) { login.add("link"); }
            public void onAccountMissing() { login.add("missing"); }
        });
        manager.setGoogleAccount("reader@example.com");
        manager.signIn(app, true);
        StubServer.idleUntil(() -> !login.isEmpty());
        assertEquals(List.of(true), login);
        assertEquals("5eed0000-0000-0000-0000-000000000001", AccountManager2.getAccountDetails(app).getUserId());

        Map<Integer, Integer> mine = tiers(magazine);
        // After sign-in the same fetch gives tier 0 for 5003, while 5001 stays free.
        assertEquals(Integer.valueOf(0), mine.get(5003));
        assertEquals(Integer.valueOf(-1), mine.get(5001));

        List<GetSubscriptions> subs = new ArrayList<>();
        MagazineStoreApi.getInstance(app).fetchSubscriptions(app, magazine, subs::add, null, true);
        StubServer.idleUntil(() -> !subs.isEmpty());
        // Subscriptions are fetched with a forced refresh, and the first entry's subscription id
        // must be 1.
        assertEquals(1, subs.get(0).value.getListSubsInfoAppData().get(0).getSubscriptionId());
    }

    @Test
    public void offlineTheLastGoodAnswerComesFromTheCache() throws Exception {
        Magazine magazine = AppHelper.createMagazine(app);
        assertEquals(Integer.valueOf(3), tiers(magazine).get(5002));
        // Rewrites every cached file that holds issue data, turning tier 3 into 7, so a later
        // answer of 7 can only come from the cache; directories read as an empty string and are
        // left alone.
        for (File f : app.getFilesDir().listFiles()) {
            String json = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
            if (json.contains("ListIssueAppData")) Files.write(f.toPath(), json.replace("\"PricingTier\":3", "\"PricingTier\":7").getBytes(StandardCharsets.UTF_8));
        }
        // The permission lets the network check read connectivity, and the current network info is
        // saved so it can be put back later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DeviceUtils.isNetworkAvailable(app));
        // Offline, both the forced and the unforced fetch give 7, so the cached copy is used
        // whatever forceRefresh says.
        assertEquals(Integer.valueOf(7), tiers(magazine).get(5002));
        assertEquals(Integer.valueOf(7), tiers(magazine, false).get(5002));

        // Back online, the first unforced call within the day goes to the server.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Getting 3 rather than the edited 7 shows that this answer came from the stub and not
        // from the rewritten file.
        assertEquals(Integer.valueOf(3), tiers(magazine, false).get(5002));
    }
}
