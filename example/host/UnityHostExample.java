/*
 * Wires one shared RxJava bus to AppServices and Event, registers the app-side listeners, then
 * calls Event as a Unity game would and prints the state that results. Event publishes commands on
 * the bus, AppServices answers each with events, and Event turns those into UnitySendMessage calls
 * to the Game object. Replies come back on other threads and through the main looper, so the run
 * pumps them with waitFor once after setup and again before reading state.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mirorix.events.CrossAppListener;
import com.mirorix.events.CrossListener;
import com.mirorix.events.Event;
import com.mirorix.events.InnerInappAppListener;
import com.mirorix.events.InnerInappListener;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Plays the host app and the Unity game around Event: run with mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The app: the shared bus, its services on it, Event and the app listeners.
        SerializedSubject<Map<String, Object>, Map<String, Object>> bus = new SerializedSubject<>(PublishSubject.create());
        // AppServices subscribes in its constructor, and a PublishSubject only delivers what is
        // published after a subscriber joins, so it is built before Event.init and before any
        // command.
        AppServices services = new AppServices(bus);
        // Five is the amount that rewarded_rewarded carries when show_rewarded comes in.
        services.setReward(5);
        Event.init(bus);
        Event.setUserInfoAppListener(userInfo -> System.out.println("App: user info " + userInfo));
        // showAutoInApp calls the stored InnerInappListener, so it relies on setInnerInAppListener
        // having run first.
        Event.setInnerInAppAppListener(new InnerInappAppListener() {
            private InnerInappListener listener;

            @Override
            public void showAutoInApp() {
                System.out.println("App: show in-app");
                listener.onInnerInAppShow();
            }

            @Override
            public void setInnerInAppListener(InnerInappListener listener) {
                this.listener = listener;
            }
        });
        Event.setCrossAppListener(new CrossAppListener() {
            @Override
            public void setCrossListener(CrossListener listener) {
                System.out.println("App: cross listener set");
            }

            @Override
            public void enableCross() {
                System.out.println("App: cross enabled");
            }
        });
        // Port 0 lets the system pick a free loopback port, and backlog 0 takes the default; every
        // path gets 204 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The condition is never true, so all 20 steps run, about 200 ms, and setup settles before
        // the game starts.
        waitFor(() -> false, 20);

        // The Unity game.
        for (String type : new String[]{"banner", "interstitial", "rewardedVideo", "flex", "innerInApp", "sharing", "internet", "policy"}) {
            Event.addAdListener("Game", type);
        }
        services.send("interstitial_ready", true);
        services.send("rewarded_ready", true);
        services.send("policy_ready", new JSONObject().put("register_text", "Accept the terms"));
        Event.showInterstitial();
        Event.showRewardedVideo();
        // 30 clears the 10-second floor that EventTest shows; AppServices echoes it back as
        // set_current_interstitial_delay, which getCurrentInterstitialDelay then reports.
        Event.setInterstitialDelay(30);
        Event.setBannerVisible(true);
        Event.share("mail", new HashMap<>());
        Event.setUserInfo("{\"level\":3}");
        Event.showInnerInApp();
        Event.checkInternetAccess("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
        // Up to 300 steps, about 3 s, for the last two asynchronous results the printout reads:
        // the internet check done on an io thread and the echoed delay.
        waitFor(() -> UnityPlayer.messages.contains("Game.onInternetConnection(true)")
                && Event.getCurrentInterstitialDelay() == 30, 300);
        server.stop(0);

        System.out.println("State: interstitial ready " + Event.isInterstitialReady()
                + ", rewarded ready " + Event.isRewardedVideoReady()
                + ", interstitial delay " + Event.getCurrentInterstitialDelay()
                + ", policy ready " + Event.isPolicyReady()
                + ", register text " + Event.getRegisterText());
    }

    /**
     * Lets Event hop to the computation threads and back to the main looper, up to steps times.
     */
    private static void waitFor(java.util.function.BooleanSupplier done, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
