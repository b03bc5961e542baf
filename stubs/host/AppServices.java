/*
 * Stand-in for the host app's services on the shared bus (ad network, sharing, connectivity
 * check, policy screen), which can't be had here. Handed the bus, it answers each command that
 * Event publishes with the events such a service sends. Not part of the library.
 */
package host;

import com.mirorix.events.InternetConnectionListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.SerializedSubject;

public class AppServices {
    private final SerializedSubject<Map<String, Object>, Map<String, Object>> bus;
    private int reward = 1;
    private Subscription periodicCheck;

    public AppServices(SerializedSubject<Map<String, Object>, Map<String, Object>> bus) {
        this.bus = bus;
        bus.subscribe(this::answer);
    }

    /**
     * The amount that rewarded_rewarded carries.
     */
    public void setReward(int reward) {
        this.reward = reward;
    }

    @SuppressWarnings("unchecked")
    private void answer(Map<String, Object> command) {
        Object value = command.get("value");
        switch ((String) command.get("id")) {
            case "show_interstitial":
                send("interstitial_shown", null);
                send("interstitial_closed", null);
                break;
            case "show_rewarded":
                send("rewarded_shown", null);
                send("rewarded_rewarded", reward);
                send("rewarded_closed", null);
                break;
            case "show_flex":
                send("flex_shown", null);
                break;
            case "close_flex":
                send("flex_closed", null);
                break;
            case "banner_visible":
                if (Boolean.TRUE.equals(value)) {
                    send("banner_shown", null);
                }
                break;
            case "disable_ad":
                send("ad_disabled", null);
                break;
            case "enable_ad":
                send("ad_enabled", null);
                break;
            case "set_interstitial_delay":
                send("set_current_interstitial_delay", value);
                break;
            case "share":
                send("share_complete", value);
                break;
            case "internet_check":
                checkInternet((String) value, (Map<String, Object>) command.get("map"));
                break;
            case "show_policy_content":
            case "show_register_policy_content":
                send("policy_shown", null);
                break;
            default:
                break;
        }
    }

    /**
     * Puts an event on the bus as these services do, its payload under "value".
     */
    public void send(String id, Object value) {
        Map<String, Object> event = new HashMap<>();
        event.put("id", id);
        event.put("value", value);
        bus.onNext(event);
    }

    /**
     * "single" checks once; "periodic" checks every timeInterval seconds until "stop" (or the
     * next "periodic") comes.
     */
    private void checkInternet(String mode, Map<String, Object> params) {
        InternetConnectionListener listener = (InternetConnectionListener) params.get("listener");
        String url = (String) params.get("url");
        if ("single".equals(mode)) {
            Observable.fromCallable(() -> answers(url))
                    .subscribeOn(Schedulers.io())
                    .subscribe(ok -> report(listener, ok));
            return;
        }
        if (periodicCheck != null) {
            periodicCheck.unsubscribe();
        }
        if ("periodic".equals(mode)) {
            periodicCheck = Observable.interval(0, (Integer) params.get("timeInterval"), TimeUnit.SECONDS, Schedulers.io())
                    .map(tick -> answers(url))
                    .subscribe(ok -> report(listener, ok));
        }
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void report(InternetConnectionListener listener, boolean ok) {
        if (ok) {
            listener.onInternetConnectionSucceeded();
        } else {
            listener.onInternetConnectionNotEstablished();
        }
    }
}
