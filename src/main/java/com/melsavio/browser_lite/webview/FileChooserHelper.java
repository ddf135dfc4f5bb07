/*
 * Base for file choosers. Subclasses get results through onResult and expose an enabled flag.
 * prependFileIntent puts a content picker for one fixed file manager package ahead of their own
 * intents, when that package can handle it.
 */
package com.melsavio.browser_lite.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * 文件选择的基类
 */
public abstract class FileChooserHelper {
    protected boolean enabled;
    protected Context context;

    public abstract void onResult(int resultCode, Intent data);

    public FileChooserHelper(Context context) {
        // Holds the application context, so the helper keeps no reference to the context it was
        // given.
        this.context = context.getApplicationContext();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * With a resolvable picker, null becomes [picker] and [a, b] becomes [picker, a, b]. Otherwise
     * the input array is returned as is, null included.
     */
    protected Intent[] prependFileIntent(Intent[] intents) {
        Intent intent = createFileIntent();
        if (intent == null) {
            return intents;
        }
        if (intents == null) {
            intents = new Intent[]{intent};
        } else {
            Intent[] newIntents = new Intent[intents.length + 1];
            newIntents[0] = intent;
            System.arraycopy(intents, 0, newIntents, 1, intents.length);
            intents = newIntents;
        }
        return intents;
    }

    private Intent createFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setPackage("com.melsavio.filemanager");
        intent.setType("*/*");
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null) {
            return intent;
        } else {
            return null;
        }
    }
}
