package com.melsavio.browser_lite.download.filetype;

import android.content.Context;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;

public class FileIcons {
    /**
     * fileType is a category name from MimeTypes.getFileType. Only IMAGE, AUDIO, VIDEO and APP get
     * their own icon. A null argument is caught and yields filetype_file.
     */
    public static int getFileIconRes(Context context, String fileType) {
        int resId = R.drawable.filetype_file;
        try {
            String name = "";
            if (fileType.equals("IMAGE")) {
                name = "filetype_image";
            } else if (fileType.equals("AUDIO")) {
                name = "filetype_audio";
            } else if (fileType.equals("VIDEO")) {
                name = "filetype_video";
            } else if (fileType.equals("APP")) {
                name = "filetype_application";
            } else {
                name = "filetype_file";
            }
            // getIdentifier returns 0 for a missing drawable, and then the default resource is
            // kept.
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id != 0) {
                resId = id;
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return resId;
    }
}
