/*
 * Checks device sign-in as LoginManager drives MagazineStoreApi against the stub store, and the
 * store's known-user check. Outcome records LoginCallback calls in order as typed values, and
 * signIn waits for the first one and returns it, so each test compares against true or a
 * LoginError.
 */
package com.dorvavo.magclonerbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.login.LoginManager;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.account.AccountManager2.AccountDetails;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device sign-in as LoginManager drives MagazineStoreApi against the stub store. */
@RunWith(RobolectricTestRunner.class)
public class MagazineStoreApiTest {

    private Context app;

    /**
     * Events keep their type: Boolean for a login result, LoginError for an error, "link <ok>" for
     * a link result and "missing" for a missing account.
     */
    static class Outcome implements LoginManager.LoginCallback {
        final List<Object> events = new ArrayList<>();
        public void onLoginResult(boolean ok) { events.add(ok); }
        public void onLoginError(LoginManager.LoginError e) { events.add(e); }
        public void onLinkResult(boolean ok) { events.add("link " + ok); }
        public void onAccountMissing() { events.add("missing"); }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
    }

    private Object signIn(String googleAccount, boolean tryLink) throws Exception {
        Outcome out = new Outcome();
        LoginManager login = new LoginManager(out);
        login.setGoogleAccount(googleAccount);
        login.signIn(app, tryLink);
        // Returns only the first callback; any later ones are ignored.
        StubServer.idleUntil(() -> !out.events.isEmpty());
        return out.events.get(0);
    }

    @Test
    public void freshDeviceRegistersAnonymouslyAndIsKnownOnNextSignIn() throws Exception {
        // The device id is the Google account plus "_temp", unique per run so the store has never
        // seen it.
        String device = "fresh" + System.nanoTime() + "@example.com_temp";
        // The first sign-in registers anonymously: the stored id and username both equal the
        // device id, and the registration record names the device and the new user id.
        assertEquals(true, signIn(device.replace("_temp", ""), true));
        AccountDetails first = AccountManager2.getAccountDetails(app);
        assertEquals(device, first.getAndroidId());
        assertEquals(device, first.getUsername());
        assertFalse(first.getUserId().isEmpty());
        assertTrue(AccountManager2.hasStoredAccount(app));
        String records = StubServer.get("/stub/records?type=anon-registration");
        assertTrue(records.contains(device) && records.contains(first.getUserId()));

        // A sign-in with no account reuses the stored device. It must keep the same user id and
        // leave the registration records untouched, so no second registration happens.
        assertEquals(true, signIn(null, false));
        assertEquals(first.getUserId(), AccountManager2.getAccountDetails(app).getUserId());
        assertEquals(records, StubServer.get("/stub/records?type=anon-registration"));
    }

    @Test
    public void unknownDeviceIsServerErrorAndOnlyRegisteredEmailsAreUsers() throws Exception {
        // A device id the store does not know, with no Google account, ends in SERVER_ERROR and
        // leaves no user guid stored.
        AccountManager2.saveAndroidId(app, "nobody" + System.nanoTime() + "@example.com_temp");
        assertEquals(LoginManager.LoginError.SERVER_ERROR, signIn(null, false));
        assertFalse(AccountManager2.getAccountDetails(app).hasUserGuid());

        List<Boolean> known = new ArrayList<>();
        MagazineStoreApi api = MagazineStoreApi.getInstance(app);
        for (String email : new String[]{"reader@example.com", "nobody@example.com"}) {
            // Each check finishes before the next starts, so known keeps email order. An error
            // callback adds null, which would fail the final comparison.
            api.checkIsUser(app, email, (BaseJsonResponse r) -> known.add(r.success), e -> known.add(null));
            StubServer.idleUntil(() -> known.size() == (email.startsWith("r") ? 1 : 2));
        }
        assertEquals(List.of(true, false), known);
    }
}
