/*
 * Fetches an avatar and always answers through exactly one of the two callback methods. An empty
 * URL answers at once on the calling thread with the default resource; otherwise a new thread
 * opens the URL, decodes it and posts the result to the main looper. Any failure to read or decode
 * falls back to the default resource.
 */
package com.melsavio.account.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melsavio.account.AppResources;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a user's avatar from its URL in the background; with no URL, or when it cannot be read,
 * the default avatar resource is handed over instead. Callbacks run on the main thread.
 */
public class AvatarLoader {
    public interface AvatarCallback {
        void onBitmapLoaded(Bitmap bitmap);

        void onDefaultAvatar(int resource);
    }

    /**
     * Built once on the main looper, so every post lands on the UI thread whichever thread calls
     * load.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(Context context, final String url, final AvatarCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onDefaultAvatar(AppResources.Drawable.icon_head);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null for data that is not an image, which then takes
                    // the same default path as a failed connection.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A final copy is needed so the posted runnable can capture the result.
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onBitmapLoaded(result);
                        } else {
                            callback.onDefaultAvatar(AppResources.Drawable.icon_head);
                        }
                    }
                });
            }
        }).start();
    }
}
