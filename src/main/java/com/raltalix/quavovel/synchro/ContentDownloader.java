/*
 * Downloads an event's data from the server's Export endpoint as XML and stores it in the
 * application's shared data and configuration. Each read builds a query URL from the current event
 * id, language and user groups. It passes that URL to readObjectData or readMapData, which fetch
 * through IoUtils, either cache-first or fresh, and parse the bytes with a SAX handler. Most
 * sections have a pair of methods: one asks CacheControlService whether the cached copy is usable,
 * calls the other with that flag, then records the refresh. downloadAll drives a whole sync: it
 * logs the user in again, loads cache dates, parameters, the event and the objects in sequence,
 * then runs the remaining sections on parallel threads and waits for them.
 */
package com.raltalix.quavovel.synchro;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.MatchTableAppointment;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.Oggetto;
import com.raltalix.quavovel.domain.models.ParametroEvento;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.CacheControlService;
import com.raltalix.quavovel.domain.services.EvtUserExtraService;
import com.raltalix.quavovel.domain.services.EvtUserProfileService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.domain.services.ParametriEvtUserService;
import com.raltalix.quavovel.fabi.dto.News;
import com.raltalix.quavovel.fabi.dto.News2;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ContentDownloader {
	/**
	 * Holds an authentication outcome: the user's groups, two dates, the user name and the numeric
	 * user id. It has plain getters and setters, and nothing here checks the values.
	 */
	public static class AuthRes {
		private String groups;
		private Date scadenzaPassword;
		private Date cessazioneUtente;
		private String user;
		private long idUser;

		public AuthRes(String groups, Date scadenzaPassword,
				Date cessazioneUtente, String user, long idUser) {
			super();
			this.groups = groups;
			this.scadenzaPassword = scadenzaPassword;
			this.cessazioneUtente = cessazioneUtente;
			this.user = user;
			this.idUser = idUser;
		}

		public String getGroups() {
			return groups;
		}

		public void setGroups(String groups) {
			this.groups = groups;
		}

		public Date getScadenzaPassword() {
			return scadenzaPassword;
		}

		public void setScadenzaPassword(Date scadenzaPassword) {
			this.scadenzaPassword = scadenzaPassword;
		}

		public Date getCessazioneUtente() {
			return cessazioneUtente;
		}

		public void setCessazioneUtente(Date cessazioneUtente) {
			this.cessazioneUtente = cessazioneUtente;
		}

		public long getIdUser() {
			return idUser;
		}

		public void setIdUser(long idUser) {
			this.idUser = idUser;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}
	}

	/**
	 * Reads the server's last-update date for each section. Each row's "Sezione" string becomes a
	 * CacheControl.Sezione constant mapped to its "UltimoAggiornamento" date. When init is true
	 * the cached copy is tried first, so the flag only chooses between cache-first and fresh.
	 */
	public static Map<CacheControl.Sezione, Date> readCache(final Context ctx,boolean init,long idEvento)
			throws Exception {
		// Unlike the other reads, the language is fixed to IT and no groups are sent.
		String url =
				ApplicationData_V2.BASE_URL
				+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento="
		+ idEvento + "&Tipo=CacheControl&Lingua=IT";
		// Offline there is no way to fetch fresh data, so the cached copy is forced.
		if(!IoUtils.isNetworkConnected(getQuavovelContext(ctx)))
			init=true;
		List<Map<String, Object>> data = readMapData(ctx, url, init);
		Map<CacheControl.Sezione, Date> res = new HashMap<CacheControl.Sezione, Date>();
		// A null list leaves the result map empty instead of failing.
		if (data != null)
			for (Map<String, Object> map : data) {
				// Both casts sit outside the inner try, so a value of another type throws
				// ClassCastException out of readCache instead of skipping the row.
				String sezione = (String) map.get("Sezione");
				Date ultimoAggiornamento = (Date) map.get("UltimoAggiornamento");
				// valueOf throws for a section name that has no matching enum constant, or for a
				// null name; that row is skipped and the others still load.
				try {
					CacheControl.Sezione sez = CacheControl.Sezione.valueOf(CacheControl.Sezione.class, sezione);
					res.put(sez, ultimoAggiornamento);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		return res;
	}

	/**
	 * Every read in this class reaches shared state through the application object, so the app's
	 * Application class must be Quavovel or this cast throws ClassCastException.
	 */
	public static Quavovel getQuavovelContext(Context ctx) {
		return (Quavovel) ctx.getApplicationContext();
	}

	/**
	 * Runs a full sync in a fixed order: user re-login, cache dates, parameters and event (only
	 * when loadEvento is true), objects, then the remaining sections on parallel threads. It
	 * blocks the caller until every thread has ended. Any exception in the sequential part stops
	 * the sync and is only printed by the outer catch, so the sections stored before it stay in
	 * place.
	 */
	public static void downloadAll(final Context ctx, boolean useCache,
			boolean loadEvento) {
		try {

			// ---------------------------------------------------
			// RIALLINEAMENTO UTENTE
			// ---------------------------------------------------
			EvtUser utenteSincronizzato = getQuavovelContext(ctx)
					.getApplicationData().USER_FULL();
			// The re-login runs only for a stored user with a name other than "unkwnown" and a
			// non-empty password; otherwise the stored user is left untouched.
			if (utenteSincronizzato != null) {
				String user = utenteSincronizzato.getUser();
				String pwd = utenteSincronizzato.getPass();
				// user and pwd are dereferenced directly, so a stored user must carry non-null
				// credentials.
				if (!user.equalsIgnoreCase("unkwnown")) {
					if (pwd.length() > 0) {
						EvtUserService uSrv = getQuavovelContext(ctx).getService(
								EvtUserService.class);
						try {
							uSrv.login(user, pwd,
									Utility.getDeviceId(getQuavovelContext(ctx)), true);
						} catch (Exception e2) {
							e2.printStackTrace();
							// only the server's refusal (the plain Exception with its error) ends the
							// user; a failed connection or reply does not
							if (e2.getClass() == Exception.class && IoUtils.isNetworkConnected(getQuavovelContext(ctx))) {
								// The end date is set to now both on the user object and in the
								// application data, so both copies agree.
								utenteSincronizzato.setDataCessazioneUtente(new Date());
								getQuavovelContext(ctx).getApplicationData().USER_CESS(
										utenteSincronizzato.getDataCessazioneUtente());
							}
						}

					}
				}
			}
			// Cache dates are loaded only when none are held yet. They are read cache-first with
			// init true, and a fresh download is used only if the cached copy fails to parse.
			if (getQuavovelContext(ctx).getApplicationData().getCacheControl() == null) {
				Map<CacheControl.Sezione, Date> mappa=readCache(getQuavovelContext(ctx), true,getQuavovelContext(ctx).getApplicationData().ID_EVENTO());
				getQuavovelContext(ctx).getApplicationData().setCacheControl(mappa);
		}
		if (loadEvento) {
			// leggo prima di tutto i parametri evento
			readParametriEvento(ctx);
			// The event must be stored before the threads start, because readRepository reads its
			// language list through evento(). When loadEvento is false, an event must already be
			// held.
			Evento eventoLetto = readEvento(ctx);
			getQuavovelContext(ctx).getApplicationData().setEvento(eventoLetto);
		}

		// Objects are loaded before any thread starts, because readFunzioni, readGruppi and
		// readAgende all look objects up in this list through findOggetto and associaOggetti.
		getQuavovelContext(ctx).getApplicationData().setOggetti(
				readOggetti(ctx));

		// The tenth slot holds the news-feed thread, which is created only for the event id tested
		// below.
		int numeroThread = 9;
		if (getQuavovelContext(ctx).getApplicationData().ID_EVENTO() == 679) {
			numeroThread = 10;
		}
		// The array is final so the anonymous runnables can reach threads[3] and join on it.
		final Thread[] threads = new Thread[numeroThread];
		// Each worker stores one section in the application data. Exceptions in these workers are
		// swallowed, so a failed section keeps whatever value it had before.
		threads[0] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getQuavovelContext(ctx).getApplicationData().setFunzioni(
							readFunzioni(ctx));
				} catch (Exception e) {
				}
			}
		});
		threads[0].setName("funzioni");
		threads[1] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getQuavovelContext(ctx).getApplicationData().setGruppi(
							readGruppi(ctx));
				} catch (Exception e) {

				}
			}
		});
		threads[1].setName("Gruppi");
		threads[2] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getQuavovelContext(ctx).getApplicationData().setRepository(
							readRepository(ctx));
				} catch (Exception e) {
				}
			}
		});
		threads[2].setName("repository");

		threads[3] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getQuavovelContext(ctx).getApplicationData().setAgende(
							readAgende(ctx));
				} catch (Exception e) {
				}
			}
		});
		threads[3].setName("agende");
		threads[4] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getQuavovelContext(ctx).getApplicationData().setSessioniCheckin(
							readSessioniCheckin(ctx));
				} catch (Exception e) {
				}
			}
		});
		threads[4].setName("sessioni_checkin");
		threads[5] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getQuavovelContext(ctx).getApplicationData().setBeacons(
							readBeacons(ctx));
				} catch (Exception e) {
				}
			}
		});
		threads[5].setName("beacons");
		threads[6] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// readMyAgendaView checks entries against the agenda through
					// findAppuntamentoInAgenda, so this thread first waits for the agenda thread
					// to store its result.
					threads[3].join();
					getQuavovelContext(ctx).getApplicationData().setMyAgendaView(
							readMyAgendaView(ctx));
				} catch (Exception e) {
				}
			}
		});
		threads[6].setName("my_agenda_view");
		threads[7] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Three user-related services load in sequence on this one thread; a failure
					// in one skips the ones after it.
					getQuavovelContext(ctx)
							.getService(ParametriEvtUserService.class).load();
					getQuavovelContext(ctx)
							.getService(EvtUserProfileService.class).load();
					getQuavovelContext(ctx).getService(EvtUserExtraService.class)
							.load();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		threads[7].setName("evt_user_profile");
		threads[8] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getQuavovelContext(ctx).getApplicationData().setAppointmentsTable(
							readAppointmentsTable(ctx));
				} catch (Exception e) {
				}
			}
		});
		threads[8].setName("match_table_appointments");
		if (getQuavovelContext(ctx).getApplicationData().ID_EVENTO() == 679) {
			// Loads five news lists from external XML feeds, each only when its current list is
			// null or empty, so a sync never replaces a feed already held. Each read is
			// cache-first when the device is offline.
			threads[9] = new Thread(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					// Results are kept in locals and written to the shared fields only after all
					// fetches, so each shared list is replaced in a single assignment.
					List objFabiNews = null;
					List objFabiUltimissime = null;
					List objFabiPlusMagazine = null;
					List objFabiTuttoFabi = null;
					List objFabiMyGeneration = null;
					if (getQuavovelContext(ctx).getApplicationData().NEWS == null
							|| getQuavovelContext(ctx).getApplicationData().NEWS.isEmpty()) {
						try {
							com.raltalix.quavovel.fabi.synchro.ObjectContentHandler novitaHandler = new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(
									getQuavovelContext(ctx), News.class);
							objFabiNews = (List) readObjectData(
									ctx,
									novitaHandler,
									"http://feeds.example/public/xml/datafeedslidehome.aspx",
									!IoUtils.isNetworkConnected(ctx));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (getQuavovelContext(ctx).getApplicationData().ULTIMISSIME == null
							|| getQuavovelContext(ctx)
							.getApplicationData().ULTIMISSIME.isEmpty()) {
						try {
							com.raltalix.quavovel.fabi.synchro.ObjectContentHandler ultimissimeHandler = new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(
									getQuavovelContext(ctx), News2.class);
							objFabiUltimissime = (List) readObjectData(
									ctx,
									ultimissimeHandler,
									"http://feeds.example/public/xml/datafeedultimissime.aspx",
									!IoUtils.isNetworkConnected(ctx));
							// Sorts newest first, because compare checks rhs against lhs and a
							// later date therefore sorts earlier. A comparison that throws, for
							// example on a missing date, counts as equal.
							Collections
									.sort(objFabiUltimissime,
											new Comparator<News2>() {
												@Override
												public int compare(News2 lhs,
														News2 rhs) {
													try {
														return rhs.getData()
																.compareTo(lhs.getData());
													} catch (Exception e) {
														return 0;
													}
												}
											});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (getQuavovelContext(ctx).getApplicationData().TUTTO_FABI == null
							|| getQuavovelContext(ctx)
							.getApplicationData().TUTTO_FABI.isEmpty()) {

						try {
							com.raltalix.quavovel.fabi.synchro.ObjectContentHandler tuttoFabiHandler = new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(
									getQuavovelContext(ctx), News2.class);
							objFabiTuttoFabi = (List) readObjectData(
									ctx,
									tuttoFabiHandler,
									"http://feeds.example/public/xml/datafeedtutto.aspx",
									!IoUtils.isNetworkConnected(ctx));
							Collections
									.sort(objFabiTuttoFabi,
											new Comparator<News2>() {
												@Override
												public int compare(News2 lhs,
														News2 rhs) {
													try {
														// The logo is set inside the comparator, so only
														// items that take part in a comparison receive it; a
														// list of one item is never compared and keeps its
														// own logo.
														lhs.setLogo("http://cms.example/public/tutto.png");
														rhs.setLogo("http://cms.example/public/tutto.png");
														return rhs.getData()
																.compareTo(lhs.getData());
													} catch (Exception e) {
														return 0;
													}
												}
											});

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (getQuavovelContext(ctx)
							.getApplicationData().MYGENERATION == null
							|| getQuavovelContext(ctx)
							.getApplicationData().MYGENERATION.isEmpty()) {
						try {
							com.raltalix.quavovel.fabi.synchro.ObjectContentHandler myGenerationHandler = new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(
									getQuavovelContext(ctx), News2.class);
							objFabiMyGeneration = (List) readObjectData(
									ctx,
									myGenerationHandler,
									"http://feeds.example/public/xml/datafeedmygeneration.aspx",
									!IoUtils.isNetworkConnected(ctx));
							Collections
									.sort(objFabiMyGeneration,
											new Comparator<News2>() {
												@Override
												public int compare(News2 lhs,
														News2 rhs) {
													try {
														return rhs.getData()
																.compareTo(lhs.getData());
													} catch (Exception e) {
														return 0;
													}
												}
											});
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					if (getQuavovelContext(ctx)
							.getApplicationData().PLUS_MAGAZINE == null
							|| getQuavovelContext(ctx)
							.getApplicationData().PLUS_MAGAZINE.isEmpty()) {
						try {
							com.raltalix.quavovel.fabi.synchro.ObjectContentHandler plusMagazineHandler = new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(
									getQuavovelContext(ctx), News2.class);
							objFabiPlusMagazine = (List) readObjectData(
									ctx,
									plusMagazineHandler,
									"http://members.example/feed-magazine.php",
									!IoUtils.isNetworkConnected(ctx));
							Collections
									.sort(objFabiPlusMagazine,
											new Comparator<News2>() {
												@Override
												public int compare(News2 lhs,
														News2 rhs) {
													try {
														return rhs.getData()
																.compareTo(lhs.getData());
													} catch (Exception e) {
														return 0;
													}
												}
											});

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A fetch that returns null or an empty list does not overwrite the previous
					// contents.
					if (objFabiNews != null && !objFabiNews.isEmpty()) {
						getQuavovelContext(ctx).getApplicationData().NEWS = objFabiNews;
					}
					if (objFabiUltimissime != null
							&& !objFabiUltimissime.isEmpty()) {
						getQuavovelContext(ctx).getApplicationData().ULTIMISSIME = objFabiUltimissime;
					}
					if (objFabiTuttoFabi != null && !objFabiTuttoFabi.isEmpty()) {
						getQuavovelContext(ctx).getApplicationData().TUTTO_FABI = objFabiTuttoFabi;
					}
					if (objFabiMyGeneration != null
							&& !objFabiMyGeneration.isEmpty()) {
						getQuavovelContext(ctx).getApplicationData().MYGENERATION = objFabiMyGeneration;
					}
					if (objFabiPlusMagazine != null
							&& !objFabiPlusMagazine.isEmpty()) {
						getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE = objFabiPlusMagazine;
					}
					// Lists that are still null after the fetches become empty, so none of the
					// five fields is left null when this thread ends.
					if (getQuavovelContext(ctx).getApplicationData().NEWS == null)
						getQuavovelContext(ctx).getApplicationData().NEWS = new ArrayList<News>();
					if (getQuavovelContext(ctx).getApplicationData().ULTIMISSIME == null)
						getQuavovelContext(ctx).getApplicationData().ULTIMISSIME = new ArrayList<News2>();
					if (getQuavovelContext(ctx).getApplicationData().TUTTO_FABI == null)
						getQuavovelContext(ctx).getApplicationData().TUTTO_FABI = new ArrayList<News2>();
					if (getQuavovelContext(ctx).getApplicationData().MYGENERATION == null)
						getQuavovelContext(ctx).getApplicationData().MYGENERATION = new ArrayList<News2>();
					if (getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE == null)
						getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE = new ArrayList<News2>();
				}
			});
			threads[9].setName("evt_user_profile");

		}
		// All threads start together; threads[6] still waits for threads[3] through its join.
		for (int i = 0; i < threads.length; i++)
			threads[i].start();
		// Polls every 200 ms. Each pass sets ok from the threads in order and stops at the first
		// one still alive, so ok ends false only when every thread has ended. Example: threads 0
		// to 4 are done and 5 is running, so ok becomes true at index 5 and the loop sleeps again.
		// One more 200 ms sleep follows the last thread's end.
		boolean ok = true;
		while (ok) {
			for (int i = 0; i < threads.length; i++) {
				ok = threads[i].isAlive();
				if (ok)
					break;
			}

			Thread.sleep(200);
		}
	}catch (Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Lists the visible events for the current language, optionally filtered by client id and by
	 * the generic-app flag. It tries a fresh download first. If that throws, it tries the cached
	 * copy. If the result is still null, it makes a last fresh attempt whose exception reaches the
	 * caller.
	 */
	public static List<Evento> readEventi(Context ctx) throws Exception {
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Tipo=Evento&Visibile=True&Lingua="
		+ getQuavovelContext(ctx).getApplicationData().LINGUA;
		// Only ids from 1 to 999998 add a client filter; zero, negative ids and 999999 or more
		// send none.
		if (getQuavovelContext(ctx).getApplicationData().ID_CLIENTE() > 0
				&& getQuavovelContext(ctx).getApplicationData().ID_CLIENTE() < 999999)
			url += "&IdCliente="
					+ getQuavovelContext(ctx).getApplicationData().ID_CLIENTE();
		if (getQuavovelContext(ctx).getConfigConstants().APP_GENERICA)
			url += "&VisibleInGenericApp=True";

		List obj = null;
		try {
			ObjectContentHandler eventiHandler = new ObjectContentHandler(
					getQuavovelContext(ctx), Evento.class);
			obj = (List) readObjectData(ctx, eventiHandler, url, false);
		} catch (Exception e) {
			try {
				ObjectContentHandler eventiHandler = new ObjectContentHandler(
						getQuavovelContext(ctx), Evento.class);
				obj = (List) readObjectData(ctx, eventiHandler, url, true);
			} catch (Exception ex) {

			}
		}
		if (obj == null) {
			ObjectContentHandler eventiHandler = new ObjectContentHandler(
					getQuavovelContext(ctx), Evento.class);
			obj = (List) readObjectData(ctx, eventiHandler, url, false);
		}
		return obj;
	}

	/**
	 * Reads the beacons for the event and the user's groups, cache-first when CacheControlService
	 * reports the beacon cache usable. aggiornaCache runs only if the read did not throw.
	 */
	public static List<Beacon> readBeacons(Context ctx) throws Exception {
		CacheControl cacheAgenda=getQuavovelContext(ctx).getService(CacheControlService.class).isCacheBeaconOk();
		List<Beacon> res= readBeacons(ctx,cacheAgenda.isUseCache());
		getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheAgenda);
		return res;
	}

	/**
	 * Builds the URL in the pattern all sections share: event id, section type, language and
	 * groups.
	 */
	public static List<Beacon> readBeacons(Context ctx, boolean init)
			throws Exception {
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" +
				getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Beacon&Lingua=" +
				getQuavovelContext(ctx).getApplicationData().LINGUA;
		url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
		ObjectContentHandler beaconHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), Beacon.class);
		return (List) readObjectData(ctx, beaconHandler, url, init);
	}

	/**
	 * Reads the agenda appointments, with the same cache check and update as readBeacons.
	 */
	public static List<Appuntamento> readAgende(Context ctx) throws Exception {
	CacheControl cacheAgenda=getQuavovelContext(ctx).getService(CacheControlService.class).isCacheAgendaOk();
	List<Appuntamento> res= readAgende(ctx,cacheAgenda.isUseCache());
	getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheAgenda);
	return res;
	}

	public static List<Appuntamento> readAgende(Context ctx,boolean init)
			throws Exception {
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" +
				getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Incontro&Lingua=" +
				getQuavovelContext(ctx).getApplicationData().LINGUA;
		url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
		ObjectContentHandler sessioniHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), Appuntamento.class);
		List<Appuntamento> res = (List<Appuntamento>) readObjectData(ctx,
				sessioniHandler, url, init);
		// Each appointment's associated ids come as a comma-separated list such as "12,40". Each
		// id is looked up among the loaded objects and added when found, so an id with no loaded
		// object is dropped. A non-numeric id makes Long.parseLong throw and ends the read.
		for (Appuntamento a : res)
			if (a.getNumeroOggettiAssociati() > 0) {
				String[] ids = a.getIdOggettiAssociati().split(",");
				for (String id : ids) {
					Map<String, Object> oggetto = getQuavovelContext(ctx)
							.getApplicationData().findOggetto(Long.parseLong(id));
					if (oggetto != null)
						a.getOggetti().add(oggetto);
				}
			}
		return res;
	}

	/**
	 * Reads the check-in sessions, with the same cache check and update as readBeacons.
	 */
	public static List<SessioneCheckin> readSessioniCheckin(Context ctx)
			throws Exception {
		CacheControl cp= getQuavovelContext(ctx).getService(CacheControlService.class).isCacheSessioniCheckinOk();
		List<SessioneCheckin> res= readSessioniCheckin(ctx,cp.isUseCache());
		getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cp);
		return res;
	}

	public static List<SessioneCheckin> readSessioniCheckin(Context ctx,
			boolean init) throws Exception {
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" +
				getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=CheckInSessione&Lingua=" +
				getQuavovelContext(ctx).getApplicationData().LINGUA;
		url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
		ObjectContentHandler sessioniHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), SessioneCheckin.class);
		List<SessioneCheckin> res = (List<SessioneCheckin>) readObjectData(
				ctx, sessioniHandler, url, init);
		// Turns the beacon flag on when at least one session carries a well-formed UUID.
		// fromString throws on a malformed or null value, and the loop simply moves on to the next
		// session. It stops at the first valid UUID, and the flag is never switched off here.
		if(res!=null) {
			for (SessioneCheckin sessione : res) {
				try {
					UUID.fromString(sessione.getBeaconsUuid());
					getQuavovelContext(ctx).getApplicationData().BEACON(true);
					break;
				} catch (Exception e) {
				}
			}

		}
		return res;
	}

	/**
	 * Returns null when no user is logged in, that is when ID_USER is zero or negative. It always
	 * downloads fresh, and the agenda must already be stored, because type-1 entries are checked
	 * against it.
	 */
	public static List<MyAgendaView> readMyAgendaView(Context ctx)
			throws Exception {
		if (getQuavovelContext(ctx).getApplicationData().ID_USER() <= 0)
			return null;
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx";
		url+="?ReleaseParserEngine=3&IdEvento="+getQuavovelContext(ctx).getApplicationData().ID_EVENTO()+"&Tipo=MyAgendaView&Lingua="+
				getQuavovelContext(ctx).getApplicationData().LINGUA+"&IdUtente="+ getQuavovelContext(ctx).getApplicationData().ID_USER();
		ObjectContentHandler handler = new ObjectContentHandler(
				getQuavovelContext(ctx), MyAgendaView.class);
		List<MyAgendaView> res = (List<MyAgendaView>) readObjectData(ctx,
				handler, url, false);
		// Walks backwards so that removing index i does not shift the entries still to be visited.
		// Type-1 entries whose object id is not an appointment in the agenda are dropped; entries
		// of other types are kept.
		for (int i = res.size()-1; i >= 0; i--) {
			MyAgendaView view = res.get(i);
			if (view.getTypeMyAgenda() == 1l && getQuavovelContext(ctx).getApplicationData().findAppuntamentoInAgenda(view.getIdObject())==null)
				res.remove(i);
		}
		return res;
	}

	/**
	 * Uses the same guard as readMyAgendaView: null when no user is logged in, a fresh download
	 * otherwise. The user id is sent as IdEvtUser.
	 */
	public static List<MatchTableAppointment> readAppointmentsTable(Context ctx)
			throws Exception {
		if (getQuavovelContext(ctx).getApplicationData().ID_USER() <= 0)
			return null;
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx";
		url+="?ReleaseParserEngine=3&IdEvento="+getQuavovelContext(ctx).getApplicationData().ID_EVENTO()+"&Tipo=AppointmentListView&Lingua="+
				getQuavovelContext(ctx).getApplicationData().LINGUA+"&IdEvtUser="+ getQuavovelContext(ctx).getApplicationData().ID_USER();
		ObjectContentHandler handler = new ObjectContentHandler(
				getQuavovelContext(ctx), MatchTableAppointment.class);
		List<MatchTableAppointment> res = (List<MatchTableAppointment>) readObjectData(ctx,
				handler, url, false);
		return res;
	}

	/**
	 * Builds the repository tree in place. For each root, every entry whose path equals the root's
	 * physical path, ignoring case, is appended as a child, and the same is then done one level
	 * down. Children are appended, so a second call on the same roots adds them again.
	 */
	private static void aggiungiFigli(List<FsEntry> entries, List<FsEntry> roots) {
		for (FsEntry root : roots) {
			for (FsEntry entry : entries) {
				if (entry.getPath().equalsIgnoreCase(root.getPathFisico()))
					root.getEntries().add(entry);
			}
			aggiungiFigli(entries, root.getEntries());
		}

	}
	/**
	 * Reads the repository, with the same cache check and update as readBeacons.
	 */
	public static List<FsEntry> readRepository(Context ctx) throws Exception {
		CacheControl cp=getQuavovelContext(ctx).getService(CacheControlService.class).isCacheRepositoryOk();
		List<FsEntry> repository = readRepository(ctx,cp.isUseCache());
		getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cp);
		return repository;
	}

	@SuppressWarnings("unchecked")
	public static List<FsEntry> readRepository(Context ctx,boolean init) throws Exception {
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" +
				getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Repository&Lingua=" +
				getQuavovelContext(ctx).getApplicationData().LINGUA;
		url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
		ObjectContentHandler sessioniHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), FsEntry.class);
		List<FsEntry> res = (List<FsEntry>) readObjectData(ctx, sessioniHandler,
				url, init);
		// Only entries under the event's folder for one language become roots. Example: event 12,
		// language "IT" and languages "IT,EN" give "/12/IT". With languages "EN,DE" the first one
		// is used, giving "/12/EN". contains is a substring test on the whole list string.
		String match = "/" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO()
				+ "/";
		String lingue = getQuavovelContext(ctx).getApplicationData().evento()
				.getLanguages();
		if (lingue.contains(getQuavovelContext(ctx).getApplicationData().LINGUA))
		{
			match += getQuavovelContext(ctx).getApplicationData().LINGUA;
		} else {
			match += lingue.split(",")[0];
		}

		// Roots are matched by path suffix, ignoring case. aggiungiFigli then hangs entries from
		// the full list under them, so entries of other languages appear only if they are children
		// of a root.
		List<FsEntry> res2 = new ArrayList<FsEntry>();
		for (FsEntry r : res)
			if (r.getPath().toLowerCase().endsWith(match.toLowerCase()))
				res2.add(r);

		aggiungiFigli(res, res2);
		return res2;
	}

	/**
	 * Downloads the current event and makes sure its splash, header and background images are held
	 * locally. The screen size is sent as DEVICEWIDTH and DEVICEHEIGHT, and 800x1280 is sent when
	 * getDisplaySize throws.
	 */
	public static Evento readEvento(Context ctx) throws Exception {
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento="
		+ getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Evento&Lingua="
		+ getQuavovelContext(ctx).getApplicationData().LINGUA;
		Point displaySize=new Point();
		displaySize.x=800;
		displaySize.y=1280;
		try {
			displaySize=Utility.getDisplaySize(null);
		}catch (Exception e){}
		url+="&DEVICEWIDTH="+displaySize.x;
		url+="&DEVICEHEIGHT="+displaySize.y;
		CacheControl[] cacheControl=getQuavovelContext(ctx).getService(CacheControlService.class).isCacheEventoOk();
		boolean init=true;
		// init stays true only while every event section's cache is usable. One stale section
		// makes it false for good, since init && ... cannot turn true again. Example: the sections
		// usable, usable, stale give false.
		for(CacheControl c:cacheControl) {
			if (init && c.isUseCache())
				init = true;
			else
				init = false;
		}
		ObjectContentHandler sessioniHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), Evento.class);
		List<Evento> eventi = (List<Evento>) readObjectData(ctx, sessioniHandler,
				url, init);
		if(eventi==null)
			return null;
		// An empty list makes get(0) throw IndexOutOfBoundsException; only a null list returns
		// null.
		Evento evento=eventi.get(0);
		// After a fresh download, only the images of stale sections are built again. Backgrounds
		// are built with the extra argument 2, headers and the splash without it. A failure on one
		// image is logged and does not stop the others.
		if(!init){
			for(CacheControl c:cacheControl){
				if(!c.isUseCache()) {
					switch ((c.getSezione())){
						case Sfondo:
							try {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SFONDO " + evento.getSfondo());
								Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondo(), 2);
								if(evento.getSfondoInterne()!=null && evento.getSfondoInterne().trim().length()>0){
									Log.d("QUAVOVEL-INIT", "LEGGO SFONDO INTERNO " + evento.getSfondoInterne());
									Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondoInterne(), 2);
								}
							} catch (Exception e) {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SFONDO", e);
							}
							break;
						case Header:
							try {
								// The internal header is built only when the main header is
								// non-empty.
								if (!evento.getHeader1().isEmpty()) {
									Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER " + evento.getHeader1());
									Utility.createDrawable(getQuavovelContext(ctx), evento.getHeader1());
									if(evento.getHeaderInterne()!=null && evento.getHeaderInterne().trim().length()>0){
										Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER INTERNO " + evento.getHeaderInterne());
										Utility.createDrawable(getQuavovelContext(ctx), evento.getHeaderInterne());
									}
								}
							} catch (Exception e) {
								Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER", e);
							}
							break;
						case SplashScreen:
							try {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH " + evento.getSplashscreen());
								Utility.createDrawable(getQuavovelContext(ctx), evento.getSplashscreen());
							} catch (Exception e) {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH", e);
							}
							break;

					}
				}
			}
		}else{
			// When every section is usable, each image is still checked against the local cache
			// and downloaded only if missing. Backgrounds use the same extra argument 2 as in the
			// other branch. A failure here skips the remaining checks in this block.
			try {
				String urlImage=Utility.drawableUrl(evento.getSplashscreen());
				boolean inCache=IoUtils.isUrlInCache(getQuavovelContext(ctx),urlImage);
				Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO LO SPLASH IN LOCALE: " + inCache);
				if(!inCache)
					Utility.createDrawable(getQuavovelContext(ctx), evento.getSplashscreen());
				urlImage=Utility.drawableUrl(evento.getHeader1());
				inCache=IoUtils.isUrlInCache(getQuavovelContext(ctx),urlImage);
				Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO HEADER IN LOCALE: " + inCache);
				if(!inCache)
					Utility.createDrawable(getQuavovelContext(ctx), evento.getHeader1());
				if(evento.getHeaderInterne()!=null && evento.getHeaderInterne().trim().length()>0){
					urlImage=Utility.drawableUrl(evento.getHeaderInterne());
					inCache=IoUtils.isUrlInCache(getQuavovelContext(ctx),urlImage);
					Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO HEADR INTERNE IN LOCALE: " + inCache);
					if(!inCache)
						Utility.createDrawable(getQuavovelContext(ctx), evento.getHeaderInterne());
				}
				urlImage=Utility.drawableUrl(evento.getSfondo(),2);
				inCache=IoUtils.isUrlInCache(getQuavovelContext(ctx),urlImage);
				Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO SFONDO IN LOCALE: " + inCache);
				if(!inCache)
					Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondo(), 2);
				if(evento.getSfondoInterne()!=null && evento.getSfondoInterne().trim().length()>0){
					urlImage=Utility.drawableUrl(evento.getSfondoInterne(),2);
					inCache=IoUtils.isUrlInCache(getQuavovelContext(ctx),urlImage);
					Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO SFONDO INTERNE IN LOCALE: " + inCache);
					if(!inCache)
						Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondoInterne(), 2);
				}
			} catch (Exception e) {
				Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH", e);
			}

		}
		// Cache dates are recorded only after the event was read. ASK_PWD then follows the event's
		// private flag.
		getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheControl);
		getQuavovelContext(ctx).getConfigConstants().ASK_PWD = evento.isEventoPrivato();
		return evento;
	}

	/**
	 * Looks an event up by its code instead of the stored id. It always downloads fresh and
	 * updates no cache dates. getDisplaySize failures propagate here, and an empty result throws
	 * on get(0).
	 */
	public static Evento readEvento(Context ctx, String codice)
			throws Exception {
		Map<String, String> parameters=new HashMap<String, String>();
		parameters.put("Codice",codice);
		String url = Utility.buildExportUrl(getQuavovelContext(ctx), 3, "Evento",parameters);
		Point displaySize=Utility.getDisplaySize(null);
		url+="&DEVICEWIDTH="+displaySize.x;
		url+="&DEVICEHEIGHT="+displaySize.y;
		ObjectContentHandler sessioniHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), Evento.class);
		List<Evento> eventi = (List<Evento>) readObjectData(ctx, sessioniHandler,
				url, false);
		return eventi.get(0);
	}

	/**
	 * Downloads the event's key/value parameters and applies them to the config constants. The
	 * cache is used only when the parameter section and every event section are usable.
	 */
	public static List<ParametroEvento> readParametriEvento(final Context ctx)
			throws Exception {
		String url = Utility.buildExportUrl(getQuavovelContext(ctx), 3, "ParametriEvento",null);
		CacheControl cpEventoOk=getQuavovelContext(ctx).getService(CacheControlService.class).isCacheParametriOk();
		CacheControl[] cacheEventoOk=getQuavovelContext(ctx).getService(CacheControlService.class).isCacheEventoOk();
		boolean init=cpEventoOk.isUseCache();
		for(CacheControl c:cacheEventoOk) {
			if (init && c.isUseCache())
				init = true;
			else
				init = false;
		}
		ObjectContentHandler sessioniHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), ParametroEvento.class);
		List<ParametroEvento> params = (List<ParametroEvento>) readObjectData(
				ctx, sessioniHandler, url, init);
		// Constants are reset before the loop, so only the keys in this download are applied over
		// what reset() sets.
		getQuavovelContext(ctx).getConfigConstants().reset();
		// Key names are matched ignoring case, and only the first matching branch runs. Boolean
		// keys are true only for "true" or "S", ignoring case, so a value such as "1" gives false.
		// EVENTO_SINGOLO is written both by its own key and, inverted, by MULTIEVENT, so whichever
		// comes later in the list wins.
		for (ParametroEvento p : params) {
			if (p.getKey().equalsIgnoreCase("EVENT_CODE"))
				getQuavovelContext(ctx).getConfigConstants().EVENT_CODE = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("CHECK_UPDATE"))
				getQuavovelContext(ctx).getConfigConstants().CHECK_UPDATE = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("APP_GENERICA"))
				getQuavovelContext(ctx).getConfigConstants().APP_GENERICA = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("EVENTO_SINGOLO"))
				getQuavovelContext(ctx).getConfigConstants().EVENTO_SINGOLO = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("SHAREONFACEBOOKENABLED"))
				getQuavovelContext(ctx).getConfigConstants().FACEBOOK = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("PDFVIEWERCANSENDMAIL"))
				getQuavovelContext(ctx).getConfigConstants().SHARE_PDF = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("SHOW_WAIT"))
				getQuavovelContext(ctx).getConfigConstants().SHOW_WAIT = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("SHOW_SPLASH"))
				getQuavovelContext(ctx).getConfigConstants().SHOW_SPLASH = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("EVENTI_LIST_ASC"))
				getQuavovelContext(ctx).getConfigConstants().EVENTI_LIST_ASC = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("CANCREATENEWUSERS"))
				getQuavovelContext(ctx).getConfigConstants().ALLOW_NEW_USER = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("USESOCIALLOGIN"))
				getQuavovelContext(ctx).getConfigConstants().USE_SOCIAL_LOGIN = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("CANUSERLOGIN"))
				getQuavovelContext(ctx).getConfigConstants().CAN_USER_LOGIN = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("USEQRCODELOGIN"))
				getQuavovelContext(ctx).getConfigConstants().USE_QRCODE_LOGIN = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("NETWORKING"))
				getQuavovelContext(ctx).getConfigConstants().NETWORKING = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("USEBOOKMARKS"))
				getQuavovelContext(ctx).getConfigConstants().BOOKMARKS = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("CENTERHOMEBUTTONS"))
				getQuavovelContext(ctx).getConfigConstants().CENTER_HOME_BUTTONS = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("CANSKIPAUTHENTICATION"))
				getQuavovelContext(ctx).getConfigConstants().CAN_SKIP_AUTHENTICATION = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("APPSTORE_ANDROID"))
				getQuavovelContext(ctx).getConfigConstants().PLAY_STORE = p.getValue()
						.equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("USE_YOUTUBE_QUAVOVEL_SERVICE"))
				getQuavovelContext(ctx).getConfigConstants().USE_YOUTUBE_QUAVOVEL_SERVICE = p.getValue()
						.equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("MULTIEVENT"))
				getQuavovelContext(ctx).getConfigConstants().EVENTO_SINGOLO = !p
						.getValue().equalsIgnoreCase("true")
						&& !p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("CANDOWNLOADALLDOCUMENTS")||p.getKey().equalsIgnoreCase("DOWNLOADALLDOCUMENT"))
				getQuavovelContext(ctx).getConfigConstants().CAN_DOWNLOAD_ALL_DOCUMENTS = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("ALLOWCONTENTRATING"))
				getQuavovelContext(ctx).getConfigConstants().ALLOW_CONTENT_RATING = p
						.getValue().equalsIgnoreCase("true")
						|| p.getValue().equalsIgnoreCase("S");
			else if (p.getKey().equalsIgnoreCase("TORCH_FREQUENCY"))
				try {
					// Frequency values arrive in seconds and are stored in milliseconds, so "30"
					// becomes 30000. A value that does not parse leaves the field as reset() left
					// it.
					getQuavovelContext(ctx).getConfigConstants().TORCH_FREQUENCY = Long
							.parseLong(p.getValue()) * 1000;
				} catch (Exception e) {
				}
			else if (p.getKey().equalsIgnoreCase("POLLING_FREQUENCY"))
				try {
					getQuavovelContext(ctx).getConfigConstants().POLLING_FREQUENCY = Long
							.parseLong(p.getValue()) * 1000;
				} catch (Exception e) {
				}
			else if (p.getKey().equalsIgnoreCase("FLASH_TEXT"))
				getQuavovelContext(ctx).getConfigConstants().FLASH_TEXT = p.getValue();
			else if (p.getKey().equalsIgnoreCase("FLASH_ON_TIME"))
				try {
					getQuavovelContext(ctx).getConfigConstants().FLASH_ON_TIME = Long
							.parseLong(p.getValue()) * 1000;
				} catch (Exception e) {
				}
			else if (p.getKey().equalsIgnoreCase("BUTTON_ACTIVATION_DATE")) {
				try {
					// The date has no zone part, so it is parsed in the device's default time
					// zone. A bad value is printed and leaves the field unchanged.
					getQuavovelContext(ctx).getConfigConstants().BUTTON_ACTIVATION_DATE = (
							new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(p.getValue()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (p.getKey().equalsIgnoreCase("GRUPPO_0_ID")) {
				try {
					// Unlike the frequencies, a bad group id falls back to a fixed id, and a bad
					// MAX_RATING falls back to 5.
					getQuavovelContext(ctx).getConfigConstants().GRUPPO_0_ID = Long
							.parseLong(p.getValue());
				} catch (Exception e) {
					getQuavovelContext(ctx).getConfigConstants().GRUPPO_0_ID = 13758l;
				}

			} else if (p.getKey().equalsIgnoreCase("MAX_RATING")) {
				try {
					getQuavovelContext(ctx).getConfigConstants().MAX_RATING = Long
							.parseLong(p.getValue());
				} catch (Exception e) {
					getQuavovelContext(ctx).getConfigConstants().MAX_RATING = 5;
				}
			} else if (p.getKey().equalsIgnoreCase("PROFILE_EDITABLE")) {
				// These flags go through Utility.convertToBool instead of the "true"/"S" test used
				// above.
				getQuavovelContext(ctx).getConfigConstants().PROFILE_EDITABLE = Utility
						.convertToBool(p.getValue());
			} else if (p.getKey().equalsIgnoreCase("APP_TOPBAR_TITLE"))
				getQuavovelContext(ctx).getConfigConstants().APP_TOPBAR_TITLE = p.getValue();
			else if (p.getKey()
					.equalsIgnoreCase("SIDE_MENU_SHOW_PROFILE"))
				getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_PROFILE = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"SIDE_MENU_SHOW_MESSAGE"))
				getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MESSAGE = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"SIDE_MENU_SHOW_MYAGENDA"))
				getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MYAGENDA = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"SIDE_MENU_SHOW_MYQRCODE"))
				getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MYQRCODE = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"ALLOW_PROFILE_COMPLETION"))
				getQuavovelContext(ctx).getConfigConstants().ALLOW_PROFILE_COMPLETION = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase("LEAD_RETRIEVAL"))
				getQuavovelContext(ctx).getConfigConstants().LEAD_RETRIEVAL = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"LOGIN_WITH_PASSWORD"))
				getQuavovelContext(ctx).getConfigConstants().LOGIN_WITH_PASSWORD = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase("PROFILEPICTURE_EDITABLE"))
				getQuavovelContext(ctx).getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase("SOCIAL_FILTER_POSTS"))
				getQuavovelContext(ctx).getConfigConstants().SOCIAL_FILTER_POSTS = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"PRIVACY_TEXT"))
				getQuavovelContext(ctx).getConfigConstants().PRIVACY_TEXT = p.getValue();
			else if (p.getKey().equalsIgnoreCase(
					"USE_PRIVACY_WEB"))
				getQuavovelContext(ctx).getConfigConstants().USE_PRIVACY_WEB = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"TABBED_AGENDA"))
				getQuavovelContext(ctx).getConfigConstants().TABBED_AGENDA = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"SIDEMENU_HIDE_HOME_BUTTONS"))
				getQuavovelContext(ctx).getConfigConstants().SIDEMENU_HIDE_HOME_BUTTONS = Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase("USERPASSWORD_EDITABLE"))
				getQuavovelContext(ctx).getConfigConstants().CAMBIO_PWD= Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"SIDE_MENU_SHOW_NETWORKING"))
				getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_NETWORKING= Utility
						.convertToBool(p.getValue());
			else if (p.getKey().equalsIgnoreCase(
					"PRIVACY_PDF_URL"))
				getQuavovelContext(ctx).getConfigConstants().PRIVACY_PDF_URL= p.getValue();
			else if (p.getKey().equalsIgnoreCase(
					"LOGIN_NOTES"))
				getQuavovelContext(ctx).getConfigConstants().LOGIN_NOTES= p.getValue();
			else if (p.getKey().equalsIgnoreCase(
					"SIDEMENU_TABBAR_EXTRAITEM1")) {
				try {
					// A non-numeric extra item falls back to 0.
					getQuavovelContext(ctx).getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1 = Long
							.parseLong(p.getValue());
				} catch (Exception e) {
					getQuavovelContext(ctx).getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1 = 0;
				}
			}

		}
		// The title is never left null once the parameters load.
		if(getQuavovelContext(ctx).getConfigConstants().APP_TOPBAR_TITLE==null)
			getQuavovelContext(ctx).getConfigConstants().APP_TOPBAR_TITLE="";
		// This one event always allows profile picture editing, whatever its parameters say; the
		// value is set after the loop, so no key can undo it.
		if(getQuavovelContext(ctx).getApplicationData().ID_EVENTO()==464)
			getQuavovelContext(ctx).getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE=true;
		// Runs last, so the application-level customisation sees every value set above and can
		// override it.
		getQuavovelContext(ctx).customizeEventParameters();
		return params;
	}

	/**
	 * Reads the functions, with the same cache check and update as readBeacons.
	 */
	public static List<Funzione> readFunzioni(Context ctx) throws Exception {
		CacheControl cacheTastoOk=getQuavovelContext(ctx).getService(CacheControlService.class).isCacheTastiOk();
		List<Funzione> res= readFunzioni(ctx,cacheTastoOk.isUseCache());
		getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheTastoOk);
		return res;
	}

	/**
	 * Reads the functions and, with the same cache flag, the links from object types to functions.
	 * Each function gets the types whose function id matches, and each type is filled with its
	 * objects, so the objects must be loaded first.
	 */
	public static List<Funzione> readFunzioni(Context ctx, boolean init)
			throws Exception {
		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" +
				getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Funzione&Lingua=" +
				getQuavovelContext(ctx).getApplicationData().LINGUA;
		url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
		ObjectContentHandler funzioniHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), Funzione.class);
		List<Funzione> funzioni = (List<Funzione>) readObjectData(ctx,
				funzioniHandler, url, init);
		String url2 = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento="
		+ getQuavovelContext(ctx).getApplicationData().ID_EVENTO()
		+ "&Tipo=AssFunzioniTipoOggetto&Lingua="
		+ getQuavovelContext(ctx).getApplicationData().LINGUA;
		url2 += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
		ObjectContentHandler asFunzioneTipoOggettoHandler = new ObjectContentHandler(
				getQuavovelContext(ctx), TipoOggetto.class);
		List<TipoOggetto> tipiOggetto = (List<TipoOggetto>) readObjectData(ctx,
				asFunzioneTipoOggettoHandler, url2, init);
		List<Funzione> daCancellare = new ArrayList<Funzione>();
		// A nested scan, whose cost grows with the number of functions times the number of links.
		for (Funzione funzione : funzioni) {
			List<TipoOggetto> associatiConFunzione = new ArrayList<TipoOggetto>();
			for (TipoOggetto tipo : tipiOggetto) {
				if (tipo.getIdFunzione() == funzione.getId()) {
					associatiConFunzione.add(tipo);
				}
			}
			for (TipoOggetto ass : associatiConFunzione) {
				// associaOggetti returns a list size, which is never negative, so every matching
				// type is attached to its function whatever its base type.
				int result = associaOggetti(ctx, ass);
				if (result >= 0||ass.getTipoBaseTipoOggetto().equalsIgnoreCase("agenda")||ass.getTipoBaseTipoOggetto().equalsIgnoreCase("Repository"))
					((Funzione) funzione).getTipiOggetto().add(ass);
			}
		}

		funzioni.removeAll(daCancellare);

		return (List<Funzione>) funzioni;
	}

	/**
	 * Reads the objects, with the same cache check and update as readBeacons; each object is a raw
	 * map from field name to value.
	 */
	public static List<Map<String, Object>> readOggetti(Context ctx)
			throws Exception {
		CacheControl cp= getQuavovelContext(ctx).getService(CacheControlService.class).isCacheContenutiOk();
		List<Map<String, Object>> oggetti= readOggetti(ctx,cp.isUseCache());
		getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cp);
		return oggetti;
	}

	/**
	 * Downloads the visible objects as maps, then unpacks, for each object, at most one zip
	 * archive found among its values.
	 */
	public static List<Map<String, Object>> readOggetti(Context ctx,boolean init)
			throws Exception {

		String url = ApplicationData_V2.BASE_URL
		+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Visibile=True&VisibleInGenericApp=True&IdEvento=" +
				getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Oggetto&Lingua=" +
				getQuavovelContext(ctx).getApplicationData().LINGUA;
		url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
		List<Map<String, Object>> oggetti = readMapData(ctx, url, init);
		
		if(oggetti!=null && oggetti.size()>0){
			for(Map<String, Object> oggetto:oggetti){
				// Keys are cast to String, so a key of another type throws ClassCastException.
				for(Object key:oggetto.keySet()){
					// For a "url" or "Archivio Web" key, the "Archivio Web" value wins whenever it
					// is present. Otherwise the key's own value is kept only if it ends in "zip".
					// Example: url "a.pdf" with no archive gives null, so nothing is unzipped; url
					// "a.zip" with no archive unzips "a.zip".
					if(((String) key).equalsIgnoreCase("url")
							|| ((String) key).equalsIgnoreCase("Archivio Web")){
						String ignoraPdf=(String)oggetto.get(key);
						String urlzip=(String)oggetto.get("Archivio Web");
						if(urlzip!=null || !(ignoraPdf.toLowerCase().endsWith("zip")))
							ignoraPdf=urlzip;
						if(ignoraPdf!=null){
							IoUtils.unzipAndSave(getQuavovelContext(ctx),oggetto.get("Id")+"", ignoraPdf);
							break;
						}
					}
					// Any other value that starts with "http" and ends with "zip", ignoring case,
					// is unzipped under the object's id. break stops at the first archive, so each
					// object yields at most one unzip.
					String check=""+oggetto.get(key);
					if(check.toLowerCase().startsWith("http") && check.toLowerCase().endsWith("zip")){
						IoUtils.unzipAndSave(getQuavovelContext(ctx),oggetto.get("Id")+"", check);
						break;
					}
					
				}
			}
		}
		return oggetti;
	}

	/**
	 * Fills the type with the loaded objects that belong to it and returns their count, which is
	 * zero when none match.
	 */
	public static int associaOggetti(Context ctx, TipoOggetto associazione)
			throws Exception {
		List<Map<String, Object>> lista = getQuavovelContext(ctx).getApplicationData()
				.findOggetto(associazione);
		associazione.setOggetti(lista);
		return lista.size();
	}

	/**
	 * Reads the object types, always cache-first. It takes each type's name and base type from its
	 * description, attaches its objects and sets CREDITS when a type tagged "CREDITS" has objects.
	 * Any failure is logged with the index reached, and obj is returned with only the types before
	 * that index processed.
	 */
	public static List<TipoOggetto> readGruppi(Context ctx) throws Exception {
		int index = -1;
		List<TipoOggetto> obj = null;
		try {
			String url = ApplicationData_V2.BASE_URL
					+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento="
					+ getQuavovelContext(ctx).getApplicationData().ID_EVENTO()
					+ "&Tipo=TipoOggetto&Lingua="
					+ getQuavovelContext(ctx).getApplicationData().LINGUA;
			url += "&Gruppo="
					+ getQuavovelContext(ctx).getApplicationData().GROUPS();
			ObjectContentHandler gruppiHandler = new ObjectContentHandler(
					getQuavovelContext(ctx), TipoOggetto.class);
			obj = (List) readObjectData(ctx, gruppiHandler, url, true);
			// CREDITS is cleared before the loop, so it reflects only this download.
			getQuavovelContext(ctx).getConfigConstants().CREDITS = false;
			for (TipoOggetto to : obj) {
				index++;
				// Types with a null description are skipped and get neither derived names nor
				// objects.
				if (to.getDescrizione() == null)
					continue;
				// The description is split at its last '@', so "Sala@agenda" gives the name "Sala"
				// and the base type "agenda". A description with no '@' makes substring(0, -1)
				// throw, which ends the loop through the catch below.
				to.setIdTipoOggetto(to.getId());
				to
						.setNomeTipoOggetto(to
								.getDescrizione()
								.substring(
										0,
										to
												.getDescrizione()
												.lastIndexOf(
														"@")));
				to
						.setTipoBaseTipoOggetto(to
								.getDescrizione()
								.substring(
										to
												.getDescrizione()
												.lastIndexOf(
														"@") + 1));
				associaOggetti(ctx, to);
				if ("CREDITS".equalsIgnoreCase(to.getTag())
						&& to.getOggetti() != null && to.getOggetti().size() > 0)
					getQuavovelContext(ctx).getConfigConstants().CREDITS = true;
			}
		} catch (Throwable e) {
			Log.d("AT-GRUPPI", String.valueOf(index));
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Sends the old and new passwords, URL-encoded as UTF-8, to the user API without the cache. It
	 * returns the server's raw reply as text decoded with the platform's default charset, and
	 * returns null on any failure.
	 */
	public static Object changePassword(Context ctx, long id, String old,
			String pwd) {
		try {
			String url = ApplicationData_V2.BASE_URL
			+ "api/EvtUtenti.ashx?m=passwordChange&ID_U=" + id + "&OP=" + URLEncoder.encode(String.valueOf(old), "UTF-8") + "&NP="
			+ URLEncoder.encode(String.valueOf(pwd), "UTF-8");
			byte[] buff = IoUtils.getFileNoCache(getQuavovelContext(ctx), url);
			return new String(buff);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Parses a response into a list of maps. When init is true the cached copy is tried first, and
	 * if it fails to parse, the same handler runs again on a fresh download. A fetch error
	 * propagates instead of falling back, and callers such as readCache allow for a null result.
	 */
	public static List<Map<String, Object>> readMapData(Context ctx, String url,
			boolean init) throws Exception {
		MapContentHandler mapHandler = new MapContentHandler((Quavovel) ctx.getApplicationContext());
		if (!readData(ctx, url, mapHandler, init)) {
			if (init)
				readData(ctx, url, mapHandler, false);
		}
		return mapHandler.getMap();
	}

	/**
	 * Uses the same fallback as readMapData, for handlers that build typed objects; each caller
	 * casts the result.
	 */
	public static Object readObjectData(Context ctx,
			ObjectContentHandler mapHandler, String url, boolean init)
					throws Exception {
		if (!readData(ctx, url, mapHandler, init)) {
			if (init)
				readData(ctx, url, mapHandler, false);
		}
		return mapHandler.getObject();
	}

	/**
	 * Returns true only when the bytes parse without error, and false on a parse error so callers
	 * can retry fresh. The bytes are fetched outside the try, so fetch errors from IoUtils
	 * propagate.
	 */
	private static boolean readData(Context ctx, String url,
			ContentHandler mapHandler, boolean init) throws Exception {
		SAXParser parser= SAXParserFactory.newInstance().newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// external entities are never resolved
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser without support for these features
		}

		xmlReader.setContentHandler(mapHandler);
		// init chooses getFile over getFileNoCache; the rest of the class treats init true as
		// cache-first.
		byte[] buff = init?IoUtils.getFile(getQuavovelContext(ctx), url):IoUtils.getFileNoCache(getQuavovelContext(ctx), url);
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(buff);
			InputSource in = new InputSource(bin);
			xmlReader.parse(in);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Parses object XML through XmlParseUtil instead of a SAX handler. A parse failure yields an
	 * empty list, while fetch errors propagate.
	 */
	private static List<Oggetto> readDataOggetti(Context ctx, String url,
			boolean init) throws Exception {
		byte[] buff = init?IoUtils.getFile(getQuavovelContext(ctx), url):IoUtils.getFileNoCache(getQuavovelContext(ctx), url);
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(buff);
			return XmlParseUtil.parseList(Oggetto.class, bin);
		} catch (Exception e) {
		}
		return new ArrayList<Oggetto>();
	}
}
