/*
 * Lists the active beacon check-in sessions, each with a red or green marker showing whether it is
 * logged, and sends a chosen session to its login status screen. When the user id is 0 or below
 * the route goes through LoginActivity instead, with the target class name in "clazz". onStart
 * reloads the sessions on every start: with none it shows a message, and with exactly one it skips
 * the list, opens that session and closes this screen. The item click listener and the
 * single-session path build the same intent.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

import java.util.List;

public class BeaconSessionListActivity extends DeaActivity {

    private TextView tvTitolo;
    /**
     * Gets its adapter only in onStart, when there are two or more sessions.
     */
    private ListView lvList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_list);

        lvList = (ListView) findViewById(R.id.lvList);
        tvTitolo = (TextView) findViewById(R.id.tvTitoloList);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SessioneCheckin sessione = (SessioneCheckin) parent.getItemAtPosition(position);
                Intent intent;
                // A user id of 0 or less counts as not logged in.
                if (getQuavovelContext().getApplicationData().ID_USER() <= 0L) {
                    intent = new Intent(BeaconSessionListActivity.this, LoginActivity.class);
                    intent.putExtra("clazz", BeaconLoginStatusActivity.class.getName());
                } else {
                    intent = new Intent(BeaconSessionListActivity.this, BeaconLoginStatusActivity.class);
                }

                // Both possible targets receive the session id under "idSessione".
                intent.putExtra("idSessione", sessione.getId());
                startActivity(intent);
            }
        });

        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(rootView, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so logged markers refresh after coming back; with one session this
        // screen starts the next one in its place.
        List<SessioneCheckin> sessioni = getQuavovelContext().getApplicationData().getSessioniAttiveCheckinBeacon();
        if (sessioni.isEmpty()) {
            tvTitolo.setText(R.string.no_sessions_available);
        } else if (sessioni.size() == 1) {

            SessioneCheckin sessione = sessioni.get(0);
            Intent intent;
            if (getQuavovelContext().getApplicationData().ID_USER() <= 0L) {
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("clazz", BeaconLoginStatusActivity.class.getName());
            } else {
                intent = new Intent(this, BeaconLoginStatusActivity.class);
            }

            intent.putExtra("idSessione", sessione.getId());
            startActivity(intent);
            // finish() removes this screen, so going back from the opened screen does not return
            // here and start it again.
            finish();

        } else {
            tvTitolo.setText(R.string.session_list);
            lvList.setAdapter(new BeaconSessionAdapter(sessioni));
        }
    }

    /**
     * Passes 0 as the resource id because getView inflates its own row layout.
     */
    private class BeaconSessionAdapter extends ArrayAdapter<SessioneCheckin> {

        private BeaconSessionAdapter(List<SessioneCheckin> sessioni) {
            super(BeaconSessionListActivity.this, 0, sessioni);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View holder pattern: a row's views are looked up once when it is inflated and kept
            // in its tag for reuse.
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.com_raltalix_session_row_layout, null);
                holder = new ViewHolder();

                holder.tvNome = (TextView) convertView.findViewById(R.id.tvNome);
                holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SessioneCheckin sessione = getItem(position);

            // A null item hides both views instead of binding them.
            if (sessione != null) {
                holder.tvNome.setText(sessione.getNome());

                // The logged state is read again on each bind, so the red or green marker follows
                // the current data.
                boolean isSessionLogged = getQuavovelContext().getApplicationData().isBeaconLogged(sessione.getId());

                if (!isSessionLogged) {
                    holder.ivImage.setImageResource(R.drawable.red);
                } else {
                    holder.ivImage.setImageResource(R.drawable.verde);
                }
                holder.tvNome.setVisibility(View.VISIBLE);
                holder.ivImage.setVisibility(View.VISIBLE);
            } else {
                holder.tvNome.setVisibility(View.GONE);
                holder.ivImage.setVisibility(View.GONE);
            }


            Drawable drawable = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());
            // From API level M the setBackground setter is used; below it, the deprecated one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                convertView.setBackground(drawable);
            } else {
                //noinspection deprecation
                convertView.setBackgroundDrawable(drawable);
            }
            // Text color is applied on every bind because rows are recycled.
            Utility.setViewGroupTextColor((ViewGroup) convertView, ThemeSettings.Cell.textColor(getQuavovelContext()));

            return convertView;
        }
    }


    /**
     * Holds the views of one recycled session row.
     */
    private static class ViewHolder {

        TextView tvNome;
        ImageView ivImage;
    }
}
