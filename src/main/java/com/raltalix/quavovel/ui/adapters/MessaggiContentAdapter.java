/*
 * Shows push messages as swipeable rows with a subject, a sent time and a delete action that a
 * swipe reveals. getView builds each row from the PushMessage at its position. It picks the row
 * colour from the theme, the message's read state and the ids held in the application data, and
 * wires the delete button to a confirmation dialog. Confirming deletes the message through the
 * app's push provider and removes it from the adapter; declining closes the swipe.
 */
package com.raltalix.quavovel.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.Date;
import java.util.List;

public class MessaggiContentAdapter extends ArrayAdapter<PushMessage> {
    private static final String TAG="TAG_MESSAGE";
    private int layout;
    private Quavovel quavovel;
    private Handler handler;
    private boolean imageVisible;

    public MessaggiContentAdapter(Context context, int resource,List<PushMessage> objects, Handler handler) {
        super(context, resource, objects);
        quavovel= (Quavovel) context.getApplicationContext();
        layout=resource;
        this.handler=handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;


        // A fresh row is inflated on every call, with no view recycling, so the listeners and
        // colours set below never carry over from another message.
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view=inflater.inflate(layout,parent,false);

        // The root of the row layout must be a SwipeLayout, or this cast fails.
        final SwipeLayout swipeView=(SwipeLayout)view;
        TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
        TextView tvTesto = (TextView) view.findViewById(R.id.tvTesto);

        // PullOut mode slides the hidden delete view in alongside the row surface.
        swipeView.setShowMode(SwipeLayout.ShowMode.PullOut);

        // The listener only logs; it takes no action at any swipe stage.
        swipeView.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout wipeLayout) {
                //when the SurfaceView totally cover the BottomView.
            }

            @Override
            public void onUpdate(SwipeLayout wipeLayout, int leftOffset, int topOffset) {
                //you are swiping.
                Log.i(TAG, "on swiping");
            }

            @Override
            public void onStartOpen(SwipeLayout wipeLayout) {
                Log.i(TAG, "on start open");
            }

            @Override
            public void onHandRelease(SwipeLayout wipeLayout, float xvel, float yvel) {
                //when user's hand released.
            }

            @Override
            public void onOpen(SwipeLayout wipeLayout) {
                //when the BottomView totally show.
            }

            @Override
            public void onStartClose(SwipeLayout wipeLayout) {
                Log.i(TAG,"the BottomView totally close");
            }
        });


        final PushMessage item=getItem(position);
        tvTitolo.setText(item.getSubject());

        String text = getContext().getResources().getString(R.string.inviato_il);
        // Messages created after Utility.truncDate applied to now show only the time; older ones
        // show the date followed by the time, both in the device's formats.
        if (Utility.truncDate(new Date()).before(item.getCreatedAt())) {
            text += ": " + DateFormat.getTimeFormat(view.getContext()).format(item.getCreatedAt());
        } else {
            text += ": " + DateFormat.getDateFormat(view.getContext()).format(item.getCreatedAt());
            text += ", " + DateFormat.getTimeFormat(view.getContext()).format(item.getCreatedAt());
        }
        tvTesto.setText(text);

        // Unread subjects are bold.
        if (item.isRead()) {
            tvTitolo.setTypeface(null, Typeface.NORMAL);
        } else  {
            tvTitolo.setTypeface(null, Typeface.BOLD);
        }

        // The theme's cell drawable is recoloured for each message; when it is null, no colour is
        // set and the row gets a null background.
        GradientDrawable gd = (GradientDrawable) ThemeSettings.Cell.getBackgroundDrawable(quavovel);
        long id_cliente = 0l;
        // If the client id cannot be read it stays 0, so the special colour below is not used.
        try {
            id_cliente = quavovel.getApplicationData().ID_CLIENTE();
        } catch (Exception e) { }
        if (gd != null) {
            // For client 21, messages with no read time get a fixed colour. Otherwise read
            // messages take the light fill and unread ones the normal fill.
            if (item.getReadOn() == null && id_cliente == 21l) {
                gd.setColor(Color.parseColor("#6ea894")); // nuovo messaggio non ancora aperto
            } else if (item.isRead()) {
                gd.setColor(ThemeSettings.Cell.fillColorLight(quavovel)); // ok, spento
            } else {
                gd.setColor(ThemeSettings.Cell.fillColor(quavovel)); // ok, acceso
            }
        }
        // For event 145 the arrow is shown, and read messages get the theme fill colour at alpha
        // 0x19 (about 10 percent opacity), e.g. a fill of 0x336699 becomes #19336699.
        if (quavovel.getApplicationData().ID_EVENTO() == 145l) {
            view.findViewById(R.id.ivFreccia).setVisibility(View.VISIBLE);
            if (item.isRead()) {
                int c = ThemeSettings.Cell.fillColor(quavovel);
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                c =  Color.parseColor(String.format("#%02X%02X%02X%02X", 0x19, r, g, b));

                if (gd != null) {
                    if (item.getReadOn() != null)
                        gd.setColor(ThemeSettings.Cell.fillColorLight(quavovel));
                    gd.setColor(c);
                }
            }
        }

        // Uses setBackgroundDrawable below API level 23 (M) and setBackground from 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setBackgroundDrawable(gd);
        } else {
            view.setBackground(gd);
        }

        if (imageVisible)
            view.findViewById(R.id.ivImage).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.ivImage).setVisibility(View.GONE);

        // For event 222 the subject, the text and the arrow are set to white. If the arrow is not
        // a TextAwesome, the cast throws and the exception is ignored.
        if (quavovel.getApplicationData().ID_EVENTO()==222l) {

            try {
                tvTitolo.setTextColor(0xFFFFFFFF);
                tvTesto.setTextColor(0xFFFFFFFF);
                ((TextAwesome)view.findViewById(R.id.ivFreccia)).setTextColor(0xFFFFFFFF);
            } catch (Exception e) { }
        }

        // The delete confirmation cannot be dismissed by the back key or an outside tap, so one of
        // the two buttons must be chosen.
        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
                ad.setCancelable(false).setTitle(R.string.app_name)
                        .setMessage(R.string.delete_message_confirm)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes asks the push provider to delete the message by its object id, then
                        // remove() drops it from the adapter, which refreshes the list.
                        dialog.dismiss();
                        ((Quavovel)getContext().getApplicationContext()).getPushProvider().deleteMessageAsync(item.getObjectId());
                        remove(item);
                    }
                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No closes the swipe so the row returns to its normal state.
                                dialog.dismiss();
                                swipeView.close();
                            }
                        });

                ad.create().show();
            }
        });

        // The theme text colour is applied to every text in the row first, and the delete icon is
        // set to white after it so that colour is not overridden.
        Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(quavovel));
        ((TextAwesome)view.findViewById(R.id.ta_ic_delete)).setTextColor(Color.WHITE);

        return view;
    }



}
