/*
 * Builds the list of day cells a calendar view shows and attaches check-in sessions to them. It
 * holds the selected date in currentDate and today's date in todayDate. Every change of date, view
 * type or page calls invalidateCalendar, which rebuilds calendarItems from scratch. In MESE and
 * AGENDA the grid is 42 cells, six Monday-first weeks, with the neighbouring months' days
 * unfocused; in GIORNO it is the seven days of the selected week. findSessions returns the
 * sessions that start or end on a day and queues per-day clones of multi-day sessions in
 * sessioniExtra, which addSessioniExtra places into cells once the grid is complete.
 */
package com.raltalix.quavovel.ui.components.customcalendar;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarData {

  /**
   * Source of the session list, read through getApplicationData().getSessioniCheckin() on every
   * findSessions call.
   */
  private Quavovel quavovel;

  /**
   * Captured once at construction and compared by each CalendarItem to set isToday, so it does not
   * advance while this object lives.
   */
  private Calendar todayDate;
  /**
   * The selected date, mutated in place by setDate and the navigation methods.
   */
  private Calendar currentDate;
  /**
   * Rebuilt by invalidateCalendar; items() hands out this same list.
   */
  private List<CalendarItem> calendarItems;
  /**
   * Per-day clones of multi-day sessions gathered during a rebuild and cleared at the start of the
   * next one.
   */
  private List<SessioneCheckin> sessioniExtra;
  private TipoVista tipoVista;

  /**
   * Nothing is built here, so items() stays empty until setDate, a navigation call or setTipoVista
   * with a different view.
   */
  public CalendarData(Quavovel quavovel) {
    this.quavovel = quavovel;
    this.currentDate = Calendar.getInstance();
    this.todayDate = Calendar.getInstance();
    this.todayDate.setTime(new Date());
    this.calendarItems = new ArrayList<>();
    this.sessioniExtra = new ArrayList<>();
    this.tipoVista = TipoVista.MESE;
  }

  /* Set date and update calendar */
  public void setDate(Date date) {
    this.currentDate.setTime(date);
    invalidateCalendar();
  }

  public Date getDate() {
    return this.currentDate.getTime();
  }

  /* Get current calendar instance */
  public Calendar getCalendarDate() {
    // Returns the live instance, so changing it directly does not rebuild the items.
    return this.currentDate;
  }

  /* Get current month in Calendar.MONTH format */
  public int getCurrentMonth() {
    return this.currentDate.get(Calendar.MONTH);
  }

  /* Get current year */
  public int getCurrentYear() {
    return this.currentDate.get(Calendar.YEAR);
  }

  /* Update calendar */
  private void invalidateCalendar() {
    // Both lists are cleared first so cells and clones from the previous page never carry over.
    this.calendarItems.clear();
    this.sessioniExtra.clear();

    // Works on a clone so the stepping below never moves the selected date.
    Calendar calendar = (Calendar) this.currentDate.clone();
    // The start value is always overwritten, because DAY_OF_WEEK is one of the seven cases below
    // in both branches.
    int dayOffset = 4;
    if (this.tipoVista == TipoVista.MESE || this.tipoVista == TipoVista.AGENDA) {
      /* Create empty items for first week days */
      calendar.set(Calendar.DAY_OF_MONTH, this.currentDate.getActualMinimum(Calendar.DAY_OF_MONTH));
      // Maps the weekday of the 1st to the number of leading cells in a Monday-first week; for
      // example, a 1st on Wednesday gives 2 cells, Monday and Tuesday.
      switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.MONDAY:
          dayOffset = 0;
          break;
        case Calendar.TUESDAY:
          dayOffset = 1;
          break;
        case Calendar.WEDNESDAY:
          dayOffset = 2;
          break;
        case Calendar.THURSDAY:
          dayOffset = 3;
          break;
        case Calendar.FRIDAY:
          dayOffset = 4;
          break;
        case Calendar.SATURDAY:
          dayOffset = 5;
          break;
        case Calendar.SUNDAY:
          dayOffset = 6;
          break;
      }

      calendar.setTime(this.currentDate.getTime());
      // Lenient Calendar rolls day 1 - dayOffset - 1 back into the previous month, and the loop
      // increments before each add. For a March starting on Wednesday (dayOffset 2), day -2
      // becomes Feb 26, and the cells are Feb 27 and Feb 28.
      calendar.set(Calendar.DAY_OF_MONTH, this.currentDate.getActualMinimum(Calendar.DAY_OF_MONTH) - dayOffset - 1);
      CalendarItem item;
      for (int n = 0; n < dayOffset; n++) {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        item = new CalendarItem(calendar.getTime(), false);
        this.calendarItems.add(item);
      }

      /* Create items for actual month */
      int maxDaysInMonth = this.currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
      calendar.setTime(this.currentDate.getTime());
      // Only cells of the selected month are focused and searched for sessions; each findSessions
      // call may also queue clones in sessioniExtra.
      for (int n = 1; n <= maxDaysInMonth; n++) {
        calendar.set(Calendar.DAY_OF_MONTH, n);
        item = new CalendarItem(calendar.getTime(), true);

        List<SessioneCheckin> sessioni = findSessions(calendar);
        item.sessions().addAll(sessioni);
        this.calendarItems.add(item);
      }

      /* Fill all other empty days */
      int lastDays = 42 - this.calendarItems.size();
      calendar.setTime(this.currentDate.getTime());
      // Starts from the last day so that each increment rolls into the next month.
      calendar.set(Calendar.DAY_OF_MONTH, maxDaysInMonth);
      for (int n = 0; n < lastDays; n++) {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        item = new CalendarItem(calendar.getTime(), false);
        this.calendarItems.add(item);
      }

      // Must run after the grid is complete, because clones are matched to cells by date.
      addSessioniExtra();
    } else if (this.tipoVista == TipoVista.GIORNO) {
      // In day view the offset comes from the selected date itself, not from the 1st of the month.
      switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.MONDAY:
          dayOffset = 0;
          break;
        case Calendar.TUESDAY:
          dayOffset = 1;
          break;
        case Calendar.WEDNESDAY:
          dayOffset = 2;
          break;
        case Calendar.THURSDAY:
          dayOffset = 3;
          break;
        case Calendar.FRIDAY:
          dayOffset = 4;
          break;
        case Calendar.SATURDAY:
          dayOffset = 5;
          break;
        case Calendar.SUNDAY:
          dayOffset = 6;
          break;
      }

      // Steps back to the day before that week's Monday; for a Thursday the 10th, dayOffset 3 sets
      // day 6, and the first increment gives Monday the 7th.
      calendar.set(Calendar.DAY_OF_MONTH, this.currentDate.get(Calendar.DAY_OF_MONTH) - dayOffset - 1);
      CalendarItem item;
      for (int n = 0; n < 7; n++) {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        // A cell is focused only if it lies in the selected date's month, and only focused cells
        // get sessions; days of a neighbouring month in the same week stay empty.
        item = new CalendarItem(calendar.getTime(), calendar.get(Calendar.MONTH) == this.currentDate.get(Calendar.MONTH));

        if (item.isFocused()) {
          List<SessioneCheckin> sessioni = findSessions(calendar);
          item.sessions().addAll(sessioni);
        }
        this.calendarItems.add(item);
      }

      addSessioniExtra();
    }
  }

  /**
   * True when a clone with the same id is already queued, so a session whose start and end days
   * both fall in the grid is expanded only once.
   */
  private boolean alreadyAdded(SessioneCheckin sessioneCheckin) {
    for (SessioneCheckin sessioneAggiunta : sessioniExtra) {
      if (sessioneAggiunta.getId() == sessioneCheckin.getId()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scans every session, skips those whose isStatoGenerale is false, and returns those whose start
   * or end falls on the given year, month and day. It may also rewrite a session's end or queue
   * clones.
   */
  private List<SessioneCheckin> findSessions(Calendar calendar) {
    Calendar sessioneDal = Calendar.getInstance();
    Calendar sessioneAl = Calendar.getInstance();
    Calendar giornoSessione = Calendar.getInstance();

    /* Fill list with sessions for specific date */
    List<SessioneCheckin> elencoSessioni = new ArrayList<>();
    for (SessioneCheckin sessione : this.quavovel.getApplicationData().getSessioniCheckin()) {
      if (!sessione.isStatoGenerale()) {
        continue;
      }

      sessioneDal.setTime(sessione.getSessione_ValidoDal());
      sessioneAl.setTime(sessione.getSessione_ValidoAl());

      if ((sessioneDal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
          && sessioneDal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
          && sessioneDal.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))
          || (sessioneAl.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
          && sessioneAl.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
          && sessioneAl.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))) {

        // The session is added before the range check, so it is returned even when its range is
        // reversed.
        elencoSessioni.add(sessione);

        long diff = sessioneAl.getTimeInMillis() - sessioneDal.getTimeInMillis();
        // A reversed range is rewritten on the shared session object to end one hour after its
        // start, and no clones are made for it.
        if (diff < 0) {
          /* invalid date range */
          sessioneAl.setTime(sessioneDal.getTime());
          sessioneAl.add(Calendar.HOUR, 1);
          sessione.setSessione_ValidoAl(sessioneAl.getTime());
          continue;
        }

        // Whole days by integer division; a session from 10:00 on the 1st to 09:00 on the 3rd
        // spans 47 hours and gives 1.
        long numGiorni = diff / 1000 / 60 / 60 / 24;
        if (numGiorni > 0 && !alreadyAdded(sessione)) {
          // One clone per intermediate day, stopping when the end's day is reached, because that
          // day is matched directly by its end date. For the 5th 08:00 to the 8th 10:00, numGiorni
          // is 3, clones cover the 6th and the 7th, and n=2 reaches the 8th and breaks.
          for (int n = 0; n < numGiorni; n++) {
            SessioneCheckin sessionePerGiornoClonata = sessione.clone();

            giornoSessione.setTime(sessioneDal.getTime());
            giornoSessione.set(Calendar.DAY_OF_MONTH, sessioneDal.get(Calendar.DAY_OF_MONTH) + n + 1);
            if (giornoSessione.get(Calendar.YEAR) == sessioneAl.get(Calendar.YEAR)
                && giornoSessione.get(Calendar.DAY_OF_YEAR) == sessioneAl.get(Calendar.DAY_OF_YEAR)) {
              break;
            }
            giornoSessione.set(Calendar.HOUR_OF_DAY, 0);
            giornoSessione.set(Calendar.MINUTE, 0);
            giornoSessione.set(Calendar.SECOND, 0);
            sessionePerGiornoClonata.setSessione_ValidoDal(giornoSessione.getTime());

            // Adding 24 hours and then subtracting one second makes the clone end at 23:59:59 of
            // its day.
            giornoSessione.add(Calendar.HOUR, 24);
            giornoSessione.add(Calendar.SECOND, -1);
            sessionePerGiornoClonata.setSessione_ValidoAl(giornoSessione.getTime());

            sessioniExtra.add(sessionePerGiornoClonata);
          }

        }
      }
    }

    return elencoSessioni;
  }

  /**
   * Adds each queued clone to the cell matching its start date; clones whose day has no cell in
   * the grid are dropped.
   */
  private void addSessioniExtra() {
    CalendarItem item;
    for (SessioneCheckin sessione : sessioniExtra) {
      item = findCalendarItemFromDate(sessione.getSessione_ValidoDal());
      if (item == null) {
        continue;
      }
      item.sessions().add(sessione);
    }
  }

  /**
   * Compares month and day of month only and returns the first match, or null if none.
   */
  private CalendarItem findCalendarItemFromDate(Date dateTime) {
    Calendar d = Calendar.getInstance();
    d.setTime(dateTime);
    for (CalendarItem cal : this.calendarItems) {
      int calmese = cal.getCalendarDate().get(Calendar.MONTH);
      int calgiorno = cal.getCalendarDate().get(Calendar.DAY_OF_MONTH);
      int dMonth = d.get(Calendar.MONTH);
      int dDay = d.get(Calendar.DAY_OF_MONTH);
      if (calmese == dMonth && calgiorno == dDay) {
        return cal;
      }
    }
    return null;
  }

  /* Get full month name */
  public String getMonthFullName(int month) {
    return getMonthName(month, "MMMM");
  }

  /* Get medium month name */
  public String getMonthMediumName(int month) {
    return getMonthName(month, "MMM");
  }

  /* Get short month name */
  public String getMonthShortName(int month) {
    return getMonthName(month, "MM");
  }

  /* Helper method to get desired month name */
  private String getMonthName(int month, String format) {
    Calendar calendar = Calendar.getInstance();
    // The "MM" pattern yields a two-digit month number rather than a name; the names use the
    // default locale.
    SimpleDateFormat monthFormat = new SimpleDateFormat(format);
    // Day of month is set to the 1st first, so a shorter month does not roll over into the next
    // one.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MONTH, month);
    return monthFormat.format(calendar.getTime());
  }

  /* Get full day name */
  public static String getDayFullName(int day) {
    return getDayName(day, "EEEE");
  }

  /* Get short day name */
  public static String getDayShortName(int day) {
    return getDayName(day, "EEE");
  }

  /* Get helper method for day names */
  private static String getDayName(int day, String format) {
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat dayFormat = new SimpleDateFormat(format);
    // Setting DAY_OF_WEEK moves within the current week; only the weekday name is formatted.
    calendar.set(Calendar.DAY_OF_WEEK, day);
    return dayFormat.format(calendar.getTime());
  }

  /* Go to next month */
  public void goToNextMonth() {
    // add(MONTH) clamps the day to the target month's length, so Jan 31 moves to the last day of
    // February; day view moves by seven days through lenient set.
    if (this.tipoVista == TipoVista.MESE || this.tipoVista == TipoVista.AGENDA)
      this.currentDate.add(Calendar.MONTH, 1);
    else if (this.tipoVista == TipoVista.GIORNO)
      this.currentDate.set(Calendar.DAY_OF_MONTH, this.currentDate.get(Calendar.DAY_OF_MONTH) + 7);
    invalidateCalendar();
  }

  /* Go to previous month */
  public void goToPreviusMonth() {
    // Mirrors goToNextMonth in the other direction, with the same clamping and the same seven-day
    // step.
    if (this.tipoVista == TipoVista.MESE || this.tipoVista == TipoVista.AGENDA)
      this.currentDate.add(Calendar.MONTH, -1);
    else if (this.tipoVista == TipoVista.GIORNO)
      this.currentDate.set(Calendar.DAY_OF_MONTH, this.currentDate.get(Calendar.DAY_OF_MONTH) - 7);
    invalidateCalendar();
  }

  /* Get calendar items for the actual month */
  public List<CalendarItem> items() {
    return this.calendarItems;
  }

  public void setTipoVista(TipoVista tipo) {
    // Skips the rebuild when the view type is unchanged.
    if (this.tipoVista == tipo)
      return;

    this.tipoVista = tipo;
    invalidateCalendar();
  }

  public TipoVista getTipoVista() {
    return this.tipoVista;
  }

  /* Item represented in single calendar day */
  public class CalendarItem {

    private Calendar calendar;
    private boolean focused;
    private boolean isToday;
    private boolean isSelected;
    private List<SessioneCheckin> sessions;

    /*
    *  @param date     item's date
    *  @param focused  indicating that item is part of active month
    * */
    public CalendarItem(Date date, boolean focused) {
      this.calendar = Calendar.getInstance();
      this.calendar.setTime(date);
      this.focused = focused;
      this.isToday = this.calendar.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR)
          && this.calendar.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)
          && this.calendar.get(Calendar.DAY_OF_MONTH) == todayDate.get(Calendar.DAY_OF_MONTH);

      this.isSelected = this.calendar.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
          && this.calendar.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
          && this.calendar.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH);

      this.sessions = new ArrayList<>();
    }

    /* Return sessions for current CalendarItem
    */
    public List<SessioneCheckin> sessions() {
      return this.sessions;
    }

    /* Get day of month */
    public String getDayOfMonth() {
      int d = this.calendar.get(Calendar.DAY_OF_MONTH);
      return String.valueOf(d);
    }

    /* Get date */
    public Date getDate() {
      return this.calendar.getTime();
    }

    /* Get information was current item in during active month */
    public boolean isFocused() {
      return this.focused;
    }

    /* Get information is this actual day */
    public boolean isToday() {
      return this.isToday;
    }

    /* Get information is this selected day */
    public boolean isSelected() {
      return this.isSelected;
    }

    public void setSelected(boolean selected) {
      this.isSelected = selected;
    }

    /* Get calendar item's date */
    public Calendar getCalendarDate() {
      return this.calendar;
    }
  }

  public enum TipoVista {
    MESE,
    GIORNO,
    AGENDA
  }

  /**
   * Returns the first cell flagged selected, or null when the selected date has no cell or
   * selection was cleared.
   */
  public CalendarItem getSelectedItem() {
    for (CalendarItem calendarItem : this.calendarItems) {
      if (calendarItem.isSelected()) {
        return calendarItem;
      }
    }
    return null;
  }

}
