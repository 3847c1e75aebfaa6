package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.Utility;

import java.util.Date;

public class Beacon {
	private long Id;
	private long TmstInsOrd;
	private String Nome;
	private long IdEvento;
	private String Uuid;
	private String Url;
	private int Proximity;
	/**
	 * True means the beacon is active. False means its signal should be stopped.
	 */
	private boolean Stato;
	private Date ValidoDal;
	private Date ValidoAl;
	private String Messaggio;
	private String Titolo;
	private int Major;
	private int Minor;
	
	/**
	 * Ottenere l'id dell'evento
	 * @return l'id dell'evento
	 */
	public long getIdEvento() {
		return IdEvento;
	}
	
	/**
	 * Impostare l'id dell'evento
	 * @param IdEvento l'id dell'evento
	 */
	public void setIdEvento(long IdEvento) {
		this.IdEvento = IdEvento;
	}
	
	/**
	 * Ottenere il nome
	 * @return Il nome
	 */
	public String getNome() {
		return Nome;
	}
	
	/**
	 * Impostare il nome
	 * @param Nome Il Nome
	 */
	public void setNome(String Nome) {
		this.Nome = Nome;
	}
	
	/**
	 * Ottenere la Url
	 * @return La Url
	 */
	public String getUrl() {
		return Url;	
	}
	
	/**
	 * Impostare la URL
	 * @param Url La Url
	 */
	public void setUrl(String Url) {
		this.Url = Url;
	}
	
	/**
	 * Ottenere la proximity
	 * @return La proximity
	 */
	public int getProximity() {
		return Proximity;
	}
	
	/**
	 * Ottenere l'UUID
	 * @return L'UUID
	 */
	public String getUuid() {
		return Uuid;
	}
	
	/**
	 * Impostare l'UUID
	 * @param Uuid L'UUID
	 */
	public void setUuid(String Uuid){
		this.Uuid = Uuid;
	}
	
	/**
	 * Ottenere il major
	 * @return Il major 
	 */
	public int getMajor() { 
		return Major;
	}
	
	/**
	 * Ottenere il minor
	 * @return Il Minor
	 */
	public int getMinor() {
		return Minor;
	}
	
	/**
	 * Ottenere lo stato del beacon
	 * @return True se è attivo, false se devo fermare il segnale
	 */
	public boolean isStato() {
		return Stato;
	}
	
	/**
	 * Impostare lo stato del beacon
	 * @param Stato Lo stato da impostare
	 */
	public void setStato(boolean Stato) {
		this.Stato = Stato;
	}
	
	/**
	 * Ottenere la data valido dal
	 * @return La data di inizio validità
	 */
	public Date getValidoDal() {
		return ValidoDal;
	}

	/**
	 * Ottenere la data valido al
	 * @return La data di fine validità
	 */
	public Date getValidoAl() {
		return ValidoAl;
	}

	/**
	 * Ottenere un messaggio da mostrare all'utente
	 * @return La stringa con il messaggio da mostrare all'utente
	 */
	public String getMessaggio() {
		return Messaggio;
	}
	
	/**
	 * Impostare il messaggio da mostrare all'utente
	 * @param Messaggio Il messaggio da mostrare all'utente
	 */
	public void setMessaggio(String Messaggio) {
		this.Messaggio = Messaggio;
	}
	/**
	 * Ottenere il Titolo
	 * @return Il Titolo del beacon
	 */
	public String getTitolo() {
		return Titolo;
	}

	/**
	 * Impostare il Titolo
	 * @param Titolo Il titolo del beacon
	 */
	public void setTitolo(String Titolo) {
		this.Titolo = Titolo;
	}

	/**
	 * Ottenere l'ID del beacon
	 * @return L'id del beacon
	 */
	public long getId() {
		return Id;
	}

	/**
	 * Impostare l'id beacon
	 * @param Id L'id del beacon
	 */
	public void setId(long Id) {
		this.Id = Id;
	}
	
	/**
	 * Ottenere la data di inserimento del beacon
	 * @return La data di inserimento del beacon leggibile come TimeStamp
	 */		
	public long getTmstInsOrd() {
		return TmstInsOrd;
	}

	/**
	 * Impostare la data di inserimento del beacon
	 * @param TmstInsOrd La data di inserimento del beacon
	 */
	public void setTmstInsOrd(long TmstInsOrd) {
		this.TmstInsOrd = TmstInsOrd;
	}

	/**
	 * Chiave per salvare il beacon nelle preferenze; le date di validità contano solo se l'anno di fine supera il 2000
	 */
	public String getPreferenceSaveTag(){
		
		// al defaults to 0. dal is assigned in both branches.
		long dal,al = 0;
		// Only the year of ValidoAl decides whether the validity dates are part of the tag.
		long year = Utility.dammiAnno(this.ValidoAl);
		if (year > 2000){
			// When that year is after 2000, ValidoDal must be non-null here.
			dal = this.ValidoDal.getTime();
			al = this.ValidoAl.getTime();
		} else {
			// Both dates appear as 0, so the tag depends only on Id, Major and Minor.
			dal = 0;
		}
		// Example: Id 7, Major 1, Minor 2, with ValidoAl in 1990, gives "_7_1_2_0_0_". Otherwise
		// the last two parts are epoch milliseconds.
		return "_" + this.Id + "_" + this.Major + "_" + this.Minor + "_" + dal + "_" + al + "_";
	}
}
