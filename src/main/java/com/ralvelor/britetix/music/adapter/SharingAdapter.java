/*
 * Lists share targets as rows labelled with the app name of each intent's package. setIntents
 * takes the caller's list and, when asked, puts a blank intent at index 0. getView labels that row
 * with the facebook string instead of an app name. showFacebook lets callers tell whether the
 * first row is this blank entry.
 */
package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetix.sound.R;

import java.util.ArrayList;
import java.util.List;

public class SharingAdapter extends BaseAdapter {

    public SharingAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }
    private static final String TAG = "SharingAdapter";

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * The caller's list, not a copy, so addFacebook inserts into it.
     */
    private List<Intent> mIntents = new ArrayList<Intent>();

    private boolean showFacebook = false;

    static class ViewHolder {
        private TextView name;
    }

    public void setIntents(List<Intent> intents, boolean facebook) {
        mIntents = intents;
        if (facebook) {
            addFacebook();
        }
        // The flag is stored after the insert, and getView relabels position 0 only while it is
        // true.
        showFacebook = facebook;
        notifyDataSetChanged();
    }
    
    public boolean showFacebook() {
        return showFacebook;
    }
    
    private void addFacebook() {
        mIntents.add(0, new Intent());
    }
    
    @Override
    public int getCount() {
        return mIntents.size();
    }

    @Override
    public Object getItem(int position) {
        return mIntents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.row_sharing_intent, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) row
                    .findViewById(R.id.row_name);
            row.setTag(viewHolder);
        }

        Intent intent = (Intent) getItem(position);
        if (intent != null) {
            ViewHolder viewHolder = (ViewHolder) row.getTag();

            // Position 0 is the blank intent only when the flag is on; otherwise it is an ordinary
            // app row.
            if (position == 0 && showFacebook) {
                viewHolder.name.setText(mContext.getString(R.string.facebook));
            }
            else {
                viewHolder.name.setText(getAppName(intent));
            }
        }

        return row;
    }

    /**
     * Looks up the intent's target package; a package the PackageManager cannot find gives
     * "(unknown)".
     */
    private String getAppName(Intent intent) {
        PackageManager pm = mContext.getPackageManager();

        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(intent.getPackage(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // getApplicationLabel returns a CharSequence, so both branches are turned into a String
        // through toString.
        return (ai != null ? pm
                .getApplicationLabel(ai) : "(unknown)").toString();
    }

}
