/*
 * Binds an array of ResolveInfo entries, typed as Object, to list rows inflated from
 * share_intent_item. Rows passed back in as convertView are reused.
 */
package ca.dalviro.android.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalviro.android.R;

/**
 * Rows of a "share via" list: the icon and name of each app (ResolveInfo) that can receive the
 * shared text.
 */
public class ShareIntentAdapter extends ArrayAdapter<Object> {

    /**
     * Kept as an Activity for its layout inflater and package manager.
     */
    private Activity context;

    public ShareIntentAdapter(Activity context, Object[] items) {
        super(context, R.layout.share_intent_item, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passing parent with false applies the parent's layout params without attaching the
            // row, which the list does itself.
            view = context.getLayoutInflater().inflate(R.layout.share_intent_item, parent, false);
        }
        // A ClassCastException is thrown here if the array holds anything other than ResolveInfo.
        ResolveInfo info = (ResolveInfo) getItem(position);
        PackageManager packageManager = context.getPackageManager();
        ImageView icon = (ImageView) view.findViewById(R.id.share_app_icon);
        TextView label = (TextView) view.findViewById(R.id.share_app_label);
        // The icon and label are loaded from the package manager again on every bind, including
        // for reused rows.
        icon.setImageDrawable(info.loadIcon(packageManager));
        label.setText(info.loadLabel(packageManager));
        return view;
    }
}
