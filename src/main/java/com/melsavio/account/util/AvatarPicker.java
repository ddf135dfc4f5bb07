/*
 * The constructor starts the system image picker at once, and the host activity has to route its
 * onActivityResult here for anything further to happen. The picked image is decoded, scaled to a
 * fixed square and PNG-encoded; the bytes go Base64 into an "avatar" field of a JSON body that
 * RequestEncoder encodes before ApiClient sends it to the profile update path with the stored
 * account's token. On success the returned JSON updates and re-saves the stored UserInfo, and the
 * new bitmap is shown inside a white ring.
 */
package com.melsavio.account.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsavio.account.AppResources;
import com.melsavio.account.data.AccountStore;
import com.melsavio.account.data.ApiClient;
import com.melsavio.account.data.ApiRequest;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.ui.UserCenterFragment;
import com.melsavio.common.RequestEncoder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Changes the avatar: lets the user pick an image, sends it (as a small PNG) with a profile
 * update, and shows it in the user centre once the account service has it.
 */
public class AvatarPicker {
    /**
     * Matched in onActivityResult to tell this picker's result from the other results the activity
     * receives.
     */
    public static final int REQUEST_PICK_IMAGE = 0x3a01;
    /**
     * Side, in pixels, of the square the picked image is scaled to before upload.
     */
    private static final int AVATAR_SIZE = 160;

    private final Activity activity;
    private final ImageView imageView;
    private final RelativeLayout frame;

    public AvatarPicker(Activity activity, UserCenterFragment fragment, ImageView imageView,
                        RelativeLayout frame, boolean darkTheme, boolean fromImage) {
        this.activity = activity;
        this.imageView = imageView;
        this.frame = frame;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // Any app that serves images can answer, and the result comes back to the activity, not to
        // this object.
        activity.startActivityForResult(pick, REQUEST_PICK_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request's result or an intent without a content URI ends the
        // flow without any message.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap picked;
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            // Data that cannot be decoded yields null rather than an exception, which the check
            // below handles.
            picked = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (picked == null) {
            return;
        }
        // Scaling to 160 by 160 ignores the aspect ratio, so a 320 by 160 picture is squeezed to
        // half its width.
        final Bitmap avatar = Bitmap.createScaledBitmap(picked, AVATAR_SIZE, AVATAR_SIZE, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 does not change the bytes.
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        final UserInfo userInfo = AccountStore.getAccount(activity);
        // Without a stored account there is no token, so nothing is sent.
        if (userInfo == null) {
            return;
        }
        ApiRequest request = new ApiRequest();
        request.path = "/v1/user/profile/update";
        request.accessToken = userInfo.accessToken;
        request.authRequired = true;
        try {
            JSONObject body = new JSONObject();
            // NO_WRAP keeps the Base64 text on one line, without the line breaks the DEFAULT flag
            // inserts.
            body.put("avatar", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            request.body = new RequestEncoder().encode(activity, body.toString()).getBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new ApiClient(activity, request, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    // A response that cannot be parsed is only logged; the user info is still
                    // saved and the new avatar still shown.
                    userInfo.update(new JSONObject(json));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AccountStore.save(activity, userInfo);
                // The ring is drawn only on success, so the old avatar and frame stay in place
                // after a failure.
                int strokeWidth = activity.getResources().getDimensionPixelSize(AppResources.Dimen.circle_avatar_frame_stroke_more_width);
                AccountUtils.applyAvatarFrame(avatar, imageView, frame, Color.WHITE, strokeWidth);
            }

            @Override
            public void onFailure(String errorCode) {
                AccountUtils.showError(activity, errorCode);
            }
        });
    }

    /** The image is picked through the system picker, which needs no permission. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
