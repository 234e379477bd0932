package com.dorvavo.magclonerbase.pm.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.pm.ui.fragments.FragmentPmStoreTitleGoogle;
import com.dorvavo.magclonerbase.pm.ui.fragments.PmHomeFragment;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A magreader://magazine/ link that starts the store opens that title's store page over the feed. */
@RunWith(RobolectricTestRunner.class)
public class MagazineDeepLinksTest {

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        StubServer.bindDownloadService();
    }

    /**
     * Aims a VIEW intent carrying the link at ActivityPmHome, answers the account picker, and
     * returns once any fragment exists; callers wait for the fragment they expect.
     */
    static ActivityPmHome open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), ActivityPmHome.class);
        ActivityPmHome home = Robolectric.buildActivity(ActivityPmHome.class, intent).setup().get();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "link" + System.nanoTime() + "@example.com"));
        StubServer.idleUntil(() -> home.getSupportFragmentManager().getFragments().size() > 0);
        return home;
    }

    static Fragment content(ActivityPmHome home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void linkOpensItsTitleAndBrokenLinkLeavesTheFeed() throws Exception {
        // Three slash-separated parts, Base64-encoded into the link's path.
        String payload = "1002/22222222-2222-2222-2222-222222222222/Wilderness Skills";
        ActivityPmHome home = open("magreader://magazine/" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
        StubServer.idleUntil(() -> content(home) instanceof FragmentPmStoreTitleGoogle);
        Fragment store = content(home);
        assertEquals("Wilderness Skills", ((Magazine) ReflectionHelpers.getField(store, "magazine")).getName());
        StubServer.idleUntil(() -> ReflectionHelpers.getField(store, "issues") != null);
        TreeSet<Integer> ids = new TreeSet<>();
        for (Issue i : (List<Issue>) ReflectionHelpers.getField(store, "issues")) ids.add(i.getId());
        assertEquals("[5101, 5102]", ids.toString());
        // Back must reveal the feed, so the link opened the title on top of it.
        home.onBackPressed();
        StubServer.idleUntil(() -> content(home) instanceof PmHomeFragment);

        // A payload holding only the first part opens no store page: the feed shows and no
        // back-stack entry was added.
        ActivityPmHome broken = open("magreader://magazine/" + Base64.getEncoder().encodeToString("1002".getBytes(StandardCharsets.UTF_8)));
        StubServer.idleUntil(() -> content(broken) instanceof PmHomeFragment);
        assertEquals(0, broken.getSupportFragmentManager().getBackStackEntryCount());
        String slashed = "1002/22222222-2222-2222-2222-222222222222/Wilderness/Survival";
        // Everything after the second slash stays in the name, so "Wilderness/Survival" is kept
        // whole.
        assertEquals("Wilderness/Survival", MagazineDeepLinks.decodeMagazine(Base64.getEncoder().encodeToString(slashed.getBytes(StandardCharsets.UTF_8))).getName());
    }

    @Test
    public void linkCutShortLeavesTheFeedWithoutACrash() throws Exception {
        // The store cannot decode this path into a title; the test passes when the feed shows with
        // an empty back stack and no exception.
        ActivityPmHome cut = open("magreader://magazine/MTAwM");
        StubServer.idleUntil(() -> content(cut) instanceof PmHomeFragment);
        assertEquals(0, cut.getSupportFragmentManager().getBackStackEntryCount());
    }
}
