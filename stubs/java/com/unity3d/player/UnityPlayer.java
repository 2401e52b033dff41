/*
 * Stand-in for the Unity engine's player class (Unity is the host program that loads this
 * plug-in; it is not the project's code). It holds the activity Unity runs in and records and
 * prints every message sent to a Unity game object, so that the example and the tests can read
 * or wait for them.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + "(\"" + message + "\")");
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
            messages.notifyAll();
        }
    }

    /**
     * Takes the oldest recorded message as "Method(message)", waiting up to timeoutMillis for
     * one. Null when none came.
     */
    public static String takeMessage(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (messages) {
            while (messages.isEmpty() && System.currentTimeMillis() < end) {
                messages.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            if (messages.isEmpty()) {
                return null;
            }
            String[] m = messages.remove(0);
            return m[1] + "(" + m[2] + ")";
        }
    }

    /** Forgets every recorded message. */
    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
