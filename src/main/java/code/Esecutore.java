package code;

import java.io.IOException;

import org.json.JSONObject;

// somma i movimenti rilevati e fa suonare l'allarme quando si raggiunge la soglia
public class Esecutore {
	/**
	 * Static: the last constructor call or setSoglia decides it for every instance.
	 */
	private static int soglia;
	private Publisher publisher;
	private String nomeOutputSuono;
	private int valore;

	public Esecutore(Publisher publisher, String nomeOutputSuono, int soglia,
			int valore) {
		this.publisher = publisher;
		this.nomeOutputSuono = nomeOutputSuono;
		this.valore = valore;
		Esecutore.soglia = soglia;
	}

	public void aggiungiVal(int delta) {
		valore += delta;
		// For example, with soglia 100 and valore 70, a delta of 30 publishes. Every later delta
		// at or above soglia publishes again.
		if (valore >= soglia)
			this.publisher.aggiungiComando("to/" + Antifurto.getMqttTree()
					+ "/gpio/" + nomeOutputSuono, "{cmd:1}");
	}

	public void reset() {
		valore = 0;
	}

	public int getValore() {
		return valore;
	}

	public static int getSoglia() {
		return soglia;
	}

	// la nuova soglia e' salvata anche in zona.json
	public static void setSoglia(int soglia) throws IOException {
		// The file is written first, so a failed write leaves the old soglia in use.
		JSONObject zona = new JSONObject(Helper.leggiFile("../res/CONF/zona.json"));
		zona.put("soglia", soglia);
		Helper.scriviFile(zona, "../res/CONF/zona.json");
		Esecutore.soglia = soglia;
	}
}
