/*
 * Feeds a RecyclerView calendar grid with seven weekday header cells, Monday to Sunday, followed
 * by one cell per CalendarData item. Header positions show day names, and a position p from 7 on
 * binds item p - 7. A bound day cell keeps its item as the view tag, and a click on a tagged cell
 * reports that item to the OnDateChangeListener. Headers have a null tag, so clicks on them do
 * nothing.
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

import java.util.Calendar;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

    private Context context;
    private CalendarData calendarData;
    /**
     * May be null; clicks are then ignored.
     */
    private OnDateChangeListener dateChangeListener;

    public interface OnDateChangeListener {
        void onDateChanged(CalendarData.CalendarItem calendarItem);
    }

    public CalendarAdapter(Context context, CalendarData calendarData, OnDateChangeListener onDateChangeListener) {
        this.context = context;
        this.calendarData = calendarData;
        this.dateChangeListener = onDateChangeListener;
    }

    @Override
    public CalendarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.layout_item_calendar, parent, false));
    }

    @Override
    public void onBindViewHolder(CalendarAdapter.ViewHolder holder, int position) {
        // Holders are reused between header and day cells, so color, tag, background and dot are
        // reset before each bind.
        holder.day.setGravity(Gravity.CENTER);
        holder.day.setTextColor(Color.parseColor("#3d3d3d"));
        holder.itemView.setTag(null);
        holder.itemView.setBackground(holder.defaultBackground);
        holder.img.setVisibility(View.INVISIBLE);

        // The first seven positions are the weekday headers, starting from Monday.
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
                // Position 10, for example, binds the item at index 3.
                int offset = position - 7;
                holder.setCalendarItem((CalendarData.CalendarItem) calendarData.items().get(offset));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The seven header cells add to the items: 35 items give 42 positions.
        return calendarData.items().size() + 7;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup parent;
        private TextView day;
        private ImageView img;
        private Drawable defaultBackground;

        ViewHolder(View itemView) {
            super(itemView);
            // The background from the inflated layout is kept so each bind can restore it after a
            // today or selected oval replaced it.
            this.defaultBackground = itemView.getBackground();
            this.parent = (ViewGroup) itemView;
            this.day = (TextView) itemView.findViewById(R.id.day);
            this.img = (ImageView) itemView.findViewById(R.id.img);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only day cells carry a tag, so header cells never trigger the listener.
                    if (v.getTag() != null) {
                        if (dateChangeListener != null) {
                            dateChangeListener.onDateChanged((CalendarData.CalendarItem) v.getTag());
                        }
                    }
                }

            });
        }

        /**
         * Later styles override earlier ones: the selected style replaces the today background and
         * color. Because the holder is recycled, onBindViewHolder resets the color, background, tag
         * and dot before these branches run.
         */
        void setCalendarItem(CalendarData.CalendarItem calendarItem) {
            parent.setTag(calendarItem);
            this.day.setText(calendarItem.getDayOfMonth());

            // Days whose item is not focused are drawn in light gray unless a later branch sets
            // another color.
            if (!calendarItem.isFocused()) {
                this.day.setTextColor(Color.LTGRAY);
            }

            // Today gets a thin blue oval outline and blue text.
            if (calendarItem.isToday()) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setStroke(1, Color.parseColor("#007dff"));
                parent.setBackground(shape);
                this.day.setTextColor(Color.parseColor("#007dff"));
            }

            // A selected day gets a filled light-blue oval and dark text, which replaces the today
            // style when both apply.
            if (calendarItem.isSelected()) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(Color.parseColor("#cae3fd"));
                parent.setBackground(shape);
                this.day.setTextColor(Color.parseColor("#3d3d3d"));
            }

            // Days with at least one session show a small blue dot; the else branch hides it again
            // for recycled holders.
            if (!calendarItem.sessions().isEmpty()) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(Color.parseColor("#007dff"));
                // The dot's intrinsic size is 10 by 10 pixels, not dp.
                shape.setSize(10, 10);
                this.img.setImageDrawable(shape);
                this.img.setVisibility(View.VISIBLE);
            } else {
                this.img.setVisibility(View.INVISIBLE);
            }
        }
    }
}
