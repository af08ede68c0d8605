package com.ralrelio.babysleepsounds;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Registers and unregisters remote control clients with the AudioManager through reflection.
 */
public class RemoteControlHelper {
    /**
     * A reference to the "registerRemoteControlClient" method.
     */
    private static Method registerMethod =  null;

    /**
     * A reference to the "unregisterRemoteControlClient" method.
     */
    private static Method unregisterMethod =  null;

    /**
     * Indicates if the initialization has been completed and RemoteControlHelper is ready to work.
     */
    private static boolean available = false;

    /**
     * Registers a remote control client using reflection.
     *
     * @param audioManager AudioManager to use
     */
    public static void registerRemoteControlClient(AudioManager        audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        // If the reflective lookup failed, both calls do nothing.
        if (!available) {
            return;
        }

        try {
            // Failures during the call are only logged, never propagated.
            registerMethod.invoke(audioManager, remoteControlClient.getActualRemoteControlClientObject());

        } catch (Exception e) {
            Log.e("RemoteControlHelper", e.getMessage(), e);
        }
    }

    /**
     * Unregisters a remote control client using reflection.
     *
     * @param audioManager AudioManager to use
     */
    public static void unregisterRemoteControlClient(AudioManager        audioManager,
                                                     RemoteControlClientCompat remoteControlClient) {
        if (!available) {
            return;
        }

        try {
            // Failures during the call are only logged, never propagated.
            unregisterMethod.invoke(audioManager, remoteControlClient.getActualRemoteControlClientObject());

        } catch (Exception e) {
            Log.e("RemoteControlHelper", e.getMessage(), e);
        }
    }
    static {
        // Looks both methods up once, when the class loads. Any failure leaves available false.
        try {
            Class<?> remoteControlClientClass =
                    RemoteControlClientCompat.getActualRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());

            registerMethod   = AudioManager.class.getMethod(
                    "registerRemoteControlClient",    remoteControlClientClass);
            unregisterMethod = AudioManager.class.getMethod(
                    "unregisterRemoteControlClient",  remoteControlClientClass);

            // Reached only if both lookups succeed.
            available = true;
        } catch (ClassNotFoundException    exception) {
        } catch (NoSuchMethodException     exception) {
        } catch (IllegalArgumentException  exception) {
        } catch (SecurityException         exception) {
        }
    }
}
