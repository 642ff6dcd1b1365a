/*
 * Checks that game events reach the stats endpoint as request actions and the FacebookStub and
 * AppsFlyerStub log tags. Each test counts the stats requests first and looks only at later ones,
 * because the server's received lists last for the JVM. The static helpers, shared with
 * SettingsTest, run the main looper for up to ten seconds until the expected actions arrive.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsator.sdk.model.SdkConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class TrackingTest extends SdkTestBase {
    /**
     * Path under which the server records stats requests; each request map has an action field.
     */
    static final String STATS = "/sdk/stats.api";

    @Test
    public void serverInfoKeepsTheServerIdReportsPlayAndTellsTheTrackers() throws Exception {
        initSdk();
        int before = stats();
        GBSDK.getInstance().serverInfo(map("serverId", "s7", "roleId", "r9", "roleLevel", "12", "roleName", "Ann"));

        // The server id is kept in SdkConfig for later buys.
        assertEquals("s7", SdkConfig.getInstance().serverId);
        // One play request carries serverId, roleId and roleName; roleLevel goes in a separate
        // gb_Android_level request.
        Map<String, String> play = awaitAction(before, "play");
        assertEquals(Arrays.asList("s7", "r9", "Ann"), Arrays.asList(play.get("serverId"), play.get("roleId"), play.get("roleName")));
        assertEquals("12", awaitAction(before, "gb_Android_level").get("gb_Android_level"));
        // Facebook lines have the form "logEvent name {name=value}".
        assertTrue(logs("FacebookStub").containsAll(Arrays.asList(
                "logEvent gb_Android_server_id {gb_Android_server_id=s7}",
                "logEvent gb_Android_create_role {gb_Android_create_role=r9}")));
        assertTrue(logs("AppsFlyerStub").containsAll(Arrays.asList(
                "trackEvent gb_Android_server_id {gb_Android_server_id=s7}",
                "trackEvent gb_Android_create_role {gb_Android_create_role=r9}")));
    }

    @Test
    public void trackSendsThePrefixedEventToStatsFacebookAndAppsFlyer() throws Exception {
        initSdk();
        int before = stats();
        GBSDK.getInstance().track("tutorial");
        GBSDK.getInstance().track("gold", "100");
        GBSDK.getInstance().track("shop", map("item", "sword"));

        awaitAction(before, "gb_tutorial");
        assertEquals("100", awaitAction(before, "gb_gold").get("gb_gold"));
        assertEquals("sword", awaitAction(before, "gb_shop").get("item"));
        List<String> facebook = logs("FacebookStub");
        // Without a value, the Facebook line has no braces.
        assertTrue(facebook.containsAll(Arrays.asList("logEvent gb_tutorial", "logEvent gb_gold {gb_gold=100}")));
        assertTrue(facebook.stream().anyMatch(l -> l.startsWith("logEvent gb_shop {") && l.contains("item=sword")));
        List<String> appsFlyer = logs("AppsFlyerStub");
        // AppsFlyer lines always carry braces, {} when empty.
        assertTrue(appsFlyer.containsAll(Arrays.asList("trackEvent gb_tutorial {}", "trackEvent gb_gold {gb_gold=100}")));
        assertTrue(appsFlyer.stream().anyMatch(l -> l.startsWith("trackEvent gb_shop {") && l.contains("item=sword")));
    }

    @Test
    public void beforeInitTrackSendsNothing() throws Exception {
        int before = stats();
        GBSDK.getInstance().track("tutorial");
        // Before init, no tracker sees the event.
        assertTrue(logs("FacebookStub").isEmpty());
        assertTrue(logs("AppsFlyerStub").isEmpty());

        initSdk();
        // A later event arriving shows the earlier calls had their chance to be sent.
        GBSDK.getInstance().track("marker");
        awaitAction(before, "gb_marker");
        Set<String> sent = actions(before);
        // gb_tutorial was dropped, not held back until after init.
        assertFalse(sent.toString(), sent.contains("gb_tutorial"));
    }

    @Test
    public void progressLevelSceneAndLifecycleCallsReachTheStatsServer() throws Exception {
        initSdk();
        int before = stats();
        GBSDK g = GBSDK.getInstance();
        g.startLoading();
        g.endLoading();
        g.startGuide();
        g.endGuide();
        g.startUpdate();
        g.endUpdate();
        g.startResDownload();
        g.endResDownload();
        g.level("ten");
        g.scene("castle");
        // Lifecycle hooks map to actions: onStart to gb_Android_start, onResume to ready, then
        // pause, stop and destroy.
        g.onStart(activity);
        g.onResume(activity);
        g.onPause(activity);
        g.onStop(activity);
        g.onDestroy(activity);

        awaitActions(before, "gb_Android_start_loading", "gb_Android_end_loading", "gb_Android_start_guide",
                "gb_Android_end_guide", "gb_Android_start_update", "gb_Android_end_update",
                "gb_Android_start_res_download", "gb_Android_end_res_download", "gb_Android_level",
                "gb_Android_scenes", "gb_Android_start", "ready", "gb_Android_pause", "gb_Android_stop",
                "gb_Android_destroy");
        assertEquals("ten", awaitAction(before, "gb_Android_level").get("gb_Android_level"));
        assertEquals("castle", awaitAction(before, "gb_Android_scenes").get("gb_Android_scenes"));
    }

    @Test
    public void eventNamesGetTheGbPrefixUnlessTheyHaveItOrAreReadyOrRole() throws Exception {
        initSdk();
        int before = stats();
        // Four cases: already prefixed, Ready, role, and a plain name that gets gb_.
        for (String name : new String[]{"gb_custom", "Ready", "role", "level"}) {
            GBSDK.getInstance().track(name);
        }
        Set<String> sent = awaitActions(before, "gb_custom", "Ready", "role", "gb_level");
        // An existing prefix is never doubled, and role stays bare.
        assertFalse(sent.toString(), sent.contains("gb_gb_custom") || sent.contains("gb_role"));
    }

    @Test
    public void serverInfoWithoutServerIdOrRoleIdShowsItsToastAndSendsNothing() throws Exception {
        initSdk();
        int before = stats();
        // Each missing id shows its own toast text.
        GBSDK.getInstance().serverInfo(map("roleId", "r9"));
        assertEquals("服务器id（serverId）不能为空", ShadowToast.getTextOfLatestToast());
        GBSDK.getInstance().serverInfo(map("serverId", "s7"));
        assertEquals("角色id（roleId）不能为空", ShadowToast.getTextOfLatestToast());

        // Neither call stores a server id or tells the trackers.
        assertNull(SdkConfig.getInstance().serverId);
        assertTrue(logs("FacebookStub").stream().noneMatch(l -> l.contains("server_id") || l.contains("create_role")));
        GBSDK.getInstance().track("marker");
        awaitAction(before, "gb_marker");
        assertFalse(actions(before).contains("play"));
    }

    /**
     * Pairs consecutive arguments as key and value; an odd count throws on the last key.
     */
    static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Number of stats requests so far, used as the before mark.
     */
    static int stats() {
        return server.received(STATS).size();
    }

    static Set<String> actions(int before) {
        List<Map<String, String>> all = server.received(STATS);
        // Distinct actions after the mark in a sorted set, so repeats collapse.
        return all.subList(before, all.size()).stream().map(m -> m.get("action")).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Waits (bounded) until the stats requests since {@code before} include every action. */
    static Set<String> awaitActions(int before, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        long end = System.currentTimeMillis() + 10000;
        // Runs the main looper between checks, because worker threads post their results there.
        while (!actions(before).containsAll(want) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        Set<String> sent = actions(before);
        // When time runs out, the failure message lists the actions that were sent.
        assertTrue("stats actions " + sent, sent.containsAll(want));
        return sent;
    }

    static Map<String, String> awaitAction(int before, String action) throws InterruptedException {
        awaitActions(before, action);
        List<Map<String, String>> all = server.received(STATS);
        // First request with that action after the mark; awaitActions has already asserted that
        // one exists.
        return all.subList(before, all.size()).stream().filter(m -> action.equals(m.get("action"))).findFirst().get();
    }

    static List<String> logs(String tag) {
        // Message texts under one tag, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
