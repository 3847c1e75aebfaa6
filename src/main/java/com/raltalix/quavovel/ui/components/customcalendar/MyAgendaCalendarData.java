/*
 * Builds the cell grid for a custom agenda calendar and attaches agenda entries to each day cell.
 * setDate, setTipoVista (when the mode changes) and the goTo methods all rebuild the grid through
 * invalidateCalendar. The month modes produce a 42-cell, Monday-first grid, and the GIORNO mode
 * produces the seven days of the current week. While the grid is built, findSessions matches each
 * entry to the day it starts or ends on and queues a per-day copy for every day in between.
 * addSessioniExtra then places those copies into their cells. The grid stays empty until the first
 * rebuild, because the constructor does not build it.
 */
package com.raltalix.quavovel.ui.components.customcalendar;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/************************************************************************************/
/* CLASSE MyAgendaCalendarData ****************************************************/
/************************************************************************************/

public class MyAgendaCalendarData {

    /**
     * MESE and AGENDA build the same month grid, and GIORNO builds a single Monday-to-Sunday week.
     */
    public enum TipoVista { MESE, GIORNO, AGENDA }

    /**
     * Inner (non-static) class, so each cell can read the outer todayDate and currentDate when it
     * is built.
     */
    public class CalendarItem {

        private Calendar calendar;
        private boolean focused;
        private boolean isToday;
        private boolean isSelected;
        private List<MyAgendaView> sessions;

        /**
         * The focused flag is true for days of the shown month and false for padding days borrowed
         * from the previous or next month.
         */
        public CalendarItem(Date date, boolean focused) {

            this.calendar = Calendar.getInstance();
            this.calendar.setTime(date);

            this.focused = focused;

            // Compares year, month and day against the moment captured in the outer constructor,
            // so the flag is fixed when the cell is created.
            isToday = calendar.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == todayDate.get(Calendar.DAY_OF_MONTH);

            // The flag is true for the cell whose day matches currentDate at build time. After
            // setDate the grid is rebuilt, so a new cell gets the flag.
            isSelected = calendar.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH);

            this.sessions = new ArrayList<MyAgendaView>();

        }

        public List<MyAgendaView> sessions() {
            return sessions;
        }

        public String getDayOfMonth() {
            return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }

        public Date getDate() {
            return calendar.getTime();
        }

        public boolean isFocused() {
            return focused;
        }

        public boolean isToday() {
            return isToday;
        }

        public boolean isSelected() {
            return isSelected;
        }

        /**
         * Only this cell changes, and no other cell is cleared. If two cells are selected,
         * getSelectedItem returns the earlier one.
         */
        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public Calendar getCalendarDate() {
            return calendar;
        }
    }

    /**
     * Rebuilt from scratch by invalidateCalendar, and holds 42 cells in month modes or 7 in
     * GIORNO.
     */
    private List<CalendarItem> calendarItems;

    private TipoVista tipoVista;

    private Calendar currentDate;
    private Calendar todayDate;

    private Quavovel quavovel;
    private List<MyAgendaView> myAgenda;
    /**
     * Per-day copies of multi-day entries, produced during a rebuild and cleared at the start of
     * the next rebuild.
     */
    private List<MyAgendaView> myAgendaExtra;

    /**
     * The grid is not built here. Call setDate or a goTo method before items(), or the returned
     * list is empty.
     */
    public MyAgendaCalendarData(Quavovel quavovel, List<MyAgendaView> myAgenda) {
        this.quavovel = quavovel;
        this.myAgenda = myAgenda;
        currentDate = Calendar.getInstance();
        todayDate = Calendar.getInstance();
        todayDate.setTime(new Date());
        calendarItems = new ArrayList<CalendarItem>();
        myAgendaExtra = new ArrayList<>();
        tipoVista = TipoVista.AGENDA;
    }

    public void setDate(Date date) {
        currentDate.setTime(date);
        invalidateCalendar();
    }

    public Date getDate() {
        return currentDate.getTime();
    }

    public Calendar getCalendarDate() {
        return currentDate;
    }

    public int getCurrentMonth() {
        return currentDate.get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return currentDate.get(Calendar.YEAR);
    }

    /**
     * Clears both lists first, so cells and per-day copies from a previous month or week never
     * carry over.
     */
    private void invalidateCalendar() {
        calendarItems.clear();
        myAgendaExtra.clear();
        Calendar currentDateClone = (Calendar)currentDate.clone();
        int count = 0;
        if (tipoVista == TipoVista.MESE || tipoVista == TipoVista.AGENDA) {
            currentDateClone.set(Calendar.DAY_OF_MONTH, currentDate.getActualMinimum(Calendar.DAY_OF_MONTH));
            // Turns the weekday of the 1st into the number of leading cells in a Monday-first row.
            // For example, a month starting on Wednesday gives 2, and one starting on Sunday gives
            // 6.
            switch (currentDateClone.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    count = 6;
                    break;
                case Calendar.MONDAY:
                    count = 0;
                    break;
                case Calendar.TUESDAY:
                    count = 1;
                    break;
                case Calendar.WEDNESDAY:
                    count = 2;
                    break;
                case Calendar.THURSDAY:
                    count = 3;
                    break;
                case Calendar.FRIDAY:
                    count = 4;
                    break;
                case Calendar.SATURDAY:
                    count = 5;
                    break;
            }
            currentDateClone.setTime(currentDate.getTime());
            // Setting the day to 1 - count - 1 relies on lenient Calendar rolling into the
            // previous month. With count 2, day -2 is the third-last day of the previous month,
            // and the loop's pre-increment then yields its last two days.
            currentDateClone.set(
                    Calendar.DAY_OF_MONTH,
                    currentDate.getActualMinimum(Calendar.DAY_OF_MONTH) - count - 1
            );

            // Padding cells get no sessions because findSessions is not called for them.
            for (int i = 0; i < count; i++) {
                currentDateClone.set(Calendar.DAY_OF_MONTH, currentDateClone.get(Calendar.DAY_OF_MONTH) + 1);
                calendarItems.add(new CalendarItem(currentDateClone.getTime(), false));
            }
            count = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);

            currentDateClone.setTime(currentDate.getTime());
            for (int i = 1; i <= count; i++) {
                currentDateClone.set(Calendar.DAY_OF_MONTH, i);
                CalendarItem item = new CalendarItem(currentDateClone.getTime(), true);
                List<MyAgendaView> sessioni = findSessions(currentDateClone);
                item.sessions().addAll(sessioni);
                calendarItems.add(item);
            }
            // 42 is six rows of seven. With 2 leading days and a 31-day month, 33 cells exist, so
            // 9 days of the next month are added.
            int daysBeforeNextMonth = 42 - calendarItems.size();
            currentDateClone.setTime(currentDate.getTime());
            // Starts from the last day of the month so that the first increment lands on the 1st
            // of the next month.
            currentDateClone.set(Calendar.DAY_OF_MONTH, count);

            for (int i = 0; i < daysBeforeNextMonth; i++) {
                currentDateClone.set(Calendar.DAY_OF_MONTH, currentDateClone.get(Calendar.DAY_OF_MONTH) + 1);
                calendarItems.add(new CalendarItem(currentDateClone.getTime(), false));
            }
            addSessioniExtra();
        } else if (tipoVista == TipoVista.GIORNO) {

            // This is the same Monday-first offset, but it is taken from currentDate itself rather
            // than from the 1st of the month.
            switch (currentDateClone.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    count = 6;
                    break;
                case Calendar.MONDAY:
                    count = 0;
                    break;
                case Calendar.TUESDAY:
                    count = 1;
                    break;
                case Calendar.WEDNESDAY:
                    count = 2;
                    break;
                case Calendar.THURSDAY:
                    count = 3;
                    break;
                case Calendar.FRIDAY:
                    count = 4;
                    break;
                case Calendar.SATURDAY:
                    count = 5;
                    break;
            }
            // Steps back to the day before this week's Monday, so that the seven pre-increments
            // give Monday through Sunday, even across a month boundary.
            currentDateClone.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) - count - 1);
            for (int i = 0; i < 7; i++) {
                currentDateClone.set(Calendar.DAY_OF_MONTH, currentDateClone.get(Calendar.DAY_OF_MONTH) + 1);
                // Days of the week that fall in another month are unfocused and get no sessions.
                CalendarItem item = new CalendarItem(currentDateClone.getTime(), currentDateClone.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH));
                if (item.isFocused()) {
                    List<MyAgendaView> sessioni = findSessions(currentDateClone);
                    item.sessions().addAll(sessioni);
                }
                calendarItems.add(item);
            }
            addSessioniExtra();
        }
    }

    /**
     * Returns the entries whose start or end falls on the given day. As a side effect, it appends
     * per-day copies to myAgendaExtra and may rewrite an entry's end date.
     */
    private List<MyAgendaView> findSessions(Calendar calendar) {

        Calendar sessioneStart = Calendar.getInstance();
        Calendar sessioneEnd = Calendar.getInstance();
        Calendar date = Calendar.getInstance();

        List<MyAgendaView> result = new ArrayList<>();

        if (myAgenda == null) return result;

        Iterator<MyAgendaView> i = myAgenda.iterator();
        while (i.hasNext()) {
            MyAgendaView view = i.next();
            boolean aggiungi = true;
            // Entries of type 2 are kept only when a matching check-in session exists and its
            // isStatoGenerale() returns true.
            if (view.getTypeMyAgenda() == 2) {
                SessioneCheckin sessioneCheckin = (SessioneCheckin) quavovel.getApplicationData().findSessioneCheckin(view.getIdObject());
                if (sessioneCheckin == null || !sessioneCheckin.isStatoGenerale()) aggiungi = false;
            }

            // SE E' NECESSARIO AGGIUNGERLA...
            if (aggiungi) {
                sessioneStart.setTime(view.getStartDate());
                sessioneEnd.setTime(view.getEndDate());
                // An entry is matched on both its start day and its end day, so the days strictly
                // in between are covered only by the extra copies.
                if (
                        (sessioneStart.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                        sessioneStart.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                        sessioneStart.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) ||
                        (sessioneEnd.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                                sessioneEnd.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                                sessioneEnd.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))
                        ) {
                    // Aggiungiamo la sessione alla lista di ritorno
                    result.add(view);
                    // SE LA SESSIONE DURA ALMENO 1 GIORNO, AGGIUNGIAMO EXTRA GIORNI
                    long diff = sessioneEnd.getTimeInMillis() - sessioneStart.getTimeInMillis();
                    // When the end is before the start, the shared entry's end is moved to one
                    // hour after the start. No copies are made for it on this pass.
                    if (diff < 0) {
                        sessioneEnd.setTime(sessioneStart.getTime());
                        sessioneEnd.add(Calendar.HOUR, 1);
                        view.setEndDate(sessioneEnd.getTime());
                        continue;
                    }
                    // Whole days are counted with truncation. For example, 10:00 Monday to 09:00
                    // Thursday is 71 hours, which gives 2 days and copies for Tuesday and
                    // Wednesday.
                    long hours = diff / 1000 / 60 / 60;
                    long days = hours / 24;
                    // This check stops an entry that matches on both its start day and its end day
                    // in the same grid from being copied twice.
                    if (days > 0 && !alreadyAdded(view)) {
                        // AGGIUNGIAMO SESSIONI
                        for (int k = 0; k < days; k++) {
                            MyAgendaView newView = view.clone();
                            date.setTime(sessioneStart.getTime());
                            // Each copy starts at midnight of the k+1-th day after the start.
                            date.set(Calendar.DAY_OF_MONTH, sessioneStart.get(Calendar.DAY_OF_MONTH) + k + 1);
                            date.set(Calendar.HOUR_OF_DAY, 0);
                            date.set(Calendar.MINUTE, 0);
                            date.set(Calendar.SECOND, 0);
                            // Stops when the end day is reached, because the original entry
                            // already shows there. For example, 10:00 Monday to 11:00 Thursday
                            // gives 3 days, but the loop stops on Thursday.
                            if (date.get(Calendar.YEAR) == sessioneEnd.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == sessioneEnd.get(Calendar.DAY_OF_YEAR)) break;
                            newView.setStartDate(date.getTime());
                            // Adding 24 hours and then subtracting one second ends the copy at
                            // 23:59:59 of its day.
                            date.add(Calendar.HOUR, 24);
                            date.add(Calendar.SECOND, -1);
                            newView.setEndDate(date.getTime());
                            myAgendaExtra.add(newView);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks for any copy with the same getIdObject() value, meaning the entry has already been
     * expanded during this rebuild.
     */
    private boolean alreadyAdded(MyAgendaView view) {

        Iterator<MyAgendaView> i = myAgendaExtra.iterator();
        while(i.hasNext()) {
            MyAgendaView v = i.next();
            if (v.getIdObject() == view.getIdObject()) return true;
        }
        return false;
    }

    /**
     * Runs after every cell exists. A copy whose day is not in the grid is dropped.
     */
    private void addSessioniExtra() {
        Iterator<MyAgendaView> i = myAgendaExtra.iterator();
        while(i.hasNext()) {
            MyAgendaView view = i.next();
            CalendarItem item = findCalendarItemFromDate(view.getStartDate());
            if (item == null) continue;
            item.sessions().add(view);
        }
    }

    /**
     * Compares only month and day, not year. Within a grid of at most 42 consecutive days, that
     * pair identifies one cell.
     */
    private CalendarItem findCalendarItemFromDate(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Iterator<CalendarItem> i = calendarItems.iterator();
        while(i.hasNext()) {
            CalendarItem item = i.next();
            int month1 = item.getCalendarDate().get(Calendar.MONTH);
            int day1 = item.getCalendarDate().get(Calendar.DAY_OF_MONTH);
            int month2 = calendar.get(Calendar.MONTH);
            int day2 = calendar.get(Calendar.DAY_OF_MONTH);
            if (month1 == month2 && day1 == day2) return item;
        }
        return null;
    }

    /**
     * The day is set to 1 before the month field, so the day cannot overflow (for example, day
     * 31 with month 1) and roll into the next month before formatting.
     */
    private String getMonthName(int monthOfTheYear, String format) {

        Calendar month = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.MONTH, monthOfTheYear);
        return dateFormat.format(month.getTime());
    }

    /**
     * Setting DAY_OF_WEEK moves to that weekday within the current week. Only the weekday name
     * appears in the output.
     */
    private static String getDayName(int dayOfTheWeek, String format) {

        Calendar day = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        day.set(Calendar.DAY_OF_WEEK, dayOfTheWeek);
        return dateFormat.format(day.getTime());
    }

    public String getMonthFullName(int monthOfTheYear) {

        return getMonthName(monthOfTheYear, "MMMM");
    }

    public String getMonthMediumName(int monthOfTheYear) {

        return getMonthName(monthOfTheYear, "MMM");
    }

    public String getMonthShortName(int monthOfTheYear) {

        // The "MM" pattern formats the month as a two-digit number, not as a name. The argument is
        // 0-based, as with Calendar.MONTH.
        return getMonthName(monthOfTheYear, "MM");
    }

    public static String getDayFullName(int dayOfTheWeek) {

        return getDayName(dayOfTheWeek, "EEEE");
    }

    public static String getDayShortName(int dayOfTheWeek) {

        return getDayName(dayOfTheWeek, "EEE");
    }

    /**
     * In month modes, Calendar.add clamps the day, so January 31 becomes the last day of February.
     * In GIORNO, the method instead moves one week forward through lenient day overflow.
     */
    public void goToNextMonth() {

        if (tipoVista == TipoVista.MESE || tipoVista == TipoVista.AGENDA) {
            currentDate.add(Calendar.MONTH, 1);
        } else if (tipoVista == TipoVista.GIORNO) {
            currentDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) + 7);
        }
        invalidateCalendar();
    }

    public void goToPreviusMonth() {

        if (tipoVista == TipoVista.MESE || tipoVista == TipoVista.AGENDA) {
            currentDate.add(Calendar.MONTH, -1);
        } else if (tipoVista == TipoVista.GIORNO) {
            currentDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) - 7);
        }
        invalidateCalendar();
    }

    public List<CalendarItem> items() {

        return calendarItems;
    }

    /**
     * Setting the same mode again returns early and does not rebuild the grid.
     */
    public void setTipoVista(TipoVista tipoVista) {
        if (this.tipoVista == tipoVista) return;
        this.tipoVista = tipoVista;
        invalidateCalendar();
    }

    public TipoVista getTipoVista() {
        return tipoVista;
    }

    /**
     * Returns null when no cell is selected, for example when the grid is empty or currentDate
     * falls outside it.
     */
    public CalendarItem getSelectedItem() {
        Iterator<CalendarItem> i = calendarItems.iterator();
        while (i.hasNext()) {
            CalendarItem item = i.next();
            if (item.isSelected()) return item;
        }
        return null;
    }
}
