package com.raltalix.quavovel.domain.models;

import android.os.Handler;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.QuavovelService;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.ui.components.QuavovelQueryCallback;

import retrofit2.Call;

/**
 * La classe con i parametri della query da inviarsi al server
 */
public class QuavovelQuery {
	// NB. Disabilita con transient i campi che non servono sul JSON ma che servono localmente

	private transient Quavovel quavovel;		// Elemento globale
	
	/**
	 * Gson skips transient fields, so these four stay local. Only query is sent in the request
	 * body.
	 */
	private transient String fields;			// I campi da tirare giù dalla query
	private transient String where; 			// La condizione 
	private transient String order;				// Ordinamento 
	private transient String table;				// La tabella su cui fare la query
	/**
	 * Stays null until build() succeeds, and it is the only value the server receives.
	 */
	private String query;

	/**
	 * Costruttore della query
	 * @param quavovel L'oggetto quavovel
	 */
	public QuavovelQuery(Quavovel quavovel){
		this.quavovel = quavovel;
	}
	
	public String getFields() {
		return fields;
	}

	public void setFields(String value) {
		this.fields = value;		
	}
	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}
	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
	
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}
	

	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * Costruisce la query facendo una validazione dei campi
	 */
	public void build() throws Exception {
		// Controllare il passaggio dei campi dalla query 
		if (fields == null || fields.isEmpty()) {
			throw new Exception("Fields cannot be null or empty");
		}
		// Controllare il request della tabella
		if (table == null || table.isEmpty()) {
			throw new Exception("Table cannot be null or empty");
		}
		
		// Costruire il pezzo principale della query
		query = "select " + fields + " from " + table;

		// Validare la WHERE
		if (where != null && !where.isEmpty()) {
			// Example: fields "a,b", table "T", where "x=1", order "a" give "select a,b from T
			// where x=1 order by a". Empty where or order parts are left out.
			query += " where " + where;
		}
		
		// Validare la ORDER BY se possibile
		if (order != null && !order.isEmpty()) {
			query += " order by " + order;
		}
	}
	
	/**
	 * Chiede l'esecuzione della query in background e ritorna sulla callback del chiamante
	 * @param callback La funzione da chiamare alla ricezione del risultato
	 */
	public void executeInBackground (final QuavovelQueryCallback callback) {
		// Created on the calling thread, which must have a Looper. Both callbacks are delivered on
		// that thread.
		final Handler mHandler = new Handler();
		
		try {
			// Validation errors are reported through onError, not thrown to the caller.
			build();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					final ServiceResponse<QuavovelQueryResult> result; 
					
					String authCookie = Utility.loadUserPreference(quavovel, "AUTH_COOKIE");							// token di autorizzazione
					long eventId = quavovel.getApplicationData().ID_EVENTO();											// l'Id dell'evento in corso
					QuavovelService service = ServiceFactory.getService();												// servizio da chiamare
					
					try {
						Call<ServiceResponse<QuavovelQueryResult>> call = service.executeQuery(authCookie, eventId, QuavovelQuery.this);
						// Runs synchronously on the worker thread. Retrofit returns a null body
						// for unsuccessful responses, and that case is reported as an error.
						result = call.execute().body(); 
						if (result == null) {
							throw new Exception("Empty response from server");
						}
					} catch (final Exception e1){  
						mHandler.post(new Runnable(){ 
							public void run(){
								callback.onError(e1);
								return;
							}
						});
						// Each execution calls exactly one of onError or onComplete.
						return;
					}
					mHandler.post(new Runnable(){ 
						public void run(){
							callback.onComplete((QuavovelQueryResult)result.result);
						}
					});
				}
			});
			thread.start();
		} catch (final Exception e1) {
			mHandler.post(new Runnable(){
				public void run(){
					callback.onError(e1);
				}
			});
		}
	}
}
