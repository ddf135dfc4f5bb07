/*
 * Adapter that fills each row of a share dialog from a list of ResolveInfo entries, showing the
 * target's label and icon. Rows are inflated from one item layout and reused when possible. Icons
 * are loaded from the target app's own resources when it names an icon resource, otherwise from
 * the PackageManager.
 */
package com.melsavio.browser_lite.view.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

import java.util.List;

class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {

    private final LayoutInflater inflater;
    private final PackageManager packageManager;

    public ShareTargetAdapter(Context context, PackageManager packageManager, List<ResolveInfo> resolveInfos) {
        super(context, R.layout.share_dialog_item, resolveInfos);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.packageManager = packageManager;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is given; because both label and icon are set on every
        // call, no value from an earlier position is left in it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.share_dialog_item, parent, false);
        }

        TextView label = convertView.findViewById(R.id.text);
        ImageView icon = convertView.findViewById(R.id.icon);

        label.setText(getItem(position).loadLabel(packageManager));
        icon.setImageDrawable(getAppIcon(getItem(position)));

        return convertView;
    }

    private Drawable getAppIcon(final ResolveInfo info) {
        try {
            // A resource id of 0 means the entry names no icon of its own, so loadIcon below
            // supplies one.
            final int iconResId = info.getIconResource();
            if (iconResId != 0) {
                final String pkgName = info.activityInfo.packageName;
                // Throws NameNotFoundException if the package is not installed; the catch then
                // falls through to loadIcon.
                final Resources resources = packageManager.getResourcesForApplication(pkgName);
                return resources.getDrawable(iconResId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the default icon
        }

        return info.loadIcon(packageManager);
    }
}
