/*
 * Lets the user set how the home page looks: a dark or light base, the logo on or off, and a
 * custom background image, with a half-size preview kept in step. Choices are kept in three
 * boolean prefs ("custom_home_color", "custom_home_show_logo", "custom_home_background"), applied
 * to the shared HomeTheme object and posted on RxBus so subscribers can redraw. A new background
 * takes two round trips: the image picker (request 1) hands its URI to cropImage, and the crop
 * result (request 2) is read back from tempUri and saved as "melsavio_root_bg.jpg" in internal
 * files, which initViews loads on later visits. Reset puts all three prefs back to their defaults.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.model.HomeTheme;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.util.RxBus;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.browser_lite.view.swicthview.SwitchButton;

import java.io.File;
import java.io.IOException;

public class CustomHomeActivity extends Activity implements View.OnClickListener {
    private ImageView backIv;
    private ImageView picIv;
    private ImageView picBgIv;

    private RelativeLayout changeBgLayout;
    private RadioGroup colorGroup;
    private RadioButton blackRadio;
    private RadioButton whiteRadio;

    private SwitchButton logoSwitch;
    private RelativeLayout resetLayout;

    /**
     * Portrait screen size set in initViews, with width never above height; it sizes the preview
     * and sets the crop aspect and output size.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * File URI that the crop activity writes its result to, read back in onActivityResult for
     * request 2.
     */
    private Uri tempUri;
    private String tempPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_home);

        initViews();

        tempPath = Environment.getExternalStorageDirectory() +
                "/Android/data/com.melsavio.browser_lite/files/" + "temp.jpg";
        tempUri = Uri.parse("file://" + tempPath);
    }

    private void initViews() {
        backIv = findViewById(R.id.custom_home_back_iv);
        picIv = findViewById(R.id.custom_home_pic_iv);
        picBgIv = findViewById(R.id.custom_home_pic_bg_iv);

        changeBgLayout = findViewById(R.id.custom_home_change_bg_rl);
        colorGroup = findViewById(R.id.custom_home_change_color_rg);
        blackRadio = findViewById(R.id.rb_black);
        whiteRadio = findViewById(R.id.rb_write);

        logoSwitch = findViewById(R.id.custom_home_show_logo_sb);
        resetLayout = findViewById(R.id.custom_home_reset_rl);

        // get screen parameter
        int screen[] = AppUtils.getScreenSize(this);
        screenWidth = screen[0];
        screenHeight = screen[1];
        // Swaps the two values with XOR so they describe portrait whatever the current
        // orientation; 1920 by 1080 becomes width 1080, height 1920 after the three steps.
        if (screenWidth > screenHeight) {
            screenWidth = screenWidth ^ screenHeight;
            screenHeight = screenWidth ^ screenHeight;
            screenWidth = screenWidth ^ screenHeight;
        }
        ViewGroup.LayoutParams layoutParams = picIv.getLayoutParams();
        // Each preview takes half of each screen side and so keeps the screen's shape; a 1080 by
        // 1920 screen gives 540 by 960.
        layoutParams.width = screenWidth / 2;
        layoutParams.height = screenHeight / 2;
        layoutParams = picBgIv.getLayoutParams();
        layoutParams.width = screenWidth / 2;
        layoutParams.height = screenHeight / 2;

        // With no saved prefs the page shows a dark base with the logo. These calls run before the
        // listeners below are attached, so loading the saved state writes no prefs and posts no
        // theme.
        boolean isBlackRoot = PrefsUtil.getBooleanOrDefault(this, "custom_home_color", true);
        whiteRadio.setChecked(!isBlackRoot);
        boolean isShowLogo = PrefsUtil.getBooleanOrDefault(this, "custom_home_show_logo", true);
        logoSwitch.setChecked(isShowLogo);
        setHomeBackground(isBlackRoot, isShowLogo);

        // The custom image is shown only when the pref says one was saved and the file both exists
        // and decodes; every other case falls back to the plain root_bg color. The decoded
        // drawable is also stored on HomeTheme so the shared theme holds the same image.
        if (PrefsUtil.getBooleanOrDefault(this, "custom_home_background", false)) {
            File bgFile = new File(getFilesDir() + "/" + "melsavio_root_bg.jpg");
            if (!bgFile.exists()) {
                picBgIv.setBackgroundResource(R.color.root_bg);
            } else {
                Bitmap bg = BitmapFactory.decodeFile(bgFile.getPath());
                if (bg != null) {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bg);
                    HomeTheme homeTheme = HomeTheme.getInstance(this);
                    homeTheme.background = bd;
                    picBgIv.setImageDrawable(bd);
                } else {
                    picBgIv.setBackgroundResource(R.color.root_bg);
                }
            }
        } else {
            picBgIv.setBackgroundResource(R.color.root_bg);
        }

        // listener
        backIv.setOnClickListener(this);
        changeBgLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);

        colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the black button counts as the light base.
                boolean isBlackRoot = (checkedId == R.id.rb_black) ? true : false;
                // The logo state is read from prefs, not the switch; the switch listener writes
                // that pref on each change, so the two agree.
                boolean isShowLogo = PrefsUtil.getBooleanOrDefault(CustomHomeActivity.this,
                        "custom_home_show_logo", true);
                setHomeBackground(isBlackRoot, isShowLogo);
                PrefsUtil.putBoolean(CustomHomeActivity.this, "custom_home_color", isBlackRoot);
                HomeTheme homeTheme = HomeTheme.getInstance(CustomHomeActivity.this);
                // Gets the inverse of the dark flag, so choosing the light base passes true.
                homeTheme.applyButtonIcons(!isBlackRoot);
                RxBus.getInstance().post(homeTheme);
            }
        });
        logoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isBlackRoot = PrefsUtil.getBooleanOrDefault(CustomHomeActivity.this,
                        "custom_home_color", true);
                setHomeBackground(isBlackRoot, isChecked);
                PrefsUtil.putBoolean(CustomHomeActivity.this, "custom_home_show_logo", isChecked);
                RxBus.getInstance().post(HomeTheme.getInstance(CustomHomeActivity.this));
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_home_back_iv:
                onBackPressed();
                break;

            case R.id.custom_home_change_bg_rl:
                try {
                    // Request code 1 routes the picked image to onActivityResult and on to
                    // cropImage; if no app handles the pick, the exception is swallowed and the
                    // click does nothing.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                
                }
                break;

            case R.id.custom_home_reset_rl:
                EditDialog.show(CustomHomeActivity.this, EditDialog.JS_RESET, "", "", 
                        new EditDialog.OnInputConfirmListener() {
                    
                    @Override
                    public boolean onConfirm(int type, String input, String newInput, boolean open) {
                        // reset
                        StatsHelper.logEvent("key_custom_reset");
                        // Checking the black button fires the color listener when it was not
                        // already checked, and that listener also writes the color pref and posts
                        // the theme.
                        blackRadio.setChecked(true);
                        logoSwitch.setChecked(true);
                        // Both calls are needed because a saved background was shown with
                        // setImageDrawable, which draws over the view's background; the image must
                        // be cleared for root_bg to show.
                        picBgIv.setBackgroundResource(R.color.root_bg);
                        picBgIv.setImageDrawable(null);

                        HomeTheme homeTheme = HomeTheme.getInstance(CustomHomeActivity.this);
                        homeTheme.applyBackground(false);
                        homeTheme.applyButtonIcons(false);
                        RxBus.getInstance().post(homeTheme);

                        // Written after the widget changes, so the defaults stand whatever the
                        // listeners stored a moment earlier.
                        PrefsUtil.putBoolean(CustomHomeActivity.this, "custom_home_color", true);
                        PrefsUtil.putBoolean(CustomHomeActivity.this, "custom_home_show_logo", true);
                        PrefsUtil.putBoolean(CustomHomeActivity.this, "custom_home_background", false);
                        
                        return true;
                    }
                });
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The picker's URI goes to the crop step, which writes into tempUri instead of
                    // returning the image.
                    cropImage(data.getData(), tempUri);
                }
                break;

            case 2:
                // A cancelled crop leaves tempUri as an earlier crop wrote it, so only an OK
                // result is read.
                if (resultCode != RESULT_OK) {
                    break;
                }
                try {
                    // Decodes the cropped file from tempUri.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), tempUri);
                    // On success the bitmap is saved under the same name initViews reads, set on
                    // the theme and preview, posted, and the background pref is set so the next
                    // visit loads the file; a null bitmap changes nothing.
                    if (bitmap != null) {
                        // save result as files
                        FileUtils.saveBitmap(bitmap, getFilesDir() + "/" + "melsavio_root_bg.jpg");
                        // apply result
                        HomeTheme homeTheme = HomeTheme.getInstance(this);
                        homeTheme.background = new BitmapDrawable(getResources(), bitmap);
                        homeTheme.applyBackground(true);
                        picBgIv.setImageDrawable(homeTheme.background);
                        RxBus.getInstance().post(homeTheme);
                        // set sp
                        PrefsUtil.putBoolean(CustomHomeActivity.this, "custom_home_background", true);
                        StatsHelper.logEvent("key_custom_change_background");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
        
    }

    /**
     * Picks one of four preview drawables from the two flags; a dark base with the logo off gives
     * home_black_nologo.
     */
    private void setHomeBackground(boolean isBlackRoot, boolean isShowLogo) {
        if (isBlackRoot && isShowLogo) {
            picIv.setBackgroundResource(R.drawable.home_black_logo);
        } else if (isBlackRoot) {
            picIv.setBackgroundResource(R.drawable.home_black_nologo);
        } else if (isShowLogo) {
            picIv.setBackgroundResource(R.drawable.home_white_logo);
        } else {
            picIv.setBackgroundResource(R.drawable.home_white_nologo);
        }
    }

    /**
     * Asks a crop activity to cut the picked image to the screen's shape and write a JPEG to
     * outUri rather than return data, so the result comes back only as a file, read under request
     * code 2. If no activity takes the intent, the exception is swallowed and no result arrives.
     */
    private void cropImage(Uri uri, Uri outUri) {
        try {
            // The aspect comes from AppUtils.getAspectRatio over the portrait size, and the output
            // size equals that size in pixels.
            int[] aspectRatio = AppUtils.getAspectRatio(screenWidth, screenHeight);
            
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", aspectRatio[0]);
            intent.putExtra("aspectY", aspectRatio[1]);

            intent.putExtra("outputX", screenWidth);
            intent.putExtra("outputY", screenHeight);

            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("output", outUri);
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            intent.putExtra("noFaceDetection", true);

            startActivityForResult(intent, 2);
        } catch (Exception e) {

        }
    }

}
