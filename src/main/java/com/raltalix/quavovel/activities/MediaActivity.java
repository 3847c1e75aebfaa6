/*
 * Shows one level of a media tree as a list of folders, PDFs, videos and images, looked up in the
 * application data by a path or by a parent id from the launch intent. Each row is a map with keys
 * Nome, id, tipo and obj, plus one of pdf, video or img, which both the adapter and the click
 * handler read. Tapping a folder opens another instance of this screen for that child. Tapping a
 * document picks a viewer by map key, queues a statistic and logs a page view when a tracker
 * exists. Refresh downloads all content off the UI thread, then reopens this screen with the same
 * extras.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.MediaListContentAdapter;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaActivity extends DeaActivity {
	/**
	 * Intent extra keys read in onCreate and written again when this screen is reopened; a
	 * non-blank PATH takes priority over ID_PARENT for the lookup.
	 */
	public static final String PATH = "_MEDIA_PATH_";

	/**
	 * Null unless the event has a non-blank analytics id; every tracking call checks for null, and
	 * onDestroy stops the session and clears the field.
	 */
	private GoogleAnalyticsTracker tracker;

	static public String ID_PARENT = "_MEDIA_ID_PARENT_";
	public static String TITOLO = "_MEDIA_ID_TITOLO_";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 setContentView(R.layout.com_raltalix_media);
		 
		 String gaId=this.getApplicationData().evento().getGoogleAnalitics();
			if(gaId!=null && gaId.trim().length()>0 )
			{
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.startNewSession(gaId, 20, this);
				
			}
		 
		 final String titolo=getIntent().getStringExtra(TITOLO);
		 final String path = getIntent().getStringExtra(PATH);
		 // A missing id defaults to 0, which together with a null path selects the top-level list
		 // below.
		 final long id = getIntent().getLongExtra(ID_PARENT, 0);
		 
		 final Handler handler = new Handler();
		 
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final ProgressDialog pd = ProgressDialog.show(MediaActivity.this, getString(R.string.app_name),
							getString(R.string.please_wait));

					// The download runs on a worker thread; the results are posted back to the UI
					// thread's handler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ContentDownloader.downloadAll(getApplicationContext(), false, true);
							} catch (Exception e) {
								// On failure the toast shows and the screen is not restarted; the
								// dialog is still dismissed.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Utility.showToast(v.getContext(), getString(R.string.download_error));
										pd.dismiss();
									}
								});
								return;
							}

							// On success the screen is started again with the original id, path
							// and title, so the new instance builds its list after the download;
							// this instance stays in the back stack.
							handler.post(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();
									Intent extras = new Intent(v.getContext(), MediaActivity.class);
									extras.putExtra(MediaActivity.ID_PARENT, id);
									extras.putExtra(MediaActivity.PATH, path);
									extras.putExtra(MediaActivity.TITOLO, titolo);
									v.getContext().startActivity(extras);
								}
							});
						}
					}).start();
				}
			};
			
			View tvRefresh = this.findViewById(R.id.tvMediaRefresh);
			tvRefresh.setOnClickListener(listener);
		 
		 List<FsEntry> subContent;
		 // A non-blank path looks entries up by path; otherwise they are looked up by the parent
		 // id.
		 if(path!=null && path.trim().length()>0){
			 subContent= getApplicationData().findFsEntry(path);}
		 else{
			 subContent= getApplicationData().findFsEntry(id);}
		List<FsEntry> entries;
		try {
			// With an id or a path, the first element of the lookup is the parent folder and its
			// children are listed; with neither, the lookup result itself is the list. An empty
			// result or a null anywhere here gives an empty list.
			if (id > 0 || path != null)
				entries = subContent.get(0).getEntries();
			else
				entries = subContent;
		}
		catch (Exception e) {
			entries = new ArrayList<FsEntry>();
		}
		

		// An explicit title wins; otherwise the parent's description is used, and a failed lookup
		// leaves the layout's default text.
		TextView label = (TextView) findViewById(R.id.tvMediaTitolo);
		if(titolo!=null && titolo.trim().length()>0)
			label.setText(titolo);
		else{
			try{
				label.setText(subContent.get(0).getDescrizione());}
			catch(Exception e){}
			}
		
		
		
		
		final List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (FsEntry entry : entries) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Nome", entry.getDescrizione());
			map.put("id", entry.getId());
			
			// Type 3 is a folder ('c') that opens as a new level; any other type is a document
			// ('d') whose full path is stored under pdf for type 2, video for type 4 and img
			// otherwise. A null path still stores the key, with a null value, which the click
			// handler treats as absent.
			if (entry.getIdTipo() == 3)
				map.put("tipo", 'c');
			else {
				map.put("tipo", 'd');
				if (entry.getIdTipo() == 2)
					map.put("pdf", entry.getPathCompleto());
				else if (entry.getIdTipo() == 4){
					map.put("video", entry.getPathCompleto());
				}
				else
					map.put("img", entry.getPathCompleto());
			}
			map.put("obj", entry);
			items.add(map);
		}
		
		// An empty list shows the placeholder with the parent's empty-folder message; without a
		// parent the placeholder keeps its default text.
		if(items.size()==0){
			TextView tv = (TextView) this.findViewById(R.id.tvMediaNoContent);
			tv.setVisibility(View.VISIBLE);
			try{
				tv.setText(subContent.get(0).getMsgCartellaVuota());}
			catch(Throwable t){}
			
		}

		final ViewGroup appRootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(appRootView, this);
		
		String[] from = { "Nome" };
		int[] to = { R.id.tvDescrizioneMedia };
		// Only Nome is bound to the row's text view; the adapter also receives the whole maps.
		MediaListContentAdapter adapter = new MediaListContentAdapter(this,
				R.layout.com_raltalix_documenti_row_layout, items, from, to);

		ListView listView = (ListView) this.findViewById(R.id.lvMedia);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Intent i = null;
				// tipo was stored as a boxed Character, so the cast and unboxing compare it with
				// 'd'.
				if ((Character) (items.get(position).get("tipo")) == 'd') {
					Map<String, Object> item = items.get(position);
					
					String nome = (String) item.get("Nome");
					long idGoogle = 0;
					// A missing or non-Long id leaves 0.
					try {
						idGoogle = (Long) item.get("id");
					} catch (Exception e) {
					}
					// Inside a folder (id above 0) the stream type is REPOSITORY, at the top level
					// HOME; the statistic is only queued at the end of the document branch.
					StatsManager.StatsType streamStatsType = id > 0 ? StatsManager.StatsType.REPOSITORY
							: StatsManager.StatsType.HOME;
					Statistica stat = new Statistica(getQuavovelContext(),
							idGoogle, StatsManager.StatsType.REPOSITORY, id,
							streamStatsType);

					// Branches are tried in the order pdf, video, img; an entry whose stored path
					// is null matches none and falls through to the gallery branch.
					if (item.get("pdf") != null) {
						if (tracker!=null) {
							
							tracker.setCustomVar(1, "UDID",
									Utility.getDeviceId(getQuavovelContext()), 1);
							tracker.setCustomVar(2, "iOS Version",
									getApplicationData().USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this),
									1);
							tracker.setCustomVar(4, "Event ID", ""
									+ getApplicationData().evento().getId(), 3);
		
							tracker.trackPageView("PDF: " + nome);
						}
						
						if (getApplicationData().ID_EVENTO() == getConfigConstants().EVT_BBR) {

							
							// URL-encode the path, then turn '+' into %20, %2F back into '/' and
							// %3A back into ':', so spaces are escaped and the address survives.
							final String pdf = URLEncoder
									.encode(item.get("pdf").toString())
									.replaceAll("\\+", "%20")
									.replaceAll("%2F", "/")
									.replaceAll("%3A", ":");

							final ProgressDialog pd = ProgressDialog.show(
									MediaActivity.this,
									getString(R.string.app_name),
									getString(R.string.please_wait));
							// download the PDF with the auth cookie and open it in an external viewer
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// The stored AUTH_COOKIE preference goes with the
										// download; an address not starting with http is taken as
										// relative to the public path URL.
										String token = Utility
												.loadUserPreference(
														getApplicationContext(),
														"AUTH_COOKIE");
										File f = null;
										if (pdf.startsWith("http"))
											f = IoUtils.saveFileToSdCard(
													getQuavovelContext(), pdf,
													token);
										else
											f = IoUtils
													.saveFileToSdCard(
															getQuavovelContext(),
															ApplicationData_V2.PUBLIC_PAHT_URL
																	+ pdf,
															token);
										pd.dismiss();
										final File file = f;
										MediaActivity.this
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {

														// The viewer is chosen by the MIME type derived from
														// the saved file's name.
														Intent intent = new Intent(
																Intent.ACTION_VIEW);
														intent.setDataAndType(
																Uri.fromFile(file),
																Utility.getContentType(file
																		.getName()));
														startActivity(intent);

													}
												});
									} catch (Exception e) {
										// A failed download only dismisses the dialog and prints
										// the trace; no viewer opens.
										pd.dismiss();
										e.printStackTrace();
									}
								}
							});

							thread.start();
							return;

						}

						// The built-in viewer gets the path with spaces as %20 and slashes
						// restored; unlike the branch above, %3A stays encoded.
						i = new Intent(getBaseContext(), PdfViewerActivity.class);

						i.putExtra("pdf",
								URLEncoder.encode(item.get("pdf").toString())
										.replaceAll("\\+", "%20").replaceAll("%2F", "/"));
						i.putExtra("titolo", (String) item.get("Nome"));
						i.putExtra("id", (Long) item.get("id"));
					
					} else if (item.get("video") != null) {
						
						String videoUrl=(String)item.get("video");
						boolean yt = getConfigConstants().USE_YOUTUBE_QUAVOVEL_SERVICE;
					
						// Vimeo links (case-insensitive match) always open as given in the HTML
						// view. Other videos go through the server's redirect URL, with the
						// address UTF-8 encoded, when the service is enabled, or to the native
						// video player when it is not. If encoding throws, no intent is built.
						if(yt){
							if(videoUrl.toLowerCase().contains("vimeo")){
								i = new Intent(getBaseContext(), HtmlActivity.class);
								i.putExtra("url",videoUrl);
							}
							else{
								try {
									String url= ApplicationData_V2.BASE_URL + "getYoutubeVideo.ashx?m=redirect&url=" + URLEncoder.encode(videoUrl, "utf-8");
									i = new Intent(getBaseContext(), HtmlActivity.class);
									i.putExtra("url",url);
								} catch (Exception e) {
								}
								
								}
						}
						else{
							if(videoUrl.toLowerCase().contains("vimeo")){
								i = new Intent(getBaseContext(), HtmlActivity.class);
								i.putExtra("url",videoUrl);
							}
							else{
								i = new Intent(getBaseContext(), VideoViewActivity.class);
								i.putExtra("pathVideo", (String) item.get("video"));
								i.putExtra("titolo", (String) item.get("Nome"));
							}
						}
						
						
						
						if (tracker!=null) {
							
							tracker.setCustomVar(1, "UDID",
									Utility.getDeviceId(getQuavovelContext()), 1);
							tracker.setCustomVar(2, "iOS Version",
									getApplicationData().USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this),
									1);
							tracker.setCustomVar(4, "Event ID", ""
									+ getApplicationData().evento().getId(), 3);
		
							tracker.trackPageView(nome+"_VIDEO_"+(String) item.get("video"));
						}

					} else if (item.get("img") != null) {
						i = new Intent(getBaseContext(), ImageViewActivity.class);
						
						i.putExtra("image", (String)item.get("img"));
						if (tracker!=null) {
							
							tracker.setCustomVar(1, "UDID",
									Utility.getDeviceId(getQuavovelContext()), 1);
							tracker.setCustomVar(2, "iOS Version",
									getApplicationData().USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this),
									1);
							tracker.setCustomVar(4, "Event ID", ""
									+ getApplicationData().evento().getId(), 3);
		
							tracker.trackPageView(nome+"_IMG_"+(String) item.get("img"));
						}
					} else {
						// Reached when the entry's stored path is null.
						i = new Intent(getBaseContext(), GalleryViewActivity.class);
						if (tracker!=null) {
							
							tracker.setCustomVar(1, "UDID",
									Utility.getDeviceId(getQuavovelContext()), 1);
							tracker.setCustomVar(2, "iOS Version",
									getApplicationData().USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this),
									1);
							tracker.setCustomVar(4, "Event ID", ""
									+ getApplicationData().evento().getId(), 3);
		
							tracker.trackPageView(nome+"_IMG_"+(String) item.get("img"));
						}
						
						i.putExtra("pathImage", (String) item.get("img"));
						i.putExtra("titolo", (String) item.get("Nome"));
					}
					// Queued for every document branch that reaches this point, including ones
					// that built no intent.
					StatsManager.getInstance().addStats(stat);
				} else {
					// Folders reopen this activity by id and title only, so the child list comes
					// from the id lookup.
					i = new Intent(getBaseContext(), MediaActivity.class);
					i.putExtra(ID_PARENT, (Long) items.get(position).get("id"));
					i.putExtra(TITOLO, (String) items.get(position).get("Nome"));
				}

				startActivity(i);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Ends the analytics session started in onCreate, if one was started.
		if (tracker != null) {
			tracker.stopSession();
			tracker=null;
		}
		super.onDestroy();
	}
}
