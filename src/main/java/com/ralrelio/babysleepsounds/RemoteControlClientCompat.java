package com.ralrelio.babysleepsounds;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the platform's (deprecated) RemoteControlClient that shows the lock-screen artwork.
 * RemoteControlHelper registers {@link #getActualRemoteControlClientObject()} with the AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        client = new RemoteControlClient(pendingIntent);
    }

    /** The class RemoteControlHelper looks the AudioManager methods up with. */
    public static Class<?> getActualRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    public Object getActualRemoteControlClientObject() {
        return client;
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    /** Edits the client's metadata; {@link #apply()} sends it. */
    public static class MetadataEditorCompat {
        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /** {@code key} 100 = artwork (RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK). */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
