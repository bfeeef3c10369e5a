// Stand-in for Unity's UnityPlayer: the game that hosts this SDK is not part of this project.
// It holds the game's activity and keeps every message the SDK sends to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** What the game received, each entry {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
    }
}
