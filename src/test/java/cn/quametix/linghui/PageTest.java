/*
 * Robolectric tests that drive the activity through the Host stub to check the page shown over the
 * workbench. They cover loading, the navigation menu, back handling, and closing with or without
 * unsaved state. They also check file-chooser and permission results, and opening a tavern from an
 * OPEN_TAVERN intent. Each test starts from the page prepared in start(). Where the activity
 * evaluates a script, the test answers it with host.answer, giving the start of the script text
 * and the value to return. Assertions read the lines Host records and the visibility of views.
 */
package cn.quametix.linghui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.activity.prepareTavern("http://127.0.0.1:8123", "token", "hash", true);
        host.pump();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * Returns the WebView's parent, or null if that parent is not a View; tests read its
     * visibility to tell whether the page covers the workbench.
     */
    private View workbench() {
        return host.activity.getBridge().getWebView().getParent() instanceof View
                ? (View) host.activity.getBridge().getWebView().getParent() : null;
    }

    /**
     * Searches only the last child of the content root, depth-first, and returns the first WebView
     * met; if none is found the test fails with "no page".
     */
    private WebView page() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        List<View> found = new ArrayList<>();
        collect(content.getChildAt(content.getChildCount() - 1), found);
        for (View view : found) if (view instanceof WebView) return (WebView) view;
        throw new AssertionError("no page");
    }

    /**
     * Pre-order walk: each view is added before its children, so page() meets an outer WebView
     * before any nested one.
     */
    private static void collect(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * closeTavern() asks the page whether it has unsaved work, and this helper answers that query.
     * As the tests show, "false" lets the returned future finish true, while "true" makes it
     * finish false and leaves the page shown.
     */
    private CompletableFuture<Boolean> close(String unsaved) throws Exception {
        CompletableFuture<Boolean> closed = host.activity.closeTavern();
        host.answer("Boolean(window.LuociTavern", unsaved);
        return closed;
    }

    @Test
    public void showsThePageWithNavigationBackAndClose() throws Exception {
        assertTrue(Host.printed("load http://127.0.0.1:8123/"));
        assertTrue(page().isShown());
        assertEquals(View.INVISIBLE, workbench().getVisibility());
        host.click("导航");
        // The menu comes back as a string holding JSON, so the object text is quoted once more
        // with JSONObject.quote; the two items give the labels the next click looks for.
        host.answer("JSON.stringify", JSONObject.quote("{\"theme\":\"dark\",\"items\":[{\"label\":\"角色\",\"href\":\"/characters\"},{\"label\":\"任务\",\"href\":\"/tasks\"}]}"));
        host.click("任务");
        assertFalse(page().isShown());
        // Choosing "任务" hides the page and sends a 'luoci-page-navigate' event whose url appears
        // with its slash escaped, as \/tasks.
        assertTrue(Host.lines.stream().anyMatch(line -> line.contains("'luoci-page-navigate'") && line.contains("url:\"\\/tasks\"")));
        // Reusing the page with the same hash shows it again instead of loading anew, so the back
        // checks below run against the page itself.
        assertTrue(host.activity.reuseTavern("hash", "http://127.0.0.1:8123", true));
        shadowOf(page()).setCanGoBack(true);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        assertTrue(page().isShown());
        shadowOf(page()).setCanGoBack(false);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(page().isShown());
        assertEquals(View.VISIBLE, workbench().getVisibility());
        assertTrue(close("false").getNow(false));
        // Once the tavern is closed, the same hash can no longer be reused.
        assertFalse(host.activity.reuseTavern("hash", "http://127.0.0.1:8123", false));
    }

    @Test
    public void keepsUnsavedPagesAndRoutesOnlyItsOwnResults() throws Exception {
        // With unsaved work reported, the close is refused and the page stays on screen.
        assertFalse(close("true").getNow(true));
        assertTrue(page().isShown());
        // The page's file input gets the chooser's result.
        host.choose(new java.io.File("pom.xml").getAbsoluteFile());
        assertTrue(Host.lines.stream().anyMatch(line -> line.startsWith("file input [content://") && line.endsWith("pom.xml]")));
        // Audio capture is asked for, then granted once the permission is.
        host.ask("audio");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.grant(Manifest.permission.RECORD_AUDIO);
        assertTrue(Host.printed("permission granted [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]"));
        // That grant ended the request, so the next one gets its own permission screen.
        String asked = host.send("LuociNotifications", "requestPermissions", new JSONObject());
        // The count of 2 covers the earlier audio request plus this notification one; the wait is
        // bounded at 5 seconds.
        host.await(() -> Host.lines.stream().filter(line -> line.startsWith("activity ") && line.contains("REQUEST_PERMISSIONS")).count() == 2, 5_000);
        host.grant(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(host.awaitReply(asked, 5_000).getJSONObject("data").getBoolean("granted"));
        // Any other resource is denied at once.
        host.ask("video");
        // A video request is denied straight away, with no system permission prompt first.
        assertTrue(Host.printed("permission denied"));
        assertTrue(close("false").getNow(false));
    }

    @Test
    public void opensTheRequestedTavernOnceTheWebAppIsReady() throws Exception {
        // A new OPEN_TAVERN intent reaches the already running activity between pause and resume.
        host.controller().pause().newIntent(new Intent(MainActivity.OPEN_TAVERN)).resume();
        host.pump();
        // Answering "false" reports that the web app is not ready yet; the wait that follows
        // expects the same readiness check to be issued a second time.
        host.answer("Boolean(window.LuociApp", "false");
        host.await(() -> Host.lines.stream().filter(line -> line.equals("js Boolean(window.LuociApp?.openTavern)")).count() == 2, 2_000);
        host.answer("Boolean(window.LuociApp", "true");
        // Once readiness is answered "true", openTavern() is called on the web app.
        assertTrue(Host.printed("js window.LuociApp.openTavern()"));
        host.controller().pause().resume();
        host.pump();
        // A later pause and resume issues no further check, so the count stays at 2 and the intent
        // is handled only once.
        assertEquals(2, Host.lines.stream().filter(line -> line.equals("js Boolean(window.LuociApp?.openTavern)")).count());
    }

    @Test
    public void opensTheTavernItIsLaunchedFor() throws Exception {
        host.close();
        // Launching with the intent has the same effect as delivering it later; after restart()
        // the check has still run only once.
        host = new Host(new Intent(MainActivity.OPEN_TAVERN));
        host.answer("Boolean(window.LuociApp", "true");
        assertTrue(Host.printed("js window.LuociApp.openTavern()"));
        host.restart();
        assertEquals(1, Host.lines.stream().filter(line -> line.equals("js Boolean(window.LuociApp?.openTavern)")).count());
    }
}
