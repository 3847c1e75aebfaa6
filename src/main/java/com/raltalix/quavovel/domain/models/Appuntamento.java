package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Classe per gli appuntamenti utilizzati in agenda
 */
public class Appuntamento {
	private long Id;
	private long IdEvento;
	private long IdTipoIncontro;
	private boolean MostraOra;
	private String Agenda;
	private boolean EventoPrincipale;
	private String Testo;
	private String Titolo;
	private String Dettaglio;
	/**
	 * Both DataOra and DataOraFine may be null, and callers must check before use.
	 */
	private Calendar DataOra;
	private Calendar DataOraFine;
	private long IdTipoOggetto;
	private String IdOggettiAssociati;
	private long NumeroOggettiAssociati;
	/**
	 * Starts empty, and getOggetti returns this same list, so changes made by callers alter the
	 * appointment itself.
	 */
	private List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();
	
	/**
	 * Ottenere l'id dell'evento in cui si colloca l'appuntamento
	 * @return L'id dell'evento
	 */
	public long getIdEvento() {
		return IdEvento;
	}
	/**
	 * Impostare l'id dell'evento in cui si colloca l'appuntamento
	 * @param IdEvento L'evento in cui si colloca l'appuntamento
	 */
	public void setIdEvento(long IdEvento) {
		this.IdEvento = IdEvento;
	}
	/**
	 * Ottenere il testo dell'appuntamento
	 * @return Il testo, o stringa vuota se assente
	 */
	public String getTesto() {
		// A missing Testo is returned as "". Titolo behaves the same way, but Agenda and Dettaglio
		// can be returned as null.
		return Testo == null ? "" : Testo;
	}
	/**
	 * Ottenere il titolo dell'appuntamento
	 * @return Il titolo dell'appuntamento, o stringa vuota se assente
	 */
	public String getTitolo() {
		return Titolo == null ? "" : Titolo;
	}
	/**
	 * Impostare il titolo dell'appuntamento
	 * @param Titolo Il titolo dell'appuntamento
	 */
	public void setTitolo(String Titolo) {
		this.Titolo = Titolo;
	}
	/**
	 * Ottenere l'agenda dell'appuntamento
	 * @return La stringa dell'agenda 
	 */
	public String getAgenda() {
		return Agenda;
	}
	/**
	 * Impostare l'agenda dell'appuntamento
	 * @param Agenda  La stringa con l'agenda dell'appuntamento
	 */
	public void setAgenda(String Agenda) {
		this.Agenda = Agenda;
	}
	/**
	 * Ottenere il numero di oggetti associati
	 * @return un numero di oggetti associati
	 */
	public long getNumeroOggettiAssociati(){
		// Read as stored. It is not computed from IdOggettiAssociati, so the two can disagree.
		return NumeroOggettiAssociati;
	}
	/**
	 * Ottenere la lista degli id in stringa
	 * @return La lista degli oggetti in stringa
	 */
	public String getIdOggettiAssociati(){
		return IdOggettiAssociati;
	}
	/**
	 * Ottenere l'id del tipo di oggetto
	 * @return Id del tipo di oggetto
	 */
	public long getIdTipoOggetto(){
		return IdTipoOggetto;
	}
	
	/**
	 * Ottenere l'id dell'appuntamento
	 * @return L'id dell'appuntamento
	 */
	public long getId() {
		return Id;
	}
	/**
	 * Impostare l'id dell'appuntamento
	 * @param id L'id dell'appuntamento
	 */
	public void setId(long id) {
		Id = id;
	}
	/**
	 * Ottenere la lista degli oggetti associati all'appuntamento
	 * @return La lista degli oggetti associati all'appuntamento
	 */
	public List<Map<String, Object>> getOggetti(){
		return oggetti;
	}

	/**
	 * Ottenere true se l'ora dell'appuntamento è abilitata
	 * @return vero se l'ora è abilitata
	 */
	public boolean isMostraOra() {
		return MostraOra;
	}
	/**
	 * Ottenere il dettaglio dell'appuntamento
	 * @return Il dettaglio 
	 */
	public String getDettaglio() {
		return Dettaglio;
	}
	/**
	 * Ottenere la data ora dell'appuntamento
	 * @return Il calendario con la data ora o null se non esiste
	 */
	public Calendar getDataOra() {
		return DataOra;
	}
	/**
	 * Ottenere la data fine dell'appuntamento se esiste
	 * @return Il calendario con l'informazione o null 
	 */
	public Calendar getDataOraFine() {
		return DataOraFine;
	}

}
