/*
 * Stand-in for Unity's player class, which no registry serves. Event finds it by reflection and
 * calls UnitySendMessage; this one prints each call and keeps it, in order, in messages as
 * "gameObject.method(message)". Not part of the library.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only records and prints, unlike Unity, which messages the GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String call = gameObject + "." + method + "(" + message + ")";
        System.out.println("Unity: " + call);
        messages.add(call);
    }
}
