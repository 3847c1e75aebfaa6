package com.raltalix.quavovel.domain.models;

import java.util.Date;

/**
 * Values are set only in the constructor. The Date is returned as is, so changing it from outside
 * changes this object.
 */
public class CacheControl {

	/**
	 * Each constant names one area whose cache freshness is tracked on its own.
	 */
	public enum Sezione {
		SplashScreen, 
		Sfondo, 
		Tasti, 
		Header, 
		Banner,			
		Contenuti, 
		Repository,		
		Agenda, 
		Messaggi, 
		LogoCredits,  
		Font,
		SessioniCheckin,
		Utenti,
		EvtUserChat,
		EvtUserParticipant,
		Parametri,
		Beacon,
		ParamEvtUser,
		MyAgendaView,
		MyContactList,
		Gallery,
		EvtUserProfile
	}
	
	private boolean useCache;
	private Date ultimoAggiornamento;
	private Sezione sezione;
	
	/**
	 * Costruttore della classe per il controllo della cache. 
	 * @param useCache Vero se si vuole utilizzare la cache e falso altrimenti 
	 * @param ultimoAggiornamento La data dell'ultimo aggiornamento
	 * @param sezione La sezione che si vuole controllare
	 */
	public CacheControl(boolean useCache, Date ultimoAggiornamento, Sezione sezione){
		this.useCache = useCache;
		this.ultimoAggiornamento = ultimoAggiornamento;
		this.sezione = sezione;
	}
	
	/**
	 * Ottenere il valore di useCache 
	 * @return true o false in base a dove trovare il valore da utilizzare
	 */
	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * Ottenere la data di ultimo aggiornamento
	 * @return La data di ultimo aggiornamento
	 */
	public Date getUltimoAggiornamento() {
		return ultimoAggiornamento;
	}
	
	/**
	 * Ottenere la sezione
	 * @return La sezione controllata
	 */
	public Sezione getSezione() {
		return sezione;
	}
}
