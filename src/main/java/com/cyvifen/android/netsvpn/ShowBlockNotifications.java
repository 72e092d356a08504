/*
 * Activity that lists the entries recorded in the shared UserNotification singleton, one row per
 * app showing icon, app name and latest message. The adapter is rebuilt from the live entries
 * Vector on create and on every resume, so entries recorded while the screen was hidden appear on
 * return. Tapping a row starts the intent saved with that entry. Errors during setup, clicks and
 * row binding are caught and ignored.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.utils.Utils;
import theme.ThemeColors;

import java.util.Vector;

public class ShowBlockNotifications extends ListActivity {
    /**
     * Built over the singleton's Vector itself, not a copy, so rows and entry indexes refer to the
     * same list.
     */
    ArrayAdapter adapter;

    private void refreshList() {
        adapter = new NotificationAdapter(this, UserNotification.getInstance().getEntries());
        setListAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Registers this screen with HiddenActivity; onPause reports back through markPaused.
            HiddenActivity.addActivity(this);
            setContentView(R.layout.blocked_apps);
            CyviFenApplication.HeaderHelper.setLogoImage(findViewById(R.id.main_header));
            refreshList();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // position indexes the same Vector the adapter shows; an out-of-range index makes
            // getEntry return null, and the failure that follows is swallowed.
            UserNotification.NotificationEntry entry = UserNotification.getInstance().getEntry(position);
            Utils.startActivity(this, entry.intent);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        HiddenActivity.markPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the adapter picks up entries added or removed by UserNotification while the
        // activity was in the background.
        refreshList();
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;
        TextView description;
    }

    class NotificationAdapter extends ArrayAdapter {
        private final Context context;
        private final Vector items;

        NotificationAdapter(Context context, Vector items) {
            super(context, R.layout.rowlayout, items);
            this.context = context;
            this.items = items;
        }

        /**
         * A new row is inflated and tinted with the theme text colour once; a recycled convertView
         * reuses the holder in its tag. If anything fails, the row is returned as far as it got,
         * possibly null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;
            try {
                if (convertView == null) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    rowView = inflater.inflate(R.layout.rowlayout, null);
                    // configure view holder
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.label = (TextView) rowView.findViewById(R.id.label);
                    viewHolder.label.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
                    viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
                    viewHolder.description = (TextView) rowView.findViewById(R.id.description);
                    viewHolder.description.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
                    rowView.setTag(viewHolder);
                } else {
                    rowView = convertView;
                }

                // fill data
                ViewHolder holder = (ViewHolder) rowView.getTag();
                // items is the Vector given to the adapter, so position matches the row being
                // drawn.
                UserNotification.NotificationEntry entry = (UserNotification.NotificationEntry) items.get(position);
                holder.label.setText(entry.appName);
                holder.icon.setImageDrawable(entry.icon);
                holder.description.setText(entry.text);
            } catch (Exception e) {
            }
            return rowView;
        }
    }
}
