/*
 * Calls Event from both the Unity side and the app side, then checks two things: the ids Event
 * puts on the bus, and the calls that reach each GameObject. Most tests send setup events through
 * AppServices, call Event, and poll with waitFor until the expected Unity calls or bus ids show up
 * before asserting. Nothing here resets Event's static state between tests, and start only clears
 * the recorded messages. Tests that change shared settings therefore undo them, such as
 * re-enabling ads and removing a listener, and most tests use their own GameObject names.
 */
package com.mirorix.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import host.AppServices;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Event as the app and Unity join it: the shared bus handed to init once, the services stand-in
 * answering on it, and the UnityPlayer stand-in reading what reached each GameObject.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * Static, so the bus, AppServices and Event.init are made once and reused by every test;
     * start's null check depends on this.
     */
    private static SerializedSubject<Map<String, Object>, Map<String, Object>> bus;
    private static AppServices services;
    /**
     * Every map put on the bus, in order, both Event's commands and AppServices' replies; it is a
     * synchronized list because onNext runs on whichever thread publishes.
     */
    private static final List<Map<String, Object>> published = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        // Only the first test builds the bus. AppServices and the published recorder subscribe
        // before Event.init, so they see everything published from then on.
        if (bus == null) {
            bus = new SerializedSubject<>(PublishSubject.create());
            services = new AppServices(bus);
            bus.subscribe(published::add);
            Event.init(bus);
        }
        // Lets answers still in flight from the previous test land, about 200 ms, before clearing,
        // so they are not counted as this test's messages.
        waitFor(() -> false, 20);
        UnityPlayer.messages.clear();
        published.clear();
    }

    @Test
    public void eventReachesEachRegisteredGameObjectUntilRemoved() throws Exception {
        // B stays registered after A is removed, so only B should get the imp that banner_shown
        // turns into.
        assertTrue(Event.addAdListener("A", "banner"));
        assertTrue(Event.addAdListener("B", "banner"));
        assertTrue(Event.removeAdListener("A", "banner"));
        services.send("banner_shown", null);
        waitFor(() -> has("B.onAdEvent({\"bannerType\":\"banner\",\"event\":\"imp\"})"));

        assertTrue(has("B.onAdEvent({\"bannerType\":\"banner\",\"event\":\"imp\"})"));
        assertFalse(has("A.onAdEvent({\"bannerType\":\"banner\",\"event\":\"imp\"})"));
    }

    @Test
    public void interstitial() throws Exception {
        Event.addAdListener("I", "interstitial");
        services.send("interstitial_ready", true);
        services.send("commercial_interstitial_ready", true);
        services.send("interstitial_after_time", 42L);
        Event.showInterstitial();
        services.send("promo_interstitial_shown", null);
        // The wait stops at five messages: ready, commercialReady, closed and two imp, one from
        // AppServices' interstitial_shown and one from promo_interstitial_shown.
        waitFor(() -> UnityPlayer.messages.size() == 5);

        assertTrue(Event.isInterstitialReady());
        assertTrue(Event.isInterstitialLoaded());
        assertTrue(Event.isCommercialInterstitialReady());
        assertEquals(42, Event.timeAfterInterstitial());
        assertEquals(2, count("I.onAdEvent({\"bannerType\":\"interstitial\",\"event\":\"imp\"})"));
        assertTrue(has("I.onAdEvent({\"bannerType\":\"interstitial\",\"event\":\"ready\"})"));
        assertTrue(has("I.onAdEvent({\"bannerType\":\"interstitial\",\"event\":\"commercialReady\"})"));
        assertTrue(has("I.onAdEvent({\"bannerType\":\"interstitial\",\"event\":\"closed\"})"));
    }

    @Test
    public void rewardedVideoSendsTheRewardAsAString() throws Exception {
        Event.addAdListener("R", "rewardedVideo");
        // Sets what AppServices puts in rewarded_rewarded; Unity is expected to get it as the
        // string "5" under data.reward, not as a number.
        services.setReward(5);
        services.send("rewarded_ready", true);
        Event.showRewardedVideo();
        // Exactly four messages in this order, which assertEquals on the whole list enforces:
        // ready from rewarded_ready, then imp, success and closed from the three replies to
        // show_rewarded.
        waitFor(() -> UnityPlayer.messages.size() == 4);

        assertTrue(Event.isRewardedVideoReady());
        assertEquals(Arrays.asList(
                "R.onAdEvent({\"bannerType\":\"rewardedVideo\",\"event\":\"ready\"})",
                "R.onAdEvent({\"bannerType\":\"rewardedVideo\",\"event\":\"imp\"})",
                "R.onAdEvent({\"bannerType\":\"rewardedVideo\",\"event\":\"success\",\"data\":{\"reward\":\"5\"}})",
                "R.onAdEvent({\"bannerType\":\"rewardedVideo\",\"event\":\"closed\"})"), UnityPlayer.messages);
    }

    @Test
    public void banner() throws Exception {
        Event.addAdListener("Ban", "banner");
        services.send("banner_width", 320);
        services.send("banner_height", 50);
        // AppServices answers banner_visible true with banner_shown for the first imp;
        // promo_banner_loaded is expected to give the second.
        Event.setBannerVisible(true);
        services.send("promo_banner_loaded", null);
        services.send("banner_clicked", null);
        waitFor(() -> count("Ban.onAdEvent({\"bannerType\":\"banner\",\"event\":\"imp\"})") == 2
                && has("Ban.onAdEvent({\"bannerType\":\"banner\",\"event\":\"click\"})"));

        assertEquals(320, Event.getBannerWidth());
        assertEquals(50, Event.getBannerHeight());
        assertEquals(2, count("Ban.onAdEvent({\"bannerType\":\"banner\",\"event\":\"imp\"})"));
        assertTrue(has("Ban.onAdEvent({\"bannerType\":\"banner\",\"event\":\"click\"})"));
    }

    @Test
    public void flex() throws Exception {
        Event.addAdListener("F", "flex");
        services.send("flex_ready", true);
        services.send("flex_width", 300);
        services.send("flex_height", 250);
        Event.showFlex();
        Event.closeFlex();
        // Only three messages: the flex_width and flex_height sends set sizes without messaging
        // Unity, while showFlex and closeFlex come back as flex_shown and flex_closed.
        waitFor(() -> UnityPlayer.messages.size() == 3);

        assertTrue(Event.isFlexReady());
        assertEquals(300, Event.getFlexWidth());
        assertEquals(250, Event.getFlexHeight());
        assertEquals(Arrays.asList(
                "F.onAdEvent({\"bannerType\":\"flex\",\"event\":\"ready\"})",
                "F.onAdEvent({\"bannerType\":\"flex\",\"event\":\"imp\"})",
                "F.onAdEvent({\"bannerType\":\"flex\",\"event\":\"closed\"})"), UnityPlayer.messages);
    }

    @Test
    public void adsOffAndOn() throws Exception {
        // The listener callbacks write this list and waitFor's condition reads it, so it is
        // synchronized.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        Event.setDisabledAdListener(disableRecorder(calls));
        // Expected to report to Unity as U.onDisable(success) and also to the listener set above,
        // once AppServices answers disable_ad with ad_disabled.
        Event.disableAd("U", "onDisable");
        waitFor(() -> has("U.onDisable(success)") && calls.contains("disabled"));
        assertTrue(Event.isAdDisabled());

        // A listener passed to enableAd gets the result; calls must end as exactly disabled then
        // enabled, with no error text.
        Event.enableAd(new EnableAdListener() {
            @Override
            public void onAdEnabled() {
                calls.add("enabled");
            }

            @Override
            public void onAdEnableError(String error) {
                calls.add(error);
            }
        });
        waitFor(() -> calls.contains("enabled"));
        assertFalse(Event.isAdDisabled());
        assertEquals(Arrays.asList("disabled", "enabled"), calls);
    }

    @Test
    public void answersAlreadyReachedAdStateWithoutPublishing() throws Exception {
        List<String> errors = new ArrayList<>();
        // Ads are on here, and the assert follows with no waitFor, so the already-enabled answer
        // must reach Unity synchronously.
        Event.enableAd("U", "onEnable");
        assertTrue(has("U.onEnable(Ad already enabled)"));

        Event.disableAd();
        waitFor(Event::isAdDisabled);
        // Drops the disable_ad command and its ad_disabled reply, so the size check below counts
        // only what the repeated requests publish.
        published.clear();
        // Both repeated disables must be refused locally, to Unity and to the listener, with
        // nothing published.
        Event.disableAd("U", "onDisable");
        Event.disableAd(disableRecorder(errors));
        waitFor(() -> false, 20);
        assertTrue(has("U.onDisable(Ad already disabled)"));
        assertEquals(Collections.singletonList("Ad already disabled"), errors);
        assertEquals(0, published.size());

        // Turns ads back on, because later tests share Event's static state.
        Event.enableAd("U", "onEnable");
        waitFor(() -> !Event.isAdDisabled());
        assertTrue(has("U.onEnable(success)"));
    }

    @Test
    public void crossPromo() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        Event.setCrossAppListener(new CrossAppListener() {
            @Override
            public void setCrossListener(CrossListener listener) {
                calls.add("listener");
            }

            @Override
            public void enableCross() {
                calls.add("enable");
            }
        });
        Event.setCrossListener(() -> calls.add("clicked"));
        // Expected to hand the CrossListener to the app listener, call its enableCross and publish
        // enable_cross, which gives the listener, enable, clicked order asserted below.
        Event.enableCross("C", "onCross");
        waitFor(() -> ids().contains("enable_cross"), 100);
        // Ten more steps after enable_cross appears let Event finish its side before cross_clicked
        // is sent.
        waitFor(() -> false, 10);
        services.send("cross_clicked", null);
        waitFor(() -> has("C.onCross()") && calls.contains("clicked"));

        assertEquals(Arrays.asList("listener", "enable", "clicked"), calls);
        assertTrue(has("C.onCross()"));
    }

    @Test
    public void innerInAppEventsReachUnity() throws Exception {
        List<InnerInappListener> handedIn = new ArrayList<>();
        // Stores the InnerInappListener Event hands over and, when asked to show, reports success
        // through it at once.
        Event.setInnerInAppAppListener(new InnerInappAppListener() {
            @Override
            public void showAutoInApp() {
                handedIn.get(0).onInnerInAppSucces();
            }

            @Override
            public void setInnerInAppListener(InnerInappListener listener) {
                handedIn.add(0, listener);
            }
        });
        Event.addAdListener("In", "innerInApp");
        // The assert follows with no waitFor, so the success message must reach Unity within
        // showInnerInApp itself.
        Event.showInnerInApp();

        assertEquals(Collections.singletonList("In.onAdEvent({\"bannerType\":\"innerInApp\",\"event\":\"success\"})"),
                UnityPlayer.messages);
    }

    @Test
    public void userInfoGoesToTheApp() {
        List<String> infos = new ArrayList<>();
        Event.setUserInfoAppListener(infos::add);
        Event.setUserInfo("{\"level\":3}");

        assertEquals(Collections.singletonList("{\"level\":3}"), infos);
    }

    @Test
    public void sharing() throws Exception {
        Event.addAdListener("S", "sharing");
        // share_network sets what getSocialNetworks returns. AppServices answers share with
        // share_complete carrying the command's value, expected in Unity as network mail, result
        // complete and an empty errorText.
        services.send("share_network", "mail,vk");
        Event.share("mail", new HashMap<>());
        waitFor(() -> UnityPlayer.messages.size() == 1);

        assertEquals("mail,vk", Event.getSocialNetworks());
        assertTrue(has("S.onShareHandler({\"network\":\"mail\",\"result\":\"complete\",\"errorText\":\"\"})"));
    }

    @Test
    public void shareErrorCarriesItsText() throws Exception {
        Event.addAdListener("S", "sharing");
        // Built by hand because AppServices.send sets only id and value, and share_error also
        // needs errorText.
        Map<String, Object> error = new HashMap<>();
        error.put("id", "share_error");
        error.put("value", "mail");
        error.put("errorText", "no account");
        bus.onNext(error);
        waitFor(() -> UnityPlayer.messages.size() == 1);

        assertTrue(has("S.onShareHandler({\"network\":\"mail\",\"result\":\"error\",\"errorText\":\"no account\"})"));
    }

    @Test
    public void internetCheck() throws Exception {
        // Port 0 picks a free loopback port; every path gets 204 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        try {
            Event.addAdListener("Net", "internet");
            Event.checkInternetAccess(url);
            waitFor(() -> has("Net.onInternetConnection(true)"));
            assertTrue(has("Net.onInternetConnection(true)"));

            // Checks every 1 s and starts at tick 0. The single check already gave one true, so
            // count 3 needs the ticks at 0 s and 1 s, about 1 s of the 3 s that 300 steps allow.
            Event.startInternetChecking(url, 1);
            waitFor(() -> count("Net.onInternetConnection(true)") == 3, 300);
            // AppServices drops its interval on stop; the 20 steps let a tick already under way
            // land before the size is taken.
            Event.stopInternetChecking();
            waitFor(() -> false, 20);
        } finally {
            // Runs in finally, so the port is freed even when an assert fails.
            server.stop(0);
        }
        // With the server gone, any further tick would add a message, so an unchanged size over
        // the next 150 steps, about 1.5 s, shows polling stopped.
        int results = UnityPlayer.messages.size();
        waitFor(() -> false, 150);

        assertEquals(3, count("Net.onInternetConnection(true)"));
        assertEquals(results, UnityPlayer.messages.size());
    }

    @Test
    public void checkInternetAccessWithoutListenerPublishesNothing() throws Exception {
        // With no internet listener the check is expected to be dropped before anything is
        // published, so internet_check never appears on the bus.
        Event.setInternetConnectionListener(null);
        Event.checkInternetAccess("http://localhost/");
        waitFor(() -> false, 20);

        assertFalse(ids().contains("internet_check"));
    }

    @Test
    public void policy() throws Exception {
        Event.addAdListener("P", "policy");
        // The three URLs are expected back unchanged. policy_ready gives P ready,
        // showPolicyContent is answered with policy_shown, and accepted and revoked carry the sent
        // type, base.
        services.send("privacy_url", "https://example.com/privacy");
        services.send("eula_url", "https://example.com/eula");
        services.send("tos_url", "https://example.com/tos");
        services.send("policy_ready", new JSONObject().put("register_text", "Sign up"));
        Event.showPolicyContent();
        services.send("policy_accepted", "base");
        services.send("policy_revoked", "base");
        waitFor(() -> has("P.onPolicyHandler({\"event\":\"revoked\",\"type\":\"base\"})"));

        assertTrue(Event.isPolicyReady());
        assertEquals("https://example.com/privacy", Event.getPrivacyUrl());
        assertEquals("https://example.com/eula", Event.getEulaUrl());
        assertEquals("https://example.com/tos", Event.getTosUrl());
        assertTrue(has("P.onPolicyHandler({\"event\":\"ready\"})"));
        assertTrue(has("P.onPolicyHandler({\"event\":\"shown\"})"));
        assertTrue(has("P.onPolicyHandler({\"event\":\"accepted\",\"type\":\"base\"})"));
    }

    @Test
    public void policyListenerSetAfterReadyStillGetsIt() throws Exception {
        // policy_ready arrives before any policy listener is set, and Event must still call
        // onPolicyReady once setPolicyListener is called.
        services.send("policy_ready", new JSONObject().put("register_text", "Join us"));
        waitFor(() -> "Join us".equals(Event.getRegisterText()));
        List<String> calls = new ArrayList<>();
        Event.setPolicyListener(recorder(calls));
        waitFor(() -> calls.contains("ready"));

        assertEquals("Join us", Event.getRegisterText());
        assertTrue(calls.contains("ready"));
    }

    @Test
    public void policyErrorTypes() throws Exception {
        List<String> calls = new ArrayList<>();
        Event.setPolicyListener(recorder(calls));
        Event.showRegisterPolicyContent();
        // A plain sleep lets the request go out without idling the main looper, so the error comes
        // before shown reaches the listener; it must then be reported with type register.
        Thread.sleep(100);
        services.send("policy_error", null);
        waitFor(() -> calls.contains("error register"));
        assertTrue(calls.contains("error register"));

        calls.clear();
        Event.showRegisterPolicyContent();
        // This time shown reaches the listener first, and after that a policy_error must not count
        // as a register error.
        waitFor(() -> calls.contains("shown"));
        services.send("policy_error", null);
        waitFor(() -> false, 20);
        assertFalse(calls.contains("error register"));

        // showPolicyContent switches the type, so the next error must be reported as base.
        Event.showPolicyContent();
        Thread.sleep(100);
        services.send("policy_error", null);
        waitFor(() -> calls.contains("error base"));
        assertTrue(calls.contains("error base"));
    }

    @Test
    public void sceneLifecycleIsPublished() throws Exception {
        Event.newScene();
        // Waiting between calls keeps the four ids in call order in published; the first map's
        // sender is expected to be Event.
        waitFor(() -> ids().contains("on_new_scene"));
        Event.pauseScene();
        waitFor(() -> ids().contains("on_pause_scene"));
        Event.resumeScene();
        waitFor(() -> ids().contains("on_resume_scene"));
        Event.applicationInactive();
        waitFor(() -> ids().contains("on_application_inactive"));

        assertEquals(Arrays.asList("on_new_scene", "on_pause_scene", "on_resume_scene", "on_application_inactive"), ids());
        assertEquals("Event", published.get(0).get("sender"));
    }

    @Test
    public void addAdListenerRejectsEmptyUnknownAndVideoAndIgnoresCase() throws Exception {
        // Empty or null names and types, unknown types and video are refused; the type is matched
        // ignoring case, so BaNnEr registers for banner.
        assertFalse(Event.addAdListener("", "banner"));
        assertFalse(Event.addAdListener(null, "banner"));
        assertFalse(Event.addAdListener("X", ""));
        assertFalse(Event.addAdListener("X", null));
        assertFalse(Event.addAdListener("X", "popup"));
        assertFalse(Event.addAdListener("X", "video"));

        assertTrue(Event.addAdListener("Case", "BaNnEr"));
        services.send("banner_shown", null);
        waitFor(() -> has("Case.onAdEvent({\"bannerType\":\"banner\",\"event\":\"imp\"})"));
        assertTrue(has("Case.onAdEvent({\"bannerType\":\"banner\",\"event\":\"imp\"})"));
        // Removes Case so later banner events do not also reach it.
        Event.removeAdListener("Case", "banner");
    }

    @Test
    public void interstitialDelayFromTenSecondsOn() throws Exception {
        // 9 is refused with nothing published; 10 is the lowest value accepted, and it is
        // published as the Long 10L, which the test expects as the first bus map.
        assertFalse(Event.setInterstitialDelay(9));
        waitFor(() -> false, 20);
        assertFalse(ids().contains("set_interstitial_delay"));

        assertTrue(Event.setInterstitialDelay(10));
        waitFor(() -> Event.getCurrentInterstitialDelay() == 10);
        assertEquals(10L, published.get(0).get("value"));
        assertEquals(10, Event.getCurrentInterstitialDelay());
    }

    @Test
    public void loadingTimesStayWithinSevenToThirteen() {
        List<Integer> times = new ArrayList<>();
        // 300 draws from the three getters must cover exactly 7 through 13, so each returns an int
        // from 7 to 13 inclusive, with both ends expected to turn up.
        for (int i = 0; i < 100; i++) {
            times.add(Event.getCheckingForUpdateTime());
            times.add(Event.getDownloadingTime());
            times.add(Event.getInstallingTime());
        }

        assertEquals(7, (int) Collections.min(times));
        assertEquals(13, (int) Collections.max(times));
    }

    /**
     * Records onAdDisabled as disabled and any error as its own text, so the exact sequence can be
     * compared.
     */
    private static DisableAdListener disableRecorder(List<String> calls) {
        return new DisableAdListener() {
            @Override
            public void onAdDisabled() {
                calls.add("disabled");
            }

            @Override
            public void onAdDisableError(String error) {
                calls.add(error);
            }
        };
    }

    /**
     * Records each callback as a word, with the type appended for accepted, error and revoked, for
     * example "error register".
     */
    private static PolicyListener recorder(List<String> calls) {
        return new PolicyListener() {
            @Override
            public void onPolicyAccepted(String type) {
                calls.add("accepted " + type);
            }

            @Override
            public void onPolicyError(String type) {
                calls.add("error " + type);
            }

            @Override
            public void onPolicyRevoked(String type) {
                calls.add("revoked " + type);
            }

            @Override
            public void onPolicyShown() {
                calls.add("shown");
            }

            @Override
            public void onPolicyReady() {
                calls.add("ready");
            }
        };
    }

    private static List<Object> ids() {
        List<Object> ids = new ArrayList<>();
        // A synchronizedList must be locked by hand while it is iterated, because bus threads may
        // add to it meanwhile.
        synchronized (published) {
            for (Map<String, Object> message : published) {
                ids.add(message.get("id"));
            }
        }
        return ids;
    }

    private static boolean has(String call) {
        return UnityPlayer.messages.contains(call);
    }

    private static long count(String call) {
        // The stream iterates the list, so it holds the same lock.
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream().filter(call::equals).count();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 steps is at least 5 s; the test still asserts afterwards, so a timeout shows up as a
        // failed assert.
        waitFor(done, 500);
    }

    /**
     * Lets Event hop to the computation threads and back to the main looper, up to steps times.
     */
    private static void waitFor(BooleanSupplier done, int steps) throws InterruptedException {
        // done is checked first, so a condition already true costs no wait; each step sleeps 10 ms
        // for other threads to post, then runs what reached the main looper.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
