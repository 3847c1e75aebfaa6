/*
 * Feeds a RecyclerView with a header row of seven Monday-first weekday abbreviations, then one
 * cell per item from the calendar data's items(). Position p at 7 or above maps to item p-7, so
 * the count is the item count plus 7. Day cells carry their item in the view tag, and a tap on a
 * tagged view forwards that item to OnDateChangeListener. Cells are styled as grey when unfocused,
 * with a blue ring for today, a filled circle when selected, and a dot when sessions exist.
 */
package com.raltalix.quavovel.ui.components.customcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;

import java.util.Calendar;

public class MyAgendaCalendarAdapter extends RecyclerView.Adapter<MyAgendaCalendarAdapter.ViewHolder> {

    private Context context;
    private MyAgendaCalendarData calendarData;
    /**
     * May be null; the click handler checks before calling it.
     */
    private OnDateChangeListener dateChangeListener;

    public MyAgendaCalendarAdapter(Context context, MyAgendaCalendarData calendarData, OnDateChangeListener changeListener) {
        this.context = context;
        this.calendarData = calendarData;
        this.dateChangeListener = changeListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.layout_item_calendar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Gravity, colour, tag and background are reset on every bind because holders are recycled.
        // The dot is reset only partly.
        holder.parent.setTag(null);
        holder.parent.setBackground(holder.defaultBackground);
        holder.day.setGravity(Gravity.CENTER);
        holder.day.setTextColor(Color.parseColor("#3d3d3d"));
        // Positions 0 to 6 are the header row and never take a tag, so they ignore taps.
        switch (position) {
            case 0:
                holder.day.setText(CalendarData.getDayShortName(Calendar.MONDAY));
                break;
            case 1:
                holder.day.setText(CalendarData.getDayShortName(Calendar.TUESDAY));
                break;
            case 2:
                holder.day.setText(CalendarData.getDayShortName(Calendar.WEDNESDAY));
                break;
            case 3:
                holder.day.setText(CalendarData.getDayShortName(Calendar.THURSDAY));
                break;
            case 4:
                holder.day.setText(CalendarData.getDayShortName(Calendar.FRIDAY));
                break;
            case 5:
                holder.day.setText(CalendarData.getDayShortName(Calendar.SATURDAY));
                break;
            case 6:
                holder.day.setText(CalendarData.getDayShortName(Calendar.SUNDAY));
                break;
            default:
                // Subtracts the 7 header positions to index into the items list.
                MyAgendaCalendarData.CalendarItem item = calendarData.items().get(position - 7);
                holder.setCalendarItem(item);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Adds the 7 header cells to the item count, matching the offset used in onBindViewHolder.
        return calendarData.items().size() + 7;
    }

    /* View holder for represented items */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView day;
        private ImageView img;
        private ViewGroup parent;
        /**
         * Kept from the inflated layout so each bind can restore it after a circle background was
         * set.
         */
        private Drawable defaultBackground;

        ViewHolder(View view) {
            super(view);
            parent = (ViewGroup) view;
            defaultBackground = view.getBackground();
            day = (TextView) view.findViewById(R.id.day);
            img = (ImageView) view.findViewById(R.id.img);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only tagged views, which are day cells, report a change.
                    if (v.getTag() != null && dateChangeListener != null) {
                        dateChangeListener.onDateChanged((MyAgendaCalendarData.CalendarItem) v.getTag());
                    }
                }
            });
        }

        void setCalendarItem(MyAgendaCalendarData.CalendarItem item) {
            // The tag carries the item to the click listener. It is cleared on every bind, so
            // header views carry no tag.
            parent.setTag(item);
            day.setText(item.getDayOfMonth());

            // Only unfocused cells get grey; the default colour was already set in
            // onBindViewHolder.
            if (!item.isFocused()) {
                day.setTextColor(Color.LTGRAY);
            }

            if (item.isToday()) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setStroke(1, Color.parseColor("#007dff"));
                parent.setBackground(gd);
                day.setTextColor(Color.parseColor("#007dff"));

            }

            // Runs after the today styling, so a selected today shows the filled circle and dark
            // text.
            if (item.isSelected()) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(Color.parseColor("#cae3fd"));
                parent.setBackground(gd);
                day.setTextColor(Color.parseColor("#3d3d3d"));
            }

            Utility.setTextViewTypeface(day);

            // The dot shows whenever the item has at least one session, including per-day clones.
            if (!item.sessions().isEmpty()) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(Color.parseColor("#007dff"));
                // Gives the oval a 10 by 10 pixel intrinsic size, so the ImageView has a size to
                // draw.
                gd.setSize(10, 10);
                img.setImageDrawable(gd);
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Receives the tapped item; the caller decides what the new date means.
     */
    public interface OnDateChangeListener {
        void onDateChanged(MyAgendaCalendarData.CalendarItem item);
    }

}
