package code;

import java.io.IOException;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeCallback implements MqttCallback {
	private Antifurto client;
	private Publisher publisher;
	private String nomeInterruttore;
	private String nomeOutputSuono;
	private String nomeOutputAntifurto;
	private Esecutore esec;
	private Automa automa;
	private int contatore = 0;

	public SubscribeCallback(Antifurto client, Publisher publisher,
			String nomeInterruttore, String nomeOutputSuono, Esecutore esec,
			Automa automa, String nomeOutputAntifurto) {
		this.client = client;
		this.publisher = publisher;
		this.nomeInterruttore = nomeInterruttore;
		this.nomeOutputSuono = nomeOutputSuono;
		this.nomeOutputAntifurto = nomeOutputAntifurto;
		this.esec = esec;
		this.automa = automa;
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Keeps retrying the connection until startClient succeeds or 10 minutes (1000 * 60 * 10 =
		// 600000 ms) have passed. The elapsed time is only updated after a failed attempt.
		int flag = 1; // diventa 0 quando la riconnessione riesce
		Date inizio = new Date();
		long trascorso = Math.abs(new Date().getTime() - inizio.getTime()); // in millisecondi
		while (flag == 1 && trascorso < 1000 * 60 * 10) { // entro i primi 10 minuti
			try {
				client.startClient(esec, publisher);
				flag = 0;
			} catch (MqttException e) {
				trascorso = Math.abs(new Date().getTime() - inizio.getTime());
			}
		}
		// If the reconnection window runs out, the process exits with status 1.
		if (trascorso >= 1000 * 60 * 10) {
			System.out.println("Tentativo di riconnessione fallito");
			System.exit(1);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		// This topic is checked before the payload is parsed as JSON. Its requests are matched as
		// exact strings in the unquoted form, so any change in spacing or quoting will not match.
		if (topic.equals("to/all")) {
			System.out.println("MESSAGGIO MQTT = " + message.toString());
			if (message.toString().equals("{request:description}"))
				sendMyState("from/" + Antifurto.getMqttTree()
						+ "/antifurto/description");
			if (message.toString().equals("{request:status}"))
				sendMyStateToAll("from/" + Antifurto.getMqttTree()
						+ "/antifurto");
			return;
		}
		// Every topic below needs a payload that parses as JSON. A parse failure throws out of
		// messageArrived.
		JSONObject jsonObj = new JSONObject(message.toString());

		if (topic.equals("conf/" + Antifurto.getMqttTree()
				+ "/antifurto/sensore")) {
			if (jsonObj.has("in") && jsonObj.has("delta"))
				this.handleConfSensoreMovimento(jsonObj);
			return;
		}

		// The payload is parsed and then ignored.
		if (topic.equals("conf/" + Antifurto.getMqttTree() + "/antifurto")) {
			return;
		}

		if (topic.equals("to/" + Antifurto.getMqttTree()
				+ "/antifurto/luceAntifurto")) {
			if (jsonObj.has("request"))
				this.sendOutAntifurto();
			return;
		}

		if (topic.equals("to/" + Antifurto.getMqttTree() + "/antifurto/soglia")) {
			if (jsonObj.has("soglia"))
				this.handleSetSoglia(jsonObj);
			return;
		}

		// Unlike to/all, the request here must match exactly in the quoted JSON form.
		if (topic.equals("rpc/" + Antifurto.getMqttTree() + "/antifurto")) {
			if (message.toString().equals("{\"request\":\"description\"}"))
				sendMyState("from/" + Antifurto.getMqttTree() + "/antifurto");
			return;
		}

		if (topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/"
				+ nomeOutputSuono)) {
			// The value -1 means the message has neither "status" nor "event". The sound handler
			// ignores it.
			int valore = -1;
			if (jsonObj.has("status"))
				valore = jsonObj.getInt("status");
			else if (jsonObj.has("event"))
				valore = jsonObj.getInt("event");

			this.handleStateMsgFromOutputSuono(valore);

			return;
		}

		if (topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/"
				+ nomeOutputAntifurto)) {
			if (jsonObj.has("event"))
				this.handleLuceAntifurto();
			if (jsonObj.has("status"))
				this.setConsistentStatus(jsonObj);

			return;

		}

		// The two output topics are handled above, so an output whose name starts with "IN" is
		// never treated as a motion sensor. The switch is tested before the "IN" prefix for the
		// same reason.
		if (jsonObj.has("event") && jsonObj.getInt("event") == 1) {

			if (topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/"
					+ nomeInterruttore)) { // interruttore pigiato
				this.handleStateMsgFromInterruttore();
				return;
			}

			else if (topic.startsWith("from/" + Antifurto.getMqttTree()
					+ "/gpio/IN"))
				this.handleMovimento(topic.split("/")[4]);
		}

	}

	/**
	 * Sends the opposite of the current switch state to the output. The state itself changes only
	 * when the output echoes an event, and contatore counts the presses still waiting for that
	 * echo.
	 */
	private synchronized void handleStateMsgFromInterruttore() {
		if (automa.getStatoInterruttore().equals("on"))
			this.publisher.aggiungiComando("to/" + Antifurto.getMqttTree()
					+ "/gpio/" + nomeOutputAntifurto, "{cmd:0}");
		else
			this.publisher.aggiungiComando("to/" + Antifurto.getMqttTree()
					+ "/gpio/" + nomeOutputAntifurto, "{cmd:1}");
		this.contatore++;
	}

	/**
	 * Only an output event that follows a switch press toggles the state. An unmatched event would
	 * push contatore below zero, so the counter is clamped to 0 and the event is ignored.
	 */
	private synchronized void handleLuceAntifurto() throws JSONException {
		this.contatore--;
		if (contatore < 0) {
			this.contatore = 0;
			return;
		}
		try {
			JSONObject evento = new JSONObject();
			automa.changeStatoInterruttore(); // off->on o on->off
			// When disarming, the sound is turned off and the accumulated value is reset and
			// published before the new switch state.
			if (this.automa.getStatoInterruttore().equals("off")) {
				this.publisher
						.aggiungiComando("to/" + Antifurto.getMqttTree()
								+ "/gpio/" + nomeOutputSuono, "{cmd:0}");
				this.esec.reset();
				evento.put("event", this.esec.getValore());
				this.publisher.aggiungiComando("from/" + Antifurto.getMqttTree()
						+ "/antifurto/valore", evento.toString());
			}
			// This reuses evento and overwrites its "event" key.
			evento.put("event", this.automa.getStatoInterruttoreTrueFalse());
			this.publisher.aggiungiComando("from/" + Antifurto.getMqttTree()
					+ "/antifurto/antifurto", evento.toString());
		} catch (IOException e) {
			JSONObject errore = new JSONObject();
			errore.put("error", e.getMessage());
			this.publisher
					.aggiungiComando("from/" + Antifurto.getMqttTree()
							+ "/antifurto/antifurto", errore.toString());
		}
	}

	/**
	 * Publishes only when the converted sound state differs from the stored one, so repeated
	 * identical reports are silent.
	 */
	private synchronized void handleStateMsgFromOutputSuono(int valore)
			throws JSONException, IOException {

		if (valore != -1) {
			// converte il valore numerico nello stato del suono
			String tmp = this.automa.converter(valore);
			if (!tmp.equals(this.automa.getStatoSuono())) {
				this.automa.aggiornaStatoSuono(tmp);
				JSONObject evento = new JSONObject(); // stampo su MQTT il
														// cambiamento di
														// stato del suono
				evento.put("event", this.automa.getStatoSuonoTrueFalse());
				this.publisher.aggiungiComando("from/" + Antifurto.getMqttTree()
						+ "/antifurto/allarme", evento.toString());
				// This overwrites the "allarme" payload's key before the second publish.
				evento.put("event", this.esec.getValore());
				this.publisher.aggiungiComando("from/" + Antifurto.getMqttTree()
						+ "/antifurto/valore", evento.toString());
			}
		}
	}

	/**
	 * Motion adds the sensor's delta only while the switch is "on".
	 */
	private void handleMovimento(String in) {
		if (this.automa.getStatoInterruttore().equals("on"))
			this.esec.aggiungiVal(this.automa.getDelta(in));
	}

	/**
	 * metodo che si occupa di salvare la nuova configurazione del sensore
	 * aggiungendolo alla lista dei sensori del file conf/zona.json
	 * 
	 * @param jsonObj
	 *            messaggio ricevuto sul topic
	 *            conf/building1/appartamento2/antifurto/sensore
	 * @throws JSONException
	 */
	private void handleConfSensoreMovimento(JSONObject jsonObj)
			throws JSONException {
		// The two files are written before the in-memory state and the subscription are updated.
		// An IOException partway through leaves the earlier writes in place.
		try {
			// leggo la lista di sensori di movimento nel file
			JSONObject deltaSensoriMovimento = new JSONObject(
					Helper.leggiFile("../res/CONF/deltaSensoriMovimento.json"));
			// The name is upper-cased because motion events are routed by the ".../gpio/IN"
			// prefix. A repeated name overwrites its delta but is appended to sensoriMovimento
			// again.
			String in = jsonObj.getString("in").toUpperCase(); // nome del
																// sensore di
																// movimento
			int delta = jsonObj.getInt("delta");
			// aggiungo il sensore di movimento ricevuto dal topic alla lista di
			// sensori
			deltaSensoriMovimento.put(in, delta);
			// aggiungo al file il nuovo elenco di sensori
			Helper.scriviFile(deltaSensoriMovimento,
					"../res/CONF/deltaSensoriMovimento.json");

			// gestione del file zona.json
			JSONObject zona = new JSONObject(Helper.leggiFile("../res/CONF/zona.json")); // leggo
																							// la
																							// lista
																							// di
																							// sensori
																							// di
																							// movimento
			zona.getJSONArray("sensoriMovimento").put(in); // aggiungo il
															// sensore alla lista
															// di sensori
			// aggiungo al file la lista aggiornata di sensori
			Helper.scriviFile(zona, "../res/CONF/zona.json");

			// aggiungo alla classe Antifurto il nuovo sensore
			Antifurto.addSensore(in);

			// aggiungo alla classe Automa la configurazione di delta del nuovo
			// sensore
			this.automa.addDeltaSensori(in, delta);

			// sottoscrivo al sensore
			this.client.addTopicToSubscribe("from/" + Antifurto.getMqttTree()
					+ "/gpio/" + in);

			// avviso mqtt e/o mostro errore
			this.publisher.aggiungiComando("from/" + Antifurto.getMqttTree()
					+ "/antifurto/sensore", jsonObj.toString());
		} catch (IOException | MqttException e) {
			JSONObject errore = new JSONObject();
			errore.put("error", e.getMessage());
			this.publisher
					.aggiungiComando("from/" + Antifurto.getMqttTree()
							+ "/antifurto/sensore", errore.toString());
		}
	}

	/**
	 * metodo che si occupa di impostare la soglia dell'esecutore al valore
	 * ricevuto sul topic to/building1/appartamento2/antifurto/soglia
	 * 
	 * @param jsonObj
	 *            messaggio ricevuto
	 * @throws JSONException
	 */
	private void handleSetSoglia(JSONObject jsonObj) throws JSONException {
		try {
			// The published soglia is read back from Esecutore rather than echoed from the
			// request.
			Esecutore.setSoglia(jsonObj.getInt("soglia"));
			JSONObject tmp = new JSONObject();
			tmp.put("soglia", Esecutore.getSoglia());
			this.publisher.aggiungiComando("from/" + Antifurto.getMqttTree()
					+ "/antifurto/soglia", tmp.toString());

		} catch (IOException e) {
			JSONObject errore = new JSONObject();
			errore.put("error", e.getMessage());
			this.publisher
					.aggiungiComando("from/" + Antifurto.getMqttTree()
							+ "/antifurto/soglia", errore.toString());
		}
	}

	/**
	 * metodo che pubblica la descrizione e lo stato dell'antifurto sul topic
	 * indicato
	 * 
	 * @param topic
	 *            topic su cui pubblicare la descrizione
	 * @throws JSONException
	 */
	private void sendMyState(String topic) throws JSONException {
		JSONObject tmp = new JSONObject();
		tmp.put("stato", automa.getStatoAutoma());
		tmp.put("interruttore", this.nomeInterruttore);
		tmp.put("sensori-movimento", Antifurto.getSensori());
		tmp.put("output-suono", this.nomeOutputSuono);
		tmp.put("output-antifurto", this.nomeOutputAntifurto);
		tmp.put("soglia", Esecutore.getSoglia());
		tmp.put("allarme", this.automa.getStatoSuonoTrueFalse());
		tmp.put("valore-attuale", this.esec.getValore());
		tmp.put("antifurto", this.automa.getStatoInterruttoreTrueFalse());
		this.publisher.aggiungiComando(topic, tmp.toString());
	}

	/**
	 * Metodo che si occupa di far combaciare lo stato dell'interruttore
	 * rappresentato nel file stato.json e nella classe Automa.
	 * 
	 * @param object
	 *            oggetto JSON che rappresenta lo stato dell'output
	 *            nomeOutputAntifurto
	 * @throws JSONException
	 *             , IOException se non riesce a leggere o scrivere nel file
	 *             stato.json
	 */
	private void setConsistentStatus(JSONObject object) throws JSONException,
			IOException {
		// Aligns Automa with the status reported by the hardware. Disarming also resets the
		// executor. stato.json is rewritten on every status message, whether or not anything
		// changed.
		int status = object.getInt("status");
		if (status == 0 && this.automa.getStatoInterruttore().equals("on")) {
			this.automa.setStatoAutoma(0);
			this.automa.aggiornaInterruttoreESuono();
			this.esec.reset();
		}
		if (status == 1 && this.automa.getStatoInterruttore().equals("off")) {
			this.automa.setStatoAutoma(1);
			this.automa.aggiornaInterruttoreESuono();
		}
		JSONObject tmp = new JSONObject(Helper.leggiFile("../res/stato.json"));
		tmp.put("stato", this.automa.getStatoAutoma());
		tmp.put("valore", this.esec.getValore());
		Helper.scriviFile(tmp, "../res/stato.json");
	}

	/**
	 * metodo che attiva lo scenario legato all'output nomeOutputAntifurto
	 * attraverso il topic to/+/scenari/luceAntifurto
	 * 
	 * @throws JSONException
	 */
	private void sendOutAntifurto() throws JSONException {
		JSONObject tmp = new JSONObject();
		tmp.put("attiva-scenari", this.nomeOutputAntifurto);
		this.publisher.aggiungiComando(
				"to/" + Antifurto.getMqttTree() + "/scenari/luceAntifurto",
				tmp.toString());
	}

	/**
	 * Publishes only the automaton state. sendMyState publishes the full description.
	 */
	private void sendMyStateToAll(String topic) throws JSONException {
		JSONObject tmp = new JSONObject();
		tmp.put("status", automa.getStatoAutoma());
		this.publisher.aggiungiComando(topic, tmp.toString());
	}
}
