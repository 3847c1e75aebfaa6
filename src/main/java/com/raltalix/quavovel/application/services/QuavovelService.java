package com.raltalix.quavovel.application.services;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.domain.models.QuavovelQuery;
import com.raltalix.quavovel.domain.models.QuavovelQueryResult;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserAgenda;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.Valutazione;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Classe per la definizione delle API verso il Server
 */
	public interface QuavovelService {
	/**
	 * Oggetto per contenere la risposta dell'API
	 */
	public class MyContactSendResponse {
		/**
		 * Gson fills this field from the response key "Scambio". The annotation value, not the
		 * field name, must match the server.
		 */
		@SerializedName("Scambio")
		public ScambioBiglietti contact;
		/**
		 * Filled from the key "UtenteLetto". It stays null when the server omits the key.
		 */
		@SerializedName("UtenteLetto")
		public EvtUserMinimal evtUser;
	}
	
	// ******************** LOGIN *********************
	
	/**
	 * Metodo get per effettuare il login sul servizio
	 * @param cookie Il cookie dell'utente
	 * @param idEvento L'id dell'evento 
	 * @param user L'user name dell'utente
	 * @param pass La password dell'utente
	 * @param udid UDID
	 * @return Effettuare il login e recuperare i dati sull'utente
	 */
	@GET("Auth.ashx?V=5")
	Call<ServiceResponse<EvtUser>> authenticateUser(@Header("Cookie")String cookie, @Query("IDEvento") long idEvento, @Query("user") String user, @Query("password")String pass,  @Query("UDID")String udid);

	/**
	 * Metodo get per effettuare il login sul servizio
	 * @param userName L'user name dell'utente
	 * @param pass La password dell'utente
	 * @return Effettuare il login e recuperare il cookie dell'utente
	 */
	@GET("/login.ashx?m=login")
	Call<ServiceResponse<String>> login(@Query("User") String userName, @Query("Pass") String pass);
		
	// ******************** RECUPERARE L'UTENTE SUL SERVIZIO *********************
	
	/**
	 * Metodo get per recuperare le informazioni dell'utente sul servizio
	 * @param authCookie Il cookie di autenticazione
	 * @param userName L'user name dell'utente
	 * @param eventId L'id dell'evento
	 * @return Ritorna l'oggetto con i dati dell'utente così come presenti sul servizio
	 */
	@GET("/api/EvtUtenti.ashx?m=get")  
	Call<ServiceResponse<EvtUser>> getUser(@Header("Cookie")String authCookie, @Query("ID_U")String userName, @Query("ID_E")long eventId);
	
	// ******************** SALVARE L'UTENTE SUL SERVIZIO *********************

	/**
	 * Metodo post per fare il salvataggio dei dati sul servizio
	 * @param authCookie Il cookie di autenticazione
	 * @param user Il riferimento verso l'utente
	 * @return Risposta dell'azione
	 */
	@POST("/api/EvtUtenti.ashx?UPDATE=1&m=save")  
	Call<ServiceResponse<EvtUser>> saveUser(@Header("Cookie")String authCookie, @Body EvtUser user);
	   
	/**
	 * Metodo per salvare l'utente ed un oggetto qualsiasi
	 * @param cookie Il cookie
	 * @param data dati da serializzare nel body della chiamata
	 * @return risposta all'azione
	 */
	@POST("/api/EvtUtenti.ashx?UPDATE=1&m=saveExtraParameters")
	Call<ServiceResponse<EvtUser>> saveUserExtra(@Header("Cookie")String cookie, @Body LinkedTreeMap data);
		
	// ******************** UTILIZZARE IL MODULO AGENDA SUL SERVIZIO *********************
	
	/**
	 *Mettere la sessione in agenda
	 *@param authCookie Il cookie di autenticazione
	 *@param userSession La sessione da mettere in agenda
	 *@return Risposta dell'azione
	 */
	@POST("/api/EvtUserMyAgenda.ashx?m=save")
	Call<EvtUserAgenda> saveSessionToMyAgenda(@Header("Cookie")String authCookie, @Body EvtUserAgenda userSession);
	
	
	/**
	 * Rimuovere una session dalla propria agenda
	 * @param authCookie Il cookie di autenticazione
	 * @param agendaId L'id dell'agenda
	 * @param eventUserSessionId L'id dell'utente dell'evento
	 * @return Il risultato della richiesta
	 */
	@POST("/api/EvtUserMyAgenda.ashx?m=delete")
	Call<ServiceResponse<Object>> removeSessionFromMyAgenda(@Header("Cookie")String authCookie, @Query("IdAgenda")long agendaId,@Query("IdEvtUser")long eventUserSessionId);
	
	// ****************************** GESTIRE I CONTATTI CON IL SERVIZIO *********************************
	
	/**
	 * Mettere in invio un contatto 
	 * @param authCookie Il cookie di autenticazione
	 * @param data dati da serializzare nel body della chiamata
	 * @return Un oggetto con la risposta e un messaggio
	 */
	@POST("Leads/Handle.ashx?m=Add")
	Call<ServiceResponse<MyContactSendResponse>> sendContact(@Header("Cookie")String authCookie, @Body LinkedTreeMap data);
	
	/**
	 * Cancellare un contatto
	 * @param cookie cookie di autenticazione
	 * @param data dati da serializzare nel body della chiamata
	 */
	@POST("Leads/Handle.ashx?m=Delete")
	Call<ServiceResponse<Boolean>> deleteContact(@Header("Cookie")String cookie, @Body LinkedTreeMap data);
	
	
	// *************************** LANCIARE LE QUERY SU QUAVOVEL *******************************
	
	/**
	 * Lanciare una query sul servizio
	 * @param cookie Il cookie di autenticazione
	 * @param idEvento L'id dell'evento a cui passare la query
	 * @param query La query da eseguire
	 * @return Il risultato della query
	 */
	@POST("ExportJson.ashx")
	Call<ServiceResponse<QuavovelQueryResult>> executeQuery(@Header("Cookie")String cookie, @Query("IdEvento")long idEvento, @Body QuavovelQuery query);
	

	/**
	 * Metodo per salvare le valutazioni su Quavovel
	 * @param cookie Il cookie utente
	 * @param rates Le valutazioni dell'utente
	 */
	@POST("/api/setRatings.ashx")
	Call<Object> sendRates(@Header("Cookie")String cookie, @Body List<Valutazione> rates);
	
	/**
	 * Metodo per salvare le statistiche su Quavovel
	 * @param cookie Il cookie utente
	 * @param rates Le statistiche dell'utente
	 */
	@POST("/api/setStatistiche.ashx")
	Call<Object> sendStats(@Header("Cookie")String cookie, @Body List<Statistica> rates);

}
