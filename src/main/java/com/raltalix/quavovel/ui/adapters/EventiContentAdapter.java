/*
 * Shows a list of events as rows with an icon, a name, a date or date range and an optional place,
 * and narrows the list by name through its filter. The constructor keeps a private copy of every
 * event in data and shows the passed list itself through filtered, which getCount, getItem and
 * getItemId all read. getView fills each row from getItem and loads icons through the shared
 * ImageLoader. getFilter matches against data, then publishResults refills filtered. The context
 * must be an Activity, because getView casts it to one to get the screen density.
 */
package com.raltalix.quavovel.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Evento;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EventiContentAdapter extends ArrayAdapter<Evento> {

    /**
     * Layout resource inflated for each new row; the same id is also passed to the ArrayAdapter
     * superclass.
     */
    private int layout;
    /**
     * Full set of events that the filter searches; it is a separate copy, so clearing filtered
     * never loses events.
     */
    private List<Evento> data;
    /**
     * Events currently shown; it starts as the same list object given to the constructor, and
     * publishResults empties and refills it.
     */
    private List<Evento> filtered;
    /**
     * True when at least one event given to the constructor has a non-blank icon name; then every
     * row shows its image slot, otherwise every row hides it.
     */
    private boolean imageVisible;
    private Quavovel quavovel;
    /**
     * Writes the day, the full month name in the default locale and the four-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

    public EventiContentAdapter(Context context, int resource, List<Evento> objects) {
        super(context, resource, objects);
        quavovel = (Quavovel) context.getApplicationContext();
        layout = resource;

        // A null list becomes an empty one so the loop and the copy below can run; the superclass
        // still received the original argument.
        if (objects == null) objects = new ArrayList<>();

        for (Evento e : objects) // controlla se esistono immagini per mostrarle
        {
            // A name that is blank after trimming counts as no icon, the same test getView uses.
            if (e.getIconaEvento() != null && e.getIconaEvento().trim().length() > 0) {
                imageVisible = true;
                break;
            }
        }

        // data gets its own copy while filtered keeps the caller's list, so publishResults can
        // clear filtered and refill it from data.
        data = new ArrayList<Evento>();
        data.addAll(objects);
        filtered = objects;
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Evento getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the event's own id, not its position.
        return getItem(position).getId();
    }

    /**
     * Caches the row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView ivImage;
        View ivFreccia;
        View rlivDinamicRow;
        TextView tvTitolo;
        TextView tvTesto;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi;
        ViewHolder holder;
        // New rows are inflated and get a new holder. Recycled rows reuse their holder and first
        // reset the icon to the wait image, so the previous event's picture does not linger while
        // the new one loads.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // inflate the layout
            vi = inflater.inflate(layout, parent, false);

            holder = new ViewHolder();
            vi.setTag(holder);
            holder.ivImage = (ImageView) vi.findViewById(R.id.ivImage);
            holder.ivFreccia = vi.findViewById(R.id.ivFreccia);
            holder.rlivDinamicRow = vi.findViewById(R.id.rlivDinamicRow);

            holder.tvTitolo = (TextView) vi.findViewById(R.id.tvTitolo);
            holder.tvTesto = (TextView) vi.findViewById(R.id.tvTesto);
        } else {
            vi = convertView;
            holder = (ViewHolder) vi.getTag();

            holder.ivImage.setImageResource(R.drawable.wait);
        }

        Evento e = getItem(position);

        try {
            if (e.getIconaEvento() != null && e.getIconaEvento().trim().length() > 0) {
                // A missing or blank icon name uses the bundled default icon instead; the listener
                // only logs each loading stage.
                String url = Utility.drawableUrl(e.getIconaEvento(), 1);
                ImageLoader.getInstance().displayImage(url, holder.ivImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Log.d("IMAGE_LOADER", "started " + imageUri);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.d("IMAGE_LOADER", "failed " + imageUri + "\n" + failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Log.d("IMAGE_LOADER", "complete " + imageUri);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Log.d("IMAGE_LOADER", "cancelled " + imageUri);
                    }
                });
            } else
                holder.ivImage.setImageResource(R.drawable.icona_default);

        } catch (Exception e1) {
            // Any exception while starting the load also falls back to the default icon.
            e1.printStackTrace();
            holder.ivImage.setImageResource(R.drawable.icona_default);
        }

        holder.tvTitolo.setText(e.getDenominazioneConLinguaDefault());
        String text = sdf.format(e.getDataEvento());
        // The end date is appended only when it is strictly after the start, so single-day events
        // and events with no end show one date; the place, if set, goes on a second line.
        if (e.getDataFineEvento() != null && e.getDataFineEvento().after(e.getDataEvento()))
            text += " - " + sdf.format(e.getDataFineEvento());

        if (e.getEventPlaceDescription() != null) {
            text += "\n" + e.getEventPlaceDescription();
        }

        holder.tvTesto.setText(text);

        // sfondo celle
        GradientDrawable background = new GradientDrawable();
        // The corner radius is 5 dp converted to pixels, e.g. density 2.0 gives 10 px; each row
        // gets a new drawable, so rows never share one background.
        background.setCornerRadius(5 * Utility.getDensity((Activity) getContext()));
        background.setColor(ContextCompat.getColor(getContext(), R.color.customerCellColor));
        vi.setBackground(background);

        if (imageVisible) {
            holder.ivImage.setVisibility(View.VISIBLE);
        } else {
            holder.ivImage.setVisibility(View.GONE);
        }

        // mostra sempre la freccia

        holder.ivFreccia.setVisibility(View.VISIBLE);

        // Runs last, so every text in the row ends up black whatever the layout sets.
        Utility.setViewGroupTextColor((ViewGroup) vi , Color.BLACK);

        return vi;
    }


    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is null when the constraint was null, so filtered is left empty
                // in that case.
                List<Evento> resultADS = (List<Evento>) results.values;

                filtered.clear();
                // clear() also empties the superclass's list, which is the same list object as
                // filtered when the constructor got a non-null list.
                clear();

                if (resultADS != null && resultADS.size() > 0) {
                    filtered.addAll(resultADS);
                }

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    List<Evento> tempList = new ArrayList<Evento>();

                    // An empty constraint restores every event. Any other text keeps the events
                    // whose default-language name contains it, ignoring case, e.g. "fest" matches
                    // "Summer Festival".
                    if (constraint.length() == 0) {
                        tempList = data;
                    } else {
                        // cerca il testo nella denominazione degli eventi
                        for (Evento e : data) {
                            if (e.getDenominazioneConLinguaDefault().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                tempList.add(e);
                            }
                        }
                    }
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                }
                return filterResults;
            }
        };
        return filter;
    }

}
