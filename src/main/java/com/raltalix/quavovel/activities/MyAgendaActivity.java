/*
 * Downloads the user's agenda entries on a background task, stores them in the application data,
 * groups them by calendar day and shows one list row per day, each row holding one item per
 * appointment or check-in session. groupSessions must run before the adapter is created, because
 * the adapter reads the same MyAgendaViewAdapterList instance held in mMyAgendaAdapterItems. Each
 * session item carries its type and referenced object as view tags. Its click listener uses them
 * to open a booking view for sessions, or a message screen for appointments that have a body. An
 * optional "titolo" extra sets the header title.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyAgendaActivity extends DeaActivity {

    /**
     * Day groups sorted by date; this one instance is refilled by groupSessions and passed to the
     * adapter by reference.
     */
    private MyAgendaViewAdapterList mMyAgendaAdapterItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_agenda);
        // Back/next navigation is not used on this screen, so its container is hidden.
        findViewById(R.id.rlAgendaBackAndNext).setVisibility(View.GONE);
        TextView tvTitolo=(TextView)findViewById(R.id.tvTitolo);
        String titolo=getIntent().getStringExtra("titolo");
        // Without the extra the title view is hidden rather than left empty.
        if (titolo!=null) {
            tvTitolo.setText(titolo);
            tvTitolo.setVisibility(View.VISIBLE);
        }
        else
            tvTitolo.setVisibility(View.GONE);
            
        // Created before the download starts so onPostExecute has a list to fill.
        mMyAgendaAdapterItems=new MyAgendaViewAdapterList();
        downloadMyAgendaView();
    }

    /**
     * Runs the download off the main thread behind a wait dialog; the list is built only once the
     * result is back on the main thread.
     */
    private void downloadMyAgendaView() {
        AsyncTask<Void, List<MyAgendaView>, List<MyAgendaView>> asyncTask =new AsyncTask<Void, List<MyAgendaView>, List<MyAgendaView>>() {
            private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress=Utility.showWaitDialog(MyAgendaActivity.this, true);
			}

			@Override
			protected List<MyAgendaView> doInBackground(Void... params) {
				// Any exception from the download becomes null, which onPostExecute treats as no
				// data: no adapter is set and only the dialog is closed.
				try {
					return ContentDownloader.readMyAgendaView(MyAgendaActivity.this);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<MyAgendaView> result) {

				// The wait dialog is dismissed after this branch, whatever the result.
				if(result!=null){

                    // The result is stored in the application data first, and groupSessions then
                    // reads it back from there.
                    getApplicationData().setMyAgendaView(result);
                    groupSessions(getApplicationData().getMyAgendaView());

                    //set fonts
                    ViewGroup parent=(ViewGroup)findViewById(android.R.id.content).getRootView();
                    Utility.setAppFont(parent, MyAgendaActivity.this);

                    MyAgendaViewAdapter myAgendaAdapter=new MyAgendaViewAdapter(MyAgendaActivity.this, R.layout.com_raltalix_myagenda_row_layout,MyAgendaActivity.this.mMyAgendaAdapterItems);
                    ListView lvAgenda=(ListView)findViewById(R.id.lvAgenda);
                    lvAgenda.setAdapter(myAgendaAdapter);
                }
                progress.dismiss();
            }
		};
		asyncTask.execute();
    }

    /**
     * Rebuilds the day groups: clears the list, puts each entry into the group whose day matches
     * its start date, creating that group on first sight, then sorts the groups by date. Entries
     * keep their input order inside a group. Example: entries at 14:00 on day B, 09:00 on day A
     * and 08:00 on day B give two groups: A with one entry, then B with the 14:00 and 08:00
     * entries in that order.
     */
    private void groupSessions(List<MyAgendaView> myAgendaView) {
    	mMyAgendaAdapterItems.clear();
        for(MyAgendaView i:myAgendaView) {
            MyAgendaViewAdapterItem item=mMyAgendaAdapterItems.findItem(i.getStartDate());
            if (item==null) {
                // The new group's date is the full start timestamp of the first entry seen for
                // that day, not midnight.
                item=mMyAgendaAdapterItems.addItem(i.getStartDate());
            }
            item.addSession(i);
        }
        // Groups are sorted by those stored timestamps; since each group holds a distinct day,
        // this yields day order.
        Collections.sort(mMyAgendaAdapterItems,new Comparator<MyAgendaViewAdapterItem>(){

            @Override
            public int compare(MyAgendaViewAdapterItem lhs,
                    MyAgendaViewAdapterItem rhs) {
                return lhs.getGroupDate().compareTo(rhs.getGroupDate());
            }           
        });
    }

    /**
     * One row per day group. The adapter keeps its own reference to the group list and overrides
     * getCount, so the row count comes from the groups, not from ArrayAdapter's internal list.
     */
    private class MyAgendaViewAdapter extends ArrayAdapter<MyAgendaView> {

        private LayoutInflater mInflater;
        private MyAgendaViewAdapterList mData;
        private int mLayout;
        /**
         * Built rows cached by position: a row is inflated and filled once, then returned
         * unchanged afterwards.
         */
        private SparseArray<View> mViews;
        private DateFormat mDateFormat;

        public MyAgendaViewAdapter(Context context, int textViewResourceId,MyAgendaViewAdapterList objects) {
            super(context, textViewResourceId);
            mData = objects;
            mLayout=textViewResourceId;
            mViews=new SparseArray<View>() ;
            mInflater = LayoutInflater.from(context);
            // Day heading with day number, full month name and year in the default locale; getView
            // lowercases the result.
            mDateFormat=new SimpleDateFormat("dd MMMM yyyy");
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is ignored. A cached row is returned as is, so later changes to mData do
            // not reach rows already built.
            if (mViews.get(position)!=null) {
                return mViews.get(position);
            } else {
                View view = mInflater.inflate(mLayout, parent, false);
                mViews.put(position, view);

                TextView tvMyAgendaRowData = (TextView) view.findViewById(R.id.tvMyAgendaRowData);
                LinearLayout llMyAgendaRowSessions = (LinearLayout) view.findViewById(R.id.llMyAgendaRowSessions);

				// Row background comes from the theme; setBackground is used from API 23 on, and
				// setBackgroundDrawable below that.
				Drawable backgroundDrawable=ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					view.setBackground(backgroundDrawable);
				}
				else
					view.setBackgroundDrawable(backgroundDrawable);
				
				//set fonts
				Utility.setAppFont((ViewGroup)view.getRootView(), view.getContext());
				
                tvMyAgendaRowData.setText(mDateFormat.format(mData.get(position).getGroupDate()).toLowerCase());
			
                List<MyAgendaView> lst=mData.get(position).getSessions();
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                for (MyAgendaView j:lst) {
                    // The row's root is passed only for layout parameters, with attachToRoot
                    // false; the item is added to the row's session container at the end of the
                    // loop body.
                    final View mySessionItemView=inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, (ViewGroup)view.getRootView(),false);

                    TextView tvSessioneValidoDal = (TextView) mySessionItemView.findViewById(R.id.tvSessioneValidoDal);
                    TextView tvSessioneValidoAl = (TextView) mySessionItemView.findViewById(R.id.tvSessioneValidoAl);
                    TextView tvNomeSessione = (TextView) mySessionItemView.findViewById(R.id.tvNomeSessione);
                    TextView tvLocation = (TextView) mySessionItemView.findViewById(R.id.tvLocation);
                    TextAwesome awesomeDetails=(TextAwesome)mySessionItemView.findViewById(R.id.myagenda_icon_details);
					Drawable backgroundDrawable2=ThemeSettings.Cell.getBackgroundDrawableDark(getQuavovelContext());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						mySessionItemView.setBackground(backgroundDrawable2);
					}
					else
                        mySessionItemView.setBackgroundDrawable(backgroundDrawable2);
                    Object objRef=null;

                    String location="";
                    String title="";
                    // 1 = appuntamento, 2 = sessione checkin; other types are skipped
                    if (j.getTypeMyAgenda()==1L) {
                        // For appointments, the location text is the appointment's testo and the
                        // title its titolo. A missing appointment leaves both empty and the
                        // details icon visible.
                        objRef = getApplicationData().findAppuntamentoInAgenda(j.getIdObject());

                        Appuntamento appuntamento=(Appuntamento)objRef;
                        if (objRef != null) {
                            location = appuntamento.getTesto();
                            title=appuntamento.getTitolo();
                            // A detail counts as a body only when its text, with HTML removed and
                            // trimmed, is longer than five characters; the raw trimmed HTML is
                            // then kept. With no body the details icon is hidden, and the click
                            // listener applies the same test.
                            String body=(appuntamento).getDettaglio()!=null && Html.fromHtml(appuntamento.getDettaglio()).toString().trim().length()>5?(appuntamento).getDettaglio().trim():null;
                            if (body==null) {
                                awesomeDetails.setVisibility(View.GONE);
                            }
                        }
                    } else if (j.getTypeMyAgenda()==2L) {
                        objRef = getApplicationData().findSessioneCheckin(j.getIdObject());
                        if (objRef!=null) {
                            location = ((SessioneCheckin) objRef).getLocation();
                            title=((SessioneCheckin) objRef).getNome();
                        }
                    } else {
                        // Entries of any other type add no item to the row.
                        continue;
                    }


                    //now i have an object (appuntamento or sessioneCheckin), with location: i can fill view in inflate
                    mySessionItemView.setTag(R.id.my_agenda_object_type, j.getTypeMyAgenda());
                    mySessionItemView.setTag(R.id.my_agenda_object_ref, objRef);
                    // Times follow the device's 12- or 24-hour setting.
                    tvSessioneValidoDal.setText(android.text.format.DateFormat.getTimeFormat(view.getContext()).format(j.getStartDate()));
                    tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // The end time is shown only when it is strictly after the start. For example,
                    // a 09:00 start with a 10:30 end shows "09:00 - 10:30", while an end that is
                    // missing or equal to the start hides the second view.
                    if (j.getEndDate()!=null && j.getEndDate().after(j.getStartDate())) {
                        tvSessioneValidoAl.setText(" - "+android.text.format.DateFormat.getTimeFormat(view.getContext()).format(j.getEndDate()));
                        tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    } else
                        tvSessioneValidoAl.setVisibility(View.GONE);

                    // Title and location are shown with HTML removed; blank values hide their
                    // view.
                    if (title!=null && title.trim().length()>0) {
                        tvNomeSessione.setText(Html.fromHtml(title).toString());
                        tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    } else
                        tvNomeSessione.setVisibility(View.GONE);

                    if (location!=null && location.trim().length()>0 ) {
                        tvLocation.setText(Html.fromHtml(location).toString());
                        tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    } else
                        tvLocation.setVisibility(View.GONE);

                    mySessionItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long type=(Long)v.getTag(R.id.my_agenda_object_type);
                            Object objRef=v.getTag(R.id.my_agenda_object_ref);
                            if (objRef==null) {
                                return;
                            }
                            if (type==2L) {
                                // Type 2 casts objRef directly; an entry not found in the
                                // application data has already returned above.
                                Utility.showBookingSessionView(MyAgendaActivity.this, ((SessioneCheckin)objRef).getId());
                            } else if (type==1L) {
                                Appuntamento appuntamento=(Appuntamento)objRef;
                                String body=(appuntamento).getDettaglio()!=null && Html.fromHtml(appuntamento.getDettaglio()).toString().trim().length()>5?(appuntamento).getDettaglio().trim():null;
                                if (body==null) {
                                    return;
                                }else {
                                    Intent intent=new Intent(MyAgendaActivity.this, MessaggioActivity.class);
                                    // The subject falls back to the appointment's testo when it
                                    // has no titolo.
                                    intent.putExtra("subject", appuntamento.getTitolo()==null?appuntamento.getTesto():appuntamento.getTitolo());
                                    intent.putExtra("body", body);
                                    // idAppuntamento is added only when the appointment's object
                                    // type is flagged for rating. Any exception from that lookup
                                    // just leaves the extra out, and the screen still opens.
                                    try {
                                        boolean isRating=getApplicationData().findTipoOggetto(appuntamento.getIdTipoOggetto()).isRating();
                                        if (isRating)
                                            intent.putExtra("idAppuntamento", appuntamento.getId());
                                    }catch (Exception e) {}
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                    llMyAgendaRowSessions.addView(mySessionItemView);
                }
				// Theme text colour is applied to the whole row after all session items are added,
				// so they are included.
				Utility.setViewGroupTextColor((ViewGroup)view, ThemeSettings.Cell.textColor(getQuavovelContext()));
                return view;
            }
        }
    }
    /**
     * Day-group list with lookup by calendar day.
     */
    private class MyAgendaViewAdapterList extends ArrayList<MyAgendaViewAdapterItem> {
        public MyAgendaViewAdapterItem findItem(Date date) {
            MyAgendaViewAdapterItem ret=null;
            // Days are compared as yyyyMMdd strings in the default time zone, so any two
            // timestamps on the same local day match whatever their time. The linear scan returns
            // the first match, or null.
            DateFormat df=new SimpleDateFormat("yyyyMMdd"); 
            for (int i=0;i<size();i++) {
                if (df.format((get(i)).getGroupDate()).equals(df.format(date))) {
                    ret=(get(i));
                    break;
                }
            }
            return ret;
        }
        public MyAgendaViewAdapterItem addItem(Date date) {
            MyAgendaViewAdapterItem item=new MyAgendaViewAdapterItem();
            item.setGroupDate(date);
            add(item);
            return item;
        }
    }
    /**
     * One day's group: the date it was created with and its entries in insertion order.
     */
    private class MyAgendaViewAdapterItem {
        private Date groupDate;
        private List<MyAgendaView> sessions;
        public MyAgendaViewAdapterItem() {
            sessions=new ArrayList<MyAgendaView>();
        }
        public Date getGroupDate() {
            return groupDate;
        }
        public void setGroupDate(Date groupDate) {
            this.groupDate=groupDate;
        }
        public List<MyAgendaView> getSessions() {
            return sessions;
        }
        public void addSession(MyAgendaView view) {
            this.sessions.add(view);
        }
    }
}
