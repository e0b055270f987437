package code;

import java.io.IOException;

import org.json.JSONObject;

// stato dell'antifurto: 0 disattivato, 1 attivato, 2 attivato con l'allarme che suona
public class Automa {
	/**
	 * 0, 1 or 2. The two string fields are derived from this value.
	 */
	private int statoAutoma;
	private String statoInterruttore;
	private String statoSuono;
	private JSONObject deltaSensori; // peso di ogni sensore di movimento

	public Automa(int statoAutoma, JSONObject deltaSensori) {
		this.statoAutoma = statoAutoma;
		this.deltaSensori = deltaSensori;
		// This sets the two string fields so that their getters never see null.
		this.aggiornaInterruttoreESuono();
	}

	public int getStatoAutoma() {
		return statoAutoma;
	}

	/**
	 * This neither updates the interruttore and suono fields nor saves anything.
	 */
	public void setStatoAutoma(int statoAutoma) {
		this.statoAutoma = statoAutoma;
	}

	// interruttore e suono seguono lo stato
	public void aggiornaInterruttoreESuono() {
		statoInterruttore = statoAutoma == 0 ? "off" : "on";
		statoSuono = statoAutoma == 2 ? "on" : "off";
	}

	public String getStatoInterruttore() {
		return statoInterruttore;
	}

	public String getStatoSuono() {
		return statoSuono;
	}

	public boolean getStatoInterruttoreTrueFalse() {
		return statoInterruttore.equals("on");
	}

	public boolean getStatoSuonoTrueFalse() {
		return statoSuono.equals("on");
	}

	public void changeStatoInterruttore() throws IOException {
		statoInterruttore = statoInterruttore.equals("on") ? "off" : "on";
		this.salvaStato();
	}

	public void aggiornaStatoSuono(String statoSuono) throws IOException {
		this.statoSuono = statoSuono;
		this.salvaStato();
	}

	// lo stato segue interruttore e suono ed e' salvato in stato.json
	private void salvaStato() throws IOException {
		// The interruttore decides first. For example "off" with suono "on" gives 0, and "on" with
		// "on" gives 2.
		if (statoInterruttore.equals("off"))
			statoAutoma = 0;
		else
			statoAutoma = statoSuono.equals("on") ? 2 : 1;
		// The file is read, changed and written back, so its other keys, such as "valore", are
		// kept.
		JSONObject stato = new JSONObject(Helper.leggiFile("../res/stato.json"));
		stato.put("stato", statoAutoma);
		Helper.scriviFile(stato, "../res/stato.json");
	}

	// valore dell'output del suono -> stato del suono
	public String converter(int valore) {
		// Any value other than 1, including 0, gives "off".
		return valore == 1 ? "on" : "off";
	}

	public int getDelta(String in) {
		// Throws JSONException for a sensor that has no delta.
		return deltaSensori.getInt(in);
	}

	public void addDeltaSensori(String in, int delta) {
		deltaSensori.put(in, delta);
	}
}
