/*
 * Bridges a shared stream of event maps to typed Java listeners and to named Unity game objects.
 * init subscribes to the stream by string id: readiness flags, sizes, URLs and texts are cached in
 * BehaviorSubjects that the static getters read, and other ids call whichever listener is
 * currently set. Commands travel the other way through publish, which packs an id and key/value
 * pairs into one map and emits it on the same stream. The built-in forwarding listeners turn each
 * callback into a JSON string and send it, through reflection, to every game object registered
 * with addAdListener for that type. init must run before anything that subscribes, because
 * subscribe binds to whichever subject the events field holds at call time.
 */
package com.mirorix.events;

import android.util.Log;

import com.mirorix.utils.Logger;
import com.mirorix.utils.Strings;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * All state is static, so every caller in the process shares one set of listeners, registered game
 * object names and cached values.
 */
public class Event {
    public static final String VERSION = "3.5.0-release";

    /**
     * These are the method names invoked on receiving game objects; they are sent verbatim, so
     * renaming one stops delivery to receivers that expect the old name.
     */
    private static final String ON_SHARE_HANDLER = "onShareHandler";
    private static final String ON_AD_EVENT_METHOD = "onAdEvent";
    private static final String ON_POLICY_HANDLER = "onPolicyHandler";

    /**
     * App-side hooks that start null; the calls and event pipelines that use them do nothing while
     * they are unset.
     */
    private static CrossAppListener crossAppListener;
    private static CrossListener crossListener;
    private static DisableAdListener disableAdListener;
    private static EnableAdListener enableAdListener;
    private static FlexListener flexListener;
    private static InnerInappAppListener innerInappAppListener;
    private static InternetConnectionListener internetConnectionListener;
    private static ShareListener shareListener;
    private static UserInfoAppListener userInfoAppListener;

    /**
     * Game object names registered per type. LinkedHashSet ignores a duplicate name and keeps
     * insertion order, which is the order in which each forwarding listener sends its message.
     */
    private static Set<String> bannerListenerGameObjects = new LinkedHashSet<>();
    private static Set<String> interstitialListenerGameObjects = new LinkedHashSet<>();
    private static Set<String> rewardedVideoListenerGameObjects = new LinkedHashSet<>();
    private static Set<String> innerInappListnerGameObjects = new LinkedHashSet<>();
    private static Set<String> shareListnerGameObjects = new LinkedHashSet<>();
    private static Set<String> internetConnectionListnerGameObjects = new LinkedHashSet<>();
    private static Set<String> flexListnerGameObjects = new LinkedHashSet<>();
    private static Set<String> policyListnerGameObjects = new LinkedHashSet<>();
    /**
     * Created without an initial value, so the combineLatest pipelines in init stay silent until
     * setPolicyListener emits the first listener.
     */
    private static BehaviorSubject<PolicyListener> policyListener = BehaviorSubject.create();

    public static final String TAG = "SSDLOG-events";

    /**
     * Shared two-way stream: subscribe filters incoming maps by id and publish emits outgoing
     * commands here. init replaces this subject, and subscriptions made before that stay attached
     * to the earlier one.
     */
    private static SerializedSubject<Map<String, Object>, Map<String, Object>> events = new SerializedSubject<>(PublishSubject.create());

    /**
     * Cached readiness flags; they start false, change only when the matching incoming event
     * arrives, and the is...Ready getters read them synchronously.
     */
    private static BehaviorSubject<Boolean> interstitialReady = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> rewardedReady = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> flexReady = BehaviorSubject.create(false);

    private static BehaviorSubject<Boolean> commercialInterstitialReady = BehaviorSubject.create(false);
    /**
     * Latest value from interstitial_after_time, stored as a Long and narrowed to int by
     * timeAfterInterstitial.
     */
    private static BehaviorSubject<Long> interstitialAfterTime = BehaviorSubject.create(0L);
    private static BehaviorSubject<Boolean> adDisabled = BehaviorSubject.create(false);

    /**
     * Sizes read 0 until the matching height or width event arrives.
     */
    private static BehaviorSubject<Integer> bannerHeight = BehaviorSubject.create(0);
    private static BehaviorSubject<Integer> bannerWidth = BehaviorSubject.create(0);
    private static BehaviorSubject<Integer> flexHeight = BehaviorSubject.create(0);
    private static BehaviorSubject<Integer> flexWidth = BehaviorSubject.create(0);
    private static BehaviorSubject<String> socialNetwork = BehaviorSubject.create("");

    /**
     * Starts at 60 and changes only on set_current_interstitial_delay; setInterstitialDelay does
     * not write it.
     */
    private static BehaviorSubject<Long> currentInterstitialDelay = BehaviorSubject.create(60L);

    /**
     * Policy URLs and register text stay empty until their events arrive; policyReadyStatus turns
     * true on the first policy_ready.
     */
    private static BehaviorSubject<String> privacyUrl = BehaviorSubject.create("");
    private static BehaviorSubject<String> eulaUrl = BehaviorSubject.create("");
    private static BehaviorSubject<String> tosUrl = BehaviorSubject.create("");
    private static BehaviorSubject<Boolean> policyReadyStatus = BehaviorSubject.create(false);
    private static BehaviorSubject<String> registerText = BehaviorSubject.create("");

    /**
     * Constant names are written into the outgoing JSON through name(), so renaming one changes
     * what receivers get, for example the event value commercialReady.
     */
    public enum AdEvent {
        imp, click, loaded, closed, ready, success, complete,
        canceled, error, shown, accepted, revoked, commercialReady
    }

    private static final String SHARE_NETWORK = "network";
    private static final String SHARE_ERROR_TEXT = "errorText";
    private static final String SHARE_RESULT = "result";

    private static final String AD_EVENT_FIELD = "event";
    private static final String BANNER_TYPE_FIELD = "bannerType";
    private static final String DATA_FIELD = "data";
    private static final String TYPE_FIELD = "type";

    private static final String REWARDED_VIDEO_REWARD_DATA_FIELD = "reward";
    private static final String REWARDED_VIDEO_CURRENCY_DATA_FIELD = "currency";

    private static final String ON_INTERNET_CONNECTION = "onInternetConnection";

    private static final String ON_INTERSTITIAL_LOADED_METHOD = "onInterstitialLoaded";

    /**
     * Names are matched case-insensitively by addAdListener and removeAdListener and written as
     * bannerType in the JSON, so they are part of the outgoing format. video has no branch in
     * those methods and is rejected there.
     */
    public enum AdType {
        interstitial, banner, rewardedVideo, video, flex, innerInApp, sharing, internet, policy
    }

    /**
     * Default banner listener: each callback builds one JSON string and sends it to every
     * registered banner game object; with an empty set nothing is sent.
     */
    private static BannerListener bannerUnityListener = new BannerListener() {
        @Override
        public void onBannerShown() {
            Logger.d(TAG, "onBannerShown");
            // The message holds bannerType banner and event imp; a click sends the same shape with
            // event click.
            String jsonString = generateJson(AdType.banner, AdEvent.imp);
            for (String name : bannerListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }

        }

        @Override
        public void onBannerClicked() {
            Logger.d(TAG, "onBannerClicked");
            String jsonString = generateJson(AdType.banner, AdEvent.click);
            for (String name : bannerListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }
    };

    /**
     * Default interstitial listener; it follows the same one-string, every-name pattern as the
     * banner listener.
     */
    private static InterstitialListener interstitialUnityListener = new InterstitialListener() {
        @Override
        public void onInterstitialReady() {
            Logger.d(TAG, "onInterstitialReady");
            String jsonString = generateJson(AdType.interstitial, AdEvent.ready);
            for (String name : interstitialListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onInterstitialShown() {
            Logger.d(TAG, "onInterstitialShown");
            String jsonString = generateJson(AdType.interstitial, AdEvent.imp);
            for (String name : interstitialListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onInterstitialClosed() {
            Logger.d(TAG, "onInterstitialShown");
            String jsonString = generateJson(AdType.interstitial, AdEvent.closed);
            for (String name : interstitialListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onCommercialInterstitialReady() {
            Logger.d(TAG, "onCommercialInterstitialReady");
            // Commercial readiness is reported as its own event value, commercialReady, under
            // bannerType interstitial.
            String jsonString = generateJson(AdType.interstitial, AdEvent.commercialReady);
            for (String name : interstitialListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }
    };

    /**
     * Forwarder for flex events. The flexListener field starts null, so this runs only after
     * addAdListener with flex installs it or setFlexListener is given it.
     */
    private static FlexListener flexUnityListener = new FlexListener() {
        @Override
        public void onFlexReady() {
            Logger.d(TAG, "onFlexReady");
            String jsonString = generateJson(AdType.flex, AdEvent.ready);
            for (String name : flexListnerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onFlexShown() {
            Logger.d(TAG, "onFlexShown");
            String jsonString = generateJson(AdType.flex, AdEvent.imp);
            for (String name : flexListnerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onFlexClosed() {
            Logger.d(TAG, "onInterstitialShown");
            String jsonString = generateJson(AdType.flex, AdEvent.closed);
            for (String name : flexListnerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }


    };

    /**
     * Default rewarded video listener; ready, closed and shown map to event ready, closed and imp.
     */
    private static RewardedVideoListener rewardedVideoUnityListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoDidReady() {
            Logger.d(TAG, "onRewardedVideoDidReady");
            String jsonString = generateJson(AdType.rewardedVideo, AdEvent.ready);
            for (String name : rewardedVideoListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onRewardedVideoDidClosed() {
            Logger.d(TAG, "onRewardedVideoDidClosed");
            String jsonString = generateJson(AdType.rewardedVideo, AdEvent.closed);
            for (String name : rewardedVideoListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onRewardedVideoWillAppear() {
            Logger.d(TAG, "onRewardedVideoWillAppear");
            String jsonString = generateJson(AdType.rewardedVideo, AdEvent.imp);
            for (String name : rewardedVideoListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onRewardedVideoRewarded(int reward) {
            Logger.d(TAG, "onRewardedVideoRewarded");
            // The reward goes in as a string, so a reward of 5 yields event success with data
            // holding reward "5", not a number.
            Map<String, Object> data = new HashMap<>();
            data.put(REWARDED_VIDEO_REWARD_DATA_FIELD, Integer.toString(reward));
            String jsonString = generateJson(AdType.rewardedVideo, AdEvent.success, new JSONObject(data));
            for (String name : rewardedVideoListenerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }
    };

    /**
     * Banner, interstitial and rewarded callbacks go to the forwarding listeners by default, so
     * names registered later receive events without a setter call; the setters below replace these
     * defaults.
     */
    private static BannerListener bannerListener = bannerUnityListener;
    private static InterstitialListener interstitialListener = interstitialUnityListener;
    private static RewardedVideoListener rewardedVideoListener = rewardedVideoUnityListener;

    /**
     * Forwarder for inner in-app events; it is handed over only through innerInappAppListener, see
     * setInnerInAppListener.
     */
    private static InnerInappListener innerInAppUnityListener = new InnerInappListener() {
        @Override
        public void onInnerInAppShow() {
            Log.d(TAG, "onInnerInAppShow");
            String jsonString = generateJson(AdType.innerInApp, AdEvent.imp);
            for (String name : innerInappListnerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onInnerInAppClosed() {
            Log.d(TAG, "onInnerInAppClosed");
            String jsonString = generateJson(AdType.innerInApp, AdEvent.closed);
            for (String name : innerInappListnerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }

        @Override
        public void onInnerInAppSucces() {
            Log.d(TAG, "onInnerInAppSucces");
            String jsonString = generateJson(AdType.innerInApp, AdEvent.success);
            for (String name : innerInappListnerGameObjects) {
                sendToUnity(name, ON_AD_EVENT_METHOD, jsonString);
            }
        }
    };

    private static ShareListener shareUnityListener = new ShareListener() {
        @Override
        public void onSharingCompleted(String nameNetworks) {
            Log.d(TAG, "onSharingCompleted");
            // Share results use their own JSON shape with network, result and errorText, where
            // errorText is empty for completion and cancellation.
            String jsonString = generateShareJson(nameNetworks, AdEvent.complete);
            for (String name : shareListnerGameObjects) {
                sendToUnity(name, ON_SHARE_HANDLER, jsonString);
            }
        }

        @Override
        public void onSharingCanceled(String nameNetworks) {
            Log.d(TAG, "onSharingCanceled");
            // Cancellation sends result canceled with the same network field and an empty
            // errorText.
            String jsonString = generateShareJson(nameNetworks, AdEvent.canceled);
            for (String name : shareListnerGameObjects) {
                sendToUnity(name, ON_SHARE_HANDLER, jsonString);
            }
        }

        @Override
        public void onSharingFailed(String nameNetworks, String errorText) {
            Log.d(TAG, "onSharingFailed:\t" + errorText);
            String jsonString = generateShareJson(nameNetworks, AdEvent.error, errorText);
            for (String name : shareListnerGameObjects) {
                sendToUnity(name, ON_SHARE_HANDLER, jsonString);
            }
        }
    };

    /**
     * Sends a plain "true" or "false" string rather than JSON, to the onInternetConnection method
     * of each registered name.
     */
    private static InternetConnectionListener internetConnectionUnityListener = new InternetConnectionListener() {
        @Override
        public void onInternetConnectionSucceeded() {
            Log.d(TAG, "onInternetConnectionSucceeded");
            for (String name : internetConnectionListnerGameObjects) {
                sendToUnity(name, ON_INTERNET_CONNECTION, "true");
            }
        }

        @Override
        public void onInternetConnectionNotEstablished() {
            Log.d(TAG, "onInternetConnectionNotEstablished");
            for (String name : internetConnectionListnerGameObjects) {
                sendToUnity(name, ON_INTERNET_CONNECTION, "false");
            }
        }
    };


    private static PolicyListener policyUnityListener = new PolicyListener() {
        @Override
        public void onPolicyAccepted(String type) {
            Log.d(TAG, "onPolicyAccepted");
            // Accepted, error and revoked carry the policy type, so the JSON holds event and type,
            // for example event accepted with type base.
            String jsonString = generatePolicyJson(AdEvent.accepted, type);
            for (String name : policyListnerGameObjects) {
                sendToUnity(name, ON_POLICY_HANDLER, jsonString);
            }
        }

        @Override
        public void onPolicyError(String type) {
            Log.d(TAG, "onPolicyError");
            String jsonString = generatePolicyJson(AdEvent.error, type);
            for (String name : policyListnerGameObjects) {
                sendToUnity(name, ON_POLICY_HANDLER, jsonString);
            }
        }

        @Override
        public void onPolicyRevoked(String type) {
            Log.d(TAG, "onPolicyRevoked");
            String jsonString = generatePolicyJson(AdEvent.revoked, type);
            for (String name : policyListnerGameObjects) {
                sendToUnity(name, ON_POLICY_HANDLER, jsonString);
            }
        }

        @Override
        public void onPolicyShown() {
            Log.d(TAG, "onPolicyShown");
            // Shown and ready have no type, and the empty string makes generatePolicyJson leave
            // the type field out.
            String jsonString = generatePolicyJson(AdEvent.shown, "");
            for (String name : policyListnerGameObjects) {
                sendToUnity(name, ON_POLICY_HANDLER, jsonString);
            }
        }

        @Override
        public void onPolicyReady() {
            Log.d(TAG, "onPolicyReady");
            String jsonString = generatePolicyJson(AdEvent.ready, "");
            for (String name : policyListnerGameObjects) {
                sendToUnity(name, ON_POLICY_HANDLER, jsonString);
            }
        }
    };

    /**
     * Wires every incoming id to its cached value or listener. Each call adds a full new set of
     * subscriptions, so calling it twice doubles every callback. The listener null checks run per
     * event, so a listener set later is picked up without rewiring.
     */
    public static void init(SerializedSubject<Map<String, Object>, Map<String, Object>> events) {
        Event.events = events;

        // A value that is not a Boolean makes cast fail; the error handler rethrows it wrapped in
        // OnErrorNotImplementedException and this pipeline receives no further events.
        subscribe("rewarded_ready")
                .map(m -> m.get("value"))
                .cast(Boolean.class)
                .subscribe(ready -> {
                    rewardedReady.onNext(ready);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // rewardedReady replays its current value on subscribe; filtering on true skips the
        // initial false, and every later true, even a repeated one, calls onRewardedVideoDidReady
        // again.
        rewardedReady.filter(b -> b)
                .filter(x -> rewardedVideoListener != null)
                .subscribe(x -> rewardedVideoListener.onRewardedVideoDidReady(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Regular and promo variants of the same outcome are merged, so listeners receive one
        // callback and cannot tell which variant fired.
        Observable.merge(subscribe("rewarded_shown"),
                subscribe("promo_rewarded_shown"))
                .filter(x -> rewardedVideoListener != null)
                .subscribe(x -> rewardedVideoListener.onRewardedVideoWillAppear(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // The reward must arrive as an Integer under value; a Long or a string would fail the
        // cast.
        Observable.merge(subscribe("rewarded_rewarded"),
                subscribe("promo_rewarded_complete"))
                .map(m -> m.get("value"))
                .cast(Integer.class)
                .filter(r -> rewardedVideoListener != null)
                .subscribe(r -> rewardedVideoListener.onRewardedVideoRewarded(r), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        Observable.merge(subscribe("rewarded_closed"),
                subscribe("promo_rewarded_closed"))
                .filter(x -> rewardedVideoListener != null)
                .subscribe(x -> rewardedVideoListener.onRewardedVideoDidClosed(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("interstitial_ready")
                .map(m -> m.get("value"))
                .cast(Boolean.class)
                .subscribe(ready -> {
                    interstitialReady.onNext(ready);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("commercial_interstitial_ready")
                .map(m -> m.get("value"))
                .cast(Boolean.class)
                .subscribe(ready -> {
                    commercialInterstitialReady.onNext(ready);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Must be a Long; an Integer value fails cast(Long.class) even though
        // timeAfterInterstitial later narrows the result to int.
        subscribe("interstitial_after_time")
                .map(m -> m.get("value"))
                .cast(Long.class)
                .subscribe(time -> {
                    interstitialAfterTime.onNext(time);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("share_network")
                .map(m -> m.get("value"))
                .cast(String.class)
                .subscribe(network -> {
                    socialNetwork.onNext(network);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Same replay rule as rewardedReady: the initial false is dropped and each true notifies
        // the interstitial listener.
        interstitialReady.filter(b -> b)
                .filter(x -> interstitialListener != null)
                .subscribe(x -> interstitialListener.onInterstitialReady(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        Observable.merge(subscribe("interstitial_shown"),
                subscribe("promo_interstitial_shown"))
                .filter(x -> interstitialListener != null)
                .subscribe(x -> interstitialListener.onInterstitialShown(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        Observable.merge(subscribe("interstitial_closed"),
                subscribe("promo_interstitial_closed"))
                .filter(x -> interstitialListener != null)
                .subscribe(x -> interstitialListener.onInterstitialClosed(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Each true from commercial_interstitial_ready calls onCommercialInterstitialReady; false
        // values only update the cached flag read by isCommercialInterstitialReady.
        commercialInterstitialReady
                .filter(ready -> ready)
                .filter(i -> interstitialListener != null)
                .subscribe(i -> interstitialListener.onCommercialInterstitialReady(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Flex shown and closed events are dropped while flexListener is null, unlike banner and
        // interstitial which have default listeners.
        subscribe("flex_shown")
                .filter(x -> flexListener != null)
                .subscribe(x -> flexListener.onFlexShown(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("flex_closed")
                .filter(x -> flexListener != null)
                .subscribe(x -> flexListener.onFlexClosed(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("flex_ready")
                .map(m -> m.get("value"))
                .cast(Boolean.class)
                .subscribe(ready -> {
                    flexReady.onNext(ready);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });


        flexReady
                .filter(ready -> ready)
                .filter(i -> flexListener != null)
                .subscribe(i -> flexListener.onFlexReady(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Flex and banner sizes must arrive as Integer values under value.
        subscribe("flex_height")
                .map(m -> m.get("value"))
                .cast(Integer.class)
                .subscribe(h -> {
                    flexHeight.onNext(h);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("flex_width")
                .map(m -> m.get("value"))
                .cast(Integer.class)
                .subscribe(w -> {
                    flexWidth.onNext(w);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Only the listener stored by setCrossListener is called here; enableCross adds separate
        // subscriptions of its own.
        subscribe("cross_clicked")
                .filter(x -> crossListener != null)
                .subscribe(x -> crossListener.onClicked(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("banner_height")
                .map(m -> m.get("value"))
                .cast(Integer.class)
                .subscribe(h -> {
                    bannerHeight.onNext(h);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("banner_width")
                .map(m -> m.get("value"))
                .cast(Integer.class)
                .subscribe(w -> {
                    bannerWidth.onNext(w);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // delay moves the promo emission onto the computation scheduler, so observeOn returns it
        // to the main thread before it merges with banner_shown. Both call onBannerShown, the
        // promo one 100 ms after its event.
        Observable.merge(subscribe("banner_shown"),
                subscribe("promo_banner_loaded")
                    .delay(100L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread()))
                .filter(v -> bannerListener != null)
                .subscribe(v -> bannerListener.onBannerShown(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("banner_clicked")
                .filter(v -> bannerListener != null)
                .subscribe(v -> bannerListener.onBannerClicked(), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // The network name arrives as a String under value and is passed straight to the share
        // listener.
        subscribe("share_complete")
                .map(m -> m.get("value"))
                .cast(String.class)
                .filter(v -> shareListener != null)
                .subscribe(v -> shareListener.onSharingCompleted(v), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        subscribe("share_canceled")
                .map(m -> m.get("value"))
                .cast(String.class)
                .filter(v -> shareListener != null)
                .subscribe(v -> shareListener.onSharingCanceled(v), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Both "value" and "errorText" must be present. A missing one throws on toString and ends
        // this subscription.
        subscribe("share_error")
                .filter(v -> shareListener != null)
                .subscribe(m -> shareListener.onSharingFailed(m.get("value").toString(),
                        m.get("errorText").toString())
                        , e -> {
                            throw new OnErrorNotImplementedException(e);
                        });

        // adDisabled is updated before the listener check, so isAdDisabled reflects the event even
        // when no listener is set.
        subscribe("ad_disabled")
                .doOnNext(x -> adDisabled.onNext(true))
                .filter(x -> disableAdListener != null)
                .subscribe(x -> disableAdListener.onAdDisabled(),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });

        // Mirrors ad_disabled: the cached flag turns false first, then the enable listener, if
        // any, is called.
        subscribe("ad_enabled")
                .doOnNext(x -> adDisabled.onNext(false))
                .filter(x -> enableAdListener != null)
                .subscribe(x -> enableAdListener.onAdEnabled(),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });

        // The only writer of currentInterstitialDelay; the value must be a Long.
        subscribe("set_current_interstitial_delay")
                .map(m -> m.get("value"))
                .cast(Long.class)
                .subscribe(t -> currentInterstitialDelay.onNext(t));

        // combineLatest holds policy_ready back until a policy listener exists, then re-emits the
        // latest policy_ready each time setPolicyListener supplies a listener, so a late listener
        // still gets onPolicyReady. policyReadyStatus is set before the combine and turns true
        // without any listener. The value must be a JSONObject; registerText takes its
        // register_text, or an empty string when absent, only once a listener exists.
        Observable.combineLatest(
                subscribe("policy_ready")
                        .doOnNext(json -> policyReadyStatus.onNext(true)),
                policyListener,
                (pr, l) -> pr)
                .map(p -> p.get("value"))
                .cast(JSONObject.class)
                .doOnNext(json -> registerText.onNext(json.optString("register_text")))
                .subscribe(t -> policyListener.getValue().onPolicyReady());

        // Each URL arrives as a String under value and replaces the cached one read by the
        // matching getter.
        subscribe("privacy_url")
                .map(m -> m.get("value"))
                .cast(String.class)
                .subscribe(url -> privacyUrl.onNext(url));

        subscribe("eula_url")
                .map(m -> m.get("value"))
                .cast(String.class)
                .subscribe(url -> eulaUrl.onNext(url));

        subscribe("tos_url")
                .map(m -> m.get("value"))
                .cast(String.class)
                .subscribe(url -> tosUrl.onNext(url));

        // Same pairing as policy_ready: only the most recent shown, accepted or revoked event seen
        // before the first listener is delivered, and it is replayed to each newly set listener.
        Observable.combineLatest(subscribe("policy_shown"), policyListener, (ps, b) -> ps)
                .subscribe(t -> policyListener.getValue().onPolicyShown());

        // The value is cast to String and passed on as the policy type, for example base or
        // register.
        Observable.combineLatest(subscribe("policy_accepted"), policyListener, (pa, b) -> pa)
                .map(m -> (String) m.get("value"))
                .subscribe(type -> policyListener.getValue().onPolicyAccepted(type));

        Observable.combineLatest(subscribe("policy_revoked"), policyListener, (pa, b) -> pa)
                .map(m -> (String) m.get("value"))
                .subscribe(type -> policyListener.getValue().onPolicyRevoked(type));
    }

    /**
     * Synchronous read of the cached flag; false until commercial_interstitial_ready reports true.
     */
    public static boolean isCommercialInterstitialReady() {
        return commercialInterstitialReady.getValue();
    }

    /**
     * Returns one id's slice of the shared stream. Every map on the stream needs an id entry,
     * since a missing one makes equals throw. subscribeOn moves subscription work to the
     * computation scheduler and observeOn delivers results on the main thread, so the listener
     * calls in init run there. onBackpressureBuffer queues events instead of failing when the
     * consumer lags.
     */
    private static Observable<Map<String, Object>> subscribe(String id) {
        return events.onBackpressureBuffer()
                .filter(m -> m.get("id").equals(id))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds one flat map from the id, a sender entry of Event and the payload read as key/value
     * pairs, then emits it on events on the main thread. Example:
     * publish("set_interstitial_delay", "value", 15L) emits id set_interstitial_delay, sender
     * Event, value 15. The payload needs an even length with String keys, and a payload key named
     * id or sender overwrites that entry because payload maps are merged last.
     */
    @SuppressWarnings("unchecked")
    private static void publish(String id, Object... payload) {
        Observable.just(Collections.<String, Object>singletonMap("id", id))
                .concatWith(Observable.just(Collections.<String, Object>singletonMap("sender", "Event")))
                .concatWith(Observable.from(payload).buffer(2).map(b ->
                        Collections.<String, Object>singletonMap((String) b.get(0), b.get(1))
                ))
                .toList()
                .doOnNext(l -> Logger.v(TAG, l.toString()))
                .concatMap(l -> Observable.just(new HashMap<String, Object>()).concatMap(hm ->
                        Observable.from(l).doOnNext(x -> hm.putAll(x))
                                .last()
                                .map((map) -> hm)
                ))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(events::onNext);
    }

    public static boolean isInterstitialReady() {
        return interstitialReady.getValue();
    }

    public static void showInterstitial() {
        publish("show_interstitial");
    }

    /**
     * Narrows the cached Long with intValue, so values beyond the int range wrap.
     */
    public static int timeAfterInterstitial() {
        return interstitialAfterTime.getValue().intValue();
    }

    public static int getCurrentInterstitialDelay() {
        return currentInterstitialDelay.getValue().intValue();
    }

    /**
     * Rejects values below 10 without publishing. For 30 it publishes value 30L and returns true;
     * getCurrentInterstitialDelay only changes once a set_current_interstitial_delay event
     * arrives.
     */
    public static boolean setInterstitialDelay(int seconds) {
        if (seconds >= 10) {
            publish("set_interstitial_delay", "value", (long)seconds);
            return true;
        } else {
            return false;
        }
    }

    public static void setUserInfoAppListener(UserInfoAppListener appListener) {
        userInfoAppListener = appListener;
    }

    public static void setInnerInAppAppListener(InnerInappAppListener appListener) {
        innerInappAppListener = appListener;
    }

    /**
     * Scene and application lifecycle calls only publish their id with no payload and expect no
     * reply.
     */
    public static void newScene() {
        publish("on_new_scene");
    }

    public static void pauseScene() {
        publish("on_pause_scene");
    }

    public static void resumeScene() {
        publish("on_resume_scene");
    }

    public static void applicationInactive() {
        publish("on_application_inactive");
    }

    /**
     * These three timings each come from getRandomInRange(7, 14), so they fall between 7 and 13
     * inclusive and differ per call.
     */
    public static int getCheckingForUpdateTime() {
        return getRandomInRange(7, 14);
    }

    public static int getDownloadingTime() {
        return getRandomInRange(7, 14);
    }

    public static int getInstallingTime() {
        return getRandomInRange(7, 14);
    }

    /**
     * The upper bound is exclusive: nextInt(to - from) returns 0 to to-from-1, so (7, 14) yields 7
     * to 13. to must exceed from, because nextInt rejects a bound of zero or less.
     */
    public static int getRandomInRange(int from, int to) {
        return new Random().nextInt((to - from)) + from;
    }

    public static int getBannerWidth() {
        return bannerWidth.getValue();
    }

    public static int getBannerHeight() {
        return bannerHeight.getValue();
    }

    /**
     * Null is ignored and keeps the current listener, so this setter cannot clear it.
     * addAdListener with banner calls this too, replacing any custom listener set here.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static void setBannerListener(BannerListener bannerListener) {
        if (bannerListener != null) {
            Event.bannerListener = bannerListener;
        }
    }

    /**
     * Reads the same flag as isInterstitialReady.
     */
    @Deprecated
    public static boolean isInterstitialLoaded() {
        return interstitialReady.getValue();
    }

    /**
     * Null is ignored; addAdListener with interstitial reinstalls the forwarding listener over any
     * custom one.
     */
    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        if (interstitialListener != null) {
            Event.interstitialListener = interstitialListener;
        }
    }

    public static boolean isRewardedVideoReady() {
        return rewardedReady.getValue();
    }

    public static void showRewardedVideo() {
        publish("show_rewarded");
    }

    /**
     * Null is ignored; addAdListener with rewardedVideo reinstalls the forwarding listener over
     * any custom one.
     */
    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        if (rewardedVideoListener != null) {
            Event.rewardedVideoListener = rewardedVideoListener;
        }
    }

    public static boolean isFlexReady() {
        return flexReady.getValue();
    }

    public static void showFlex() {
        publish("show_flex");
    }

    public static void closeFlex() {
        publish("close_flex");
    }

    public static int getFlexHeight() {
        return flexHeight.getValue();
    }

    public static int getFlexWidth() {
        return flexWidth.getValue();
    }

    /**
     * Null is ignored, so once set the flex listener can only be replaced, not removed.
     */
    public static void setFlexListener(FlexListener flexListener) {
        if (flexListener != null) {
            Event.flexListener = flexListener;
        }
    }

    public static boolean isAdDisabled() {
        return adDisabled.getValue();
    }

    /**
     * If ads are already disabled the callback gets that text at once. Otherwise a one-shot wait
     * for ad_disabled is set up first, then the request is published, and the callback gets
     * success when the reply comes; with no reply there is no callback.
     */
    @SuppressWarnings("unused")
    public static void disableAd(String callbackGameObject, String callbackMethod) {
        if (adDisabled.getValue()) {
            sendToUnity(callbackGameObject, callbackMethod, "Ad already disabled");
        } else {
            subscribe("ad_disabled")
                    .take(1)
                    .subscribe(x ->
                                    sendToUnity(callbackGameObject, callbackMethod, "success"),
                            e -> {
                                throw new OnErrorNotImplementedException(e);
                            });
            publish("disable_ad");
        }
    }

    /**
     * take(1) comes before the null filter, so with a null listener the first ad_disabled is still
     * consumed and nothing is called. The listener from setDisabledAdListener also fires for the
     * same event through init.
     */
    public static void disableAd(DisableAdListener listener) {
        if (adDisabled.getValue()) {
            if (listener != null) listener.onAdDisableError("Ad already disabled");
        } else {
            subscribe("ad_disabled")
                    .take(1)
                    .filter(x -> listener != null)
                    .subscribe(x -> listener.onAdDisabled(),
                            e -> {
                                throw new OnErrorNotImplementedException(e);
                            });
            publish("disable_ad");
        }
    }

    /**
     * Runs the same request with a no-op listener, so neither success nor the already-disabled
     * error is reported.
     */
    public static void disableAd() {
        disableAd(new DisableAdListener() {
            @Override
            public void onAdDisabled() {}

            @Override
            public void onAdDisableError(String error) {}
        });
    }

    public static void setDisabledAdListener(DisableAdListener listener) {
        if (listener != null) {
            disableAdListener = listener;
        }
    }

    /**
     * Mirror of disableAd with game object callbacks: the already-enabled text is sent at once,
     * otherwise success follows the first ad_enabled.
     */
    @SuppressWarnings("unused")
    public static void enableAd(String callbackGameObject, String callbackMethod) {
        if (!adDisabled.getValue()) {
            sendToUnity(callbackGameObject, callbackMethod, "Ad already enabled");
        } else {
            subscribe("ad_enabled")
                    .take(1)
                    .subscribe(x ->
                            sendToUnity(callbackGameObject, callbackMethod, "success"));
            publish("enable_ad");
        }
    }

    @SuppressWarnings("unused")
    public static void enableAd(EnableAdListener listener) {
        if (!adDisabled.getValue()) {
            if (listener != null) listener.onAdEnableError("Ad already enabled");
        } else {
            subscribe("ad_enabled")
                    .take(1)
                    .filter(x -> listener != null)
                    .subscribe(x -> listener.onAdEnabled());
            publish("enable_ad");
        }
    }

    public static void setEnabledAdListener(EnableAdListener listener) {
        if (listener != null) {
            enableAdListener = listener;
        }
    }

    /**
     * Every call adds a subscription to cross_clicked that is never limited, so after two calls
     * each click sends two empty-string messages to the callback.
     */
    @SuppressWarnings("unused")
    public static void enableCross(String callbackGameObject, String callbackMethod) {
        publish("enable_cross");
        subscribe("cross_clicked")
                .subscribe(x ->
                        sendToUnity(callbackGameObject, callbackMethod, ""), e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    /**
     * Sends the flag as a Boolean under value; no reply is awaited.
     */
    public static void setBannerVisible(boolean visible) {
        publish("banner_visible", "value", visible);
    }

    /**
     * A null listener keeps the stored crossListener but is still passed to crossAppListener, and
     * enableCross is called on it on every call; without a crossAppListener only the local field
     * changes.
     */
    @SuppressWarnings("unused")
    public static void setCrossListener(CrossListener listener) {
        if (listener != null) {
            crossListener = listener;
        }
        if (crossAppListener != null) {
            crossAppListener.setCrossListener(listener);
            crossAppListener.enableCross();
        }
    }

    @SuppressWarnings("unused")
    public static void setCrossAppListener(CrossAppListener listener) {
        crossAppListener = listener;
    }

    /**
     * Does nothing until setUserInfoAppListener has supplied a listener.
     */
    @SuppressWarnings("unused")
    public static void setUserInfo(String userInfo) {
        if (userInfoAppListener != null) {
            userInfoAppListener.onSetUserInfo(userInfo);
        }
    }

    @Deprecated
    public static void showAutoInApp() {
        if (innerInappAppListener != null) {
            innerInappAppListener.showAutoInApp();
        }
    }

    /**
     * Calls the same showAutoInApp as the deprecated method and, like it, does nothing without an
     * in-app app listener.
     */
    public static void showInnerInApp() {
        if (innerInappAppListener != null) {
            innerInappAppListener.showAutoInApp();
        }
    }

    /**
     * Forwarded only when an in-app app listener is already set; otherwise the listener is
     * dropped, so setInnerInAppAppListener must come first, including for addAdListener with
     * innerInApp.
     */
    public static void setInnerInAppListener(InnerInappListener listener) {
        if (innerInappAppListener != null) {
            innerInappAppListener.setInnerInAppListener(listener);
        }
    }

    /**
     * Unlike most setters this accepts null, which stops share callbacks because init filters on a
     * non-null listener.
     */
    public static void setShareListener(ShareListener s) {
        shareListener = s;
    }

    public static String getSocialNetworks() {
        return socialNetwork.getValue();
    }

    /**
     * Publishes the network name under value and the caller's parameter map under map.
     */
    public static void share(String networkName, Map<String, String> shareParams) {
        publish("share", "value", networkName,
                "map", shareParams);
    }

    public static void setInternetConnectionListener(InternetConnectionListener listener) {
        internetConnectionListener = listener;
    }

    /**
     * Nothing is published without a listener; only an error is logged. Otherwise the current
     * listener object travels in the map with the url, and value single marks a one-off check.
     */
    public static void checkInternetAccess(String url) {
        if (internetConnectionListener != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            params.put("listener", internetConnectionListener);
            publish("internet_check", "value", "single",
                    "map", params);
        } else {
            Logger.e(TAG, "internetConnectionListener is null");
        }
    }

    /**
     * value periodic marks repeated checks; timeInterval is passed through as given without
     * validation.
     */
    public static void startInternetChecking(String url, int timeInterval) {
        if (internetConnectionListener != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            params.put("timeInterval", timeInterval);
            params.put("listener", internetConnectionListener);
            publish("internet_check", "value", "periodic",
                    "map", params);
        } else {
            Logger.e(TAG, "internetConnectionListener is null");
        }
    }

    /**
     * value stop carries only the listener, with no url.
     */
    public static void stopInternetChecking() {
        if (internetConnectionListener != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("listener", internetConnectionListener);
            publish("internet_check", "value", "stop",
                    "map", params);
        } else {
            Logger.e(TAG, "internetConnectionListener is null");
        }
    }

    /**
     * Reports the first policy_error after this call as onPolicyError with type base. Each call
     * adds another one-shot wait, and it stays pending until an error arrives.
     */
    public static void showPolicyContent() {
        subscribe("policy_error")
                .take(1)
                .filter(a -> policyListener.getValue() != null)
                .subscribe(t -> policyListener.getValue().onPolicyError("base"));

        publish("show_policy_content");
    }

    /**
     * takeUntil drops the wait once policy_shown arrives, so only an error before the content
     * shows is reported, with type register.
     */
    public static void showRegisterPolicyContent() {
        subscribe("policy_error")
                .takeUntil(subscribe("policy_shown"))
                .take(1)
                .filter(a -> policyListener.getValue() != null)
                .subscribe(t -> policyListener.getValue().onPolicyError("register"));

        publish("show_register_policy_content");
    }

    public static String getRegisterText() {
        return registerText.getValue();
    }

    public static String getPrivacyUrl() {
        return privacyUrl.getValue();
    }

    public static String getEulaUrl() {
        return eulaUrl.getValue();
    }

    public static String getTosUrl() {
        return tosUrl.getValue();
    }

    public static boolean isPolicyReady() {
        return policyReadyStatus.getValue();
    }

    /**
     * Emitting here starts or re-triggers the combineLatest pipelines in init, replaying the
     * latest policy events to the new listener.
     */
    public static void setPolicyListener(PolicyListener l) {
        policyListener.onNext(l);
    }

    /**
     * The type is matched case-insensitively, so BANNER and banner both work. The name joins that
     * type's set, duplicates ignored, and the type's forwarding listener is installed, replacing
     * any custom one. Empty or null input or an unknown type such as video returns false and
     * changes nothing.
     */
    public static boolean addAdListener(String gameObject, String type) {
        boolean result = true;

        if (Strings.isStringEmptyOrNull(gameObject) || Strings.isStringEmptyOrNull(type)) {
            result = false;
        } else {
            if (type.equalsIgnoreCase(AdType.banner.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as banner listener");
                bannerListenerGameObjects.add(gameObject);
                setBannerListener(bannerUnityListener);
            } else if (type.equalsIgnoreCase(AdType.interstitial.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as interstitial listener");
                interstitialListenerGameObjects.add(gameObject);
                setInterstitialListener(interstitialUnityListener);
            } else if (type.equalsIgnoreCase(AdType.rewardedVideo.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as rewarded video listener");
                rewardedVideoListenerGameObjects.add(gameObject);
                setRewardedVideoListener(rewardedVideoUnityListener);
            } else if (type.equalsIgnoreCase(AdType.innerInApp.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as inner innap listener");
                innerInappListnerGameObjects.add(gameObject);
                // The name is added either way, but the forwarder is handed over only if an in-app
                // app listener is already set.
                setInnerInAppListener(innerInAppUnityListener);
            } else if (type.equalsIgnoreCase(AdType.sharing.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as share listener");
                shareListnerGameObjects.add(gameObject);
                setShareListener(shareUnityListener);
            } else if (type.equalsIgnoreCase(AdType.internet.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as share listener");
                internetConnectionListnerGameObjects.add(gameObject);
                // Replaces any internet listener set directly, so later connection checks pass
                // this forwarding listener in their maps.
                setInternetConnectionListener(internetConnectionUnityListener);
            } else if (type.equalsIgnoreCase(AdType.flex.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as flex listener");
                flexListnerGameObjects.add(gameObject);
                setFlexListener(flexUnityListener);
            } else if (type.equalsIgnoreCase(AdType.policy.name())) {
                Logger.d(TAG, "Add " + gameObject + " gameObject as policy listener");
                policyListnerGameObjects.add(gameObject);
                // Emits the policy forwarder into policyListener, which also replays the latest
                // policy events to it.
                setPolicyListener(policyUnityListener);
            } else {
                Logger.w(TAG, "GameObject " + gameObject + " has incorrect banner type!!!");
                result = false;
            }
        }

        return result;
    }

    /**
     * Only removes the name; the forwarding listener stays installed and keeps sending to the
     * remaining names. Returns true even if the name was not registered, and false only for empty
     * input or an unknown type.
     */
    public static boolean removeAdListener(String gameObject, String type) {
        boolean result = true;

        if (Strings.isStringEmptyOrNull(gameObject) || Strings.isStringEmptyOrNull(type)) {
            result = false;
        } else {
            if (type.equalsIgnoreCase(AdType.banner.name())) {
                bannerListenerGameObjects.remove(gameObject);
                Logger.d(TAG, "Banner GameObject " + gameObject + " removed");
            } else if (type.equalsIgnoreCase(AdType.interstitial.name())) {
                interstitialListenerGameObjects.remove(gameObject);
                Logger.d(TAG, "Interstitial GameObject " + gameObject + " removed");
            } else if (type.equalsIgnoreCase(AdType.rewardedVideo.name())) {
                rewardedVideoListenerGameObjects.remove(gameObject);
                Logger.d(TAG, "RewardedVideo GameObject " + gameObject + " removed");
            } else if (type.equalsIgnoreCase(AdType.innerInApp.name())) {
                innerInappListnerGameObjects.remove(gameObject);
                Logger.d(TAG, "InnerInApp GameObject" + gameObject + " removed");
            } else if (type.equalsIgnoreCase(AdType.sharing.name())) {
                shareListnerGameObjects.remove(gameObject);
                Logger.d(TAG, "Share GameObject" + gameObject + " removed");
            } else if (type.equalsIgnoreCase(AdType.internet.name())) {
                internetConnectionListnerGameObjects.remove(gameObject);
                Logger.d(TAG, "Internet GameObject" + gameObject + " removed");
            } else if (type.equalsIgnoreCase(AdType.flex.name())) {
                flexListnerGameObjects.remove(gameObject);
                Logger.d(TAG, "Flex GameObject" + gameObject + " removed");
            } else if (type.equalsIgnoreCase(AdType.policy.name())) {
                policyListnerGameObjects.remove(gameObject);
                Logger.d(TAG, "Policy GameObject" + gameObject + " removed");
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Example: (accepted, "base") gives event accepted and type base, while (shown, "") gives only
     * event shown. type must not be null, since equals is called on it.
     */
    private static String generatePolicyJson(AdEvent event, String type) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put(AD_EVENT_FIELD, event.name());

            if (!type.equals("")) {
                jsonObject.put(TYPE_FIELD, type);
            }
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        return jsonObject.toString();
    }

    private static String generateShareJson(String nameNetworks, AdEvent event) {
        return generateShareJson(nameNetworks, event, null);
    }

    /**
     * errorText is always present: a failure gives network, result error and the text, while other
     * results get an empty errorText, so receivers can read the field unconditionally.
     */
    private static String generateShareJson(String nameNetworks, AdEvent event, String errorText) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put(SHARE_NETWORK, nameNetworks);
            jsonObject.put(SHARE_RESULT, event.name());

            if (errorText != null) {
                jsonObject.put(SHARE_ERROR_TEXT, errorText);
            } else {
                jsonObject.put(SHARE_ERROR_TEXT, "");
            }
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        return jsonObject.toString();
    }

    private static String generateJson(AdType type, AdEvent event) {
        return generateJson(type, event, null);
    }

    /**
     * jsonObject is created before any put, so if a put fails the object built so far is still
     * returned after logging. A non-null data object is nested whole under data.
     */
    private static String generateJson(AdType type, AdEvent event, JSONObject data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(BANNER_TYPE_FIELD, type.name());
            jsonObject.put(AD_EVENT_FIELD, event.name());

            if (data != null) {
                jsonObject.put(DATA_FIELD, data);
            }
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        return jsonObject.toString();
    }

    /**
     * Calls the static UnitySendMessage through reflection, so this class compiles without the
     * Unity player on the classpath. Empty or null names return before logging. Any failure,
     * including the class being absent, is logged and swallowed, so callers never see an exception
     * and the message is lost.
     */
    private static void sendToUnity(final String callbackGameObject, final String callbackMethod, final String message) {
        if (Strings.isStringEmptyOrNull(callbackGameObject) || Strings.isStringEmptyOrNull(callbackMethod)) {
            // If gameobject or callback method names are invalid do nothing
            return;
        }
        Logger.d(TAG, "Call Unity method '" + callbackMethod + "' on '" + callbackGameObject + "' gameObject with message '" + message + "'");
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unitySendMessage.invoke(null, callbackGameObject, callbackMethod, message);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }
}
