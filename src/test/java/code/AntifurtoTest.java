/*
 * Runs end-to-end tests against the real program: avvia points zona.json at an embedded Moquette
 * broker, starts it, launches Antifurto.main in the same JVM and connects a client that records
 * every message on the broker. Each test publishes as the user or as the GPIO board, then waits
 * for the expected reply with attendi. The program, its state and its JSON files persist across
 * tests, so tests that activate the alarm end by deactivating it again with premi(0).
 */
package code;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.FluentConfig;
import io.moquette.broker.config.IConfig;

// il test avvia un broker Moquette e il programma con Antifurto.main, poi fa da
// utente e da scheda GPIO; gira in target/classes, quindi ../res e' target/res
public class AntifurtoTest {
	/**
	 * Every topic is built with this prefix, so replies only match if it equals the mqttTree read
	 * from zona.json.
	 */
	private static final String T = "building1/appartamento2";
	/**
	 * The same port that avvia writes into zona.json and connetti uses.
	 */
	private static final IConfig CONFIG = new FluentConfig().host("localhost")
			.port(18830).disablePersistence().disableTelemetry().build();
	private static Server broker = new Server();
	private static MqttClient utente;
	/**
	 * Synchronized because the MQTT callback thread adds to it while attendi scans and removes
	 * entries.
	 */
	private static List<String[]> ricevuti = Collections
			.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void avvia() throws Exception {
		// Written before main reads zona.json, so the program connects to the test broker.
		Helper.scriviFile(leggi("CONF/zona.json").put("broker",
				"tcp://localhost:18830"), "../res/CONF/zona.json");
		broker.startServer(CONFIG);
		Antifurto.main(null);
		connetti();
	}

	private static void connetti() throws Exception {
		utente = new MqttClient("tcp://localhost:18830", "test",
				new MemoryPersistence());
		utente.connect();
		// Subscribing to # records the program's commands and replies as well as the test's own
		// publications.
		utente.subscribe("#", (topic, messaggio) -> ricevuti
				.add(new String[] { topic, messaggio.toString() }));
	}

	@Before
	public void svuota() {
		// Cleared before each test so leftovers from a previous test cannot satisfy a wait.
		ricevuti.clear();
	}

	private static void invia(String topic, String messaggio) throws Exception {
		utente.publish(topic, messaggio.getBytes(), 1, false);
	}

	// prossimo messaggio sul topic, null se non arriva entro 2 secondi
	private static String attendi(String topic) throws Exception {
		// 40 polls of 50 ms give the 2-second limit.
		for (int i = 0; i < 40; i++) {
			// Iterating a synchronized list needs its lock; returning right after remove avoids
			// continuing the loop over a changed list.
			synchronized (ricevuti) {
				for (String[] m : ricevuti)
					if (m[0].equals(topic)) {
						// Consumed, so two waits on the same topic need two separate messages.
						ricevuti.remove(m);
						return m[1];
					}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static JSONObject leggi(String file) throws Exception {
		return new JSONObject(Helper.leggiFile("../res/" + file));
	}

	private static JSONObject descrizione() throws Exception {
		invia("rpc/" + T + "/antifurto", "{\"request\":\"description\"}");
		return new JSONObject(attendi("from/" + T + "/antifurto"));
	}

	// l'interruttore premuto, poi la scheda che imposta l'output dell'antifurto
	private static void premi(int n) throws Exception {
		invia("from/" + T + "/gpio/IN0", "{\"event\":1}");
		assertEquals("{cmd:" + n + "}", attendi("to/" + T + "/gpio/OUT1"));
		invia("from/" + T + "/gpio/OUT1", "{\"event\":" + n + "}");
		// n == 1 is concatenated as true or false, so premi(1) expects {"event":true}.
		assertEquals("{\"event\":" + (n == 1) + "}",
				attendi("from/" + T + "/antifurto/antifurto"));
	}

	@Test
	public void descrizioneSuToAll() throws Exception {
		invia("to/all", "{request:description}");
		JSONObject d = new JSONObject(attendi("from/" + T + "/antifurto/description"));
		assertEquals(Set.of("stato", "interruttore", "sensori-movimento",
				"output-suono", "output-antifurto", "soglia", "allarme",
				"valore-attuale", "antifurto"), d.keySet());
		assertEquals("OUT0", d.get("output-suono"));
	}

	@Test
	public void statoSuToAll() throws Exception {
		invia("to/all", "{request:status}");
		assertEquals("{\"status\":0}", attendi("from/" + T + "/antifurto"));
	}

	@Test
	public void descrizioneSuRpc() throws Exception {
		assertEquals("IN0", descrizione().get("interruttore"));
	}

	@Test
	public void nuovoSensore() throws Exception {
		invia("conf/" + T + "/antifurto/sensore", "{\"in\":\"in3\",\"delta\":30}");
		JSONObject eco = new JSONObject(attendi("from/" + T + "/antifurto/sensore"));
		assertEquals("in3", eco.get("in"));
		// The name is sent as in3 but stored as IN3, so the program upper-cases sensor names.
		assertEquals(30, leggi("CONF/deltaSensoriMovimento.json").getInt("IN3"));
		assertTrue(leggi("CONF/zona.json").getJSONArray("sensoriMovimento")
				.toList().contains("IN3"));
		// Activating first makes the IN3 event count, giving 30; premi(0) restores the deactivated
		// state.
		premi(1);
		invia("from/" + T + "/gpio/IN3", "{\"event\":1}");
		assertEquals(30, descrizione().getInt("valore-attuale"));
		premi(0);
	}

	@Test
	public void soglia() throws Exception {
		invia("to/" + T + "/antifurto/soglia", "{\"soglia\":70}");
		assertEquals("{\"soglia\":70}", attendi("from/" + T + "/antifurto/soglia"));
		assertEquals(70, leggi("CONF/zona.json").getInt("soglia"));
	}

	@Test
	public void luceAntifurto() throws Exception {
		invia("to/" + T + "/antifurto/luceAntifurto", "{\"request\":1}");
		assertEquals("{\"attiva-scenari\":\"OUT1\"}",
				attendi("to/" + T + "/scenari/luceAntifurto"));
	}

	@Test
	public void cicloInterruttore() throws Exception {
		invia("from/" + T + "/gpio/IN0", "{\"event\":1}");
		assertEquals("{cmd:1}", attendi("to/" + T + "/gpio/OUT1"));
		// risposte di stato senza event: la pressione in attesa non si perde
		invia("from/" + T + "/gpio/IN0", "{\"status\":0}");
		invia("from/" + T + "/gpio/IN1", "{\"status\":0}");
		invia("from/" + T + "/gpio/OUT1", "{\"event\":1}");
		assertEquals("{\"event\":true}", attendi("from/" + T + "/antifurto/antifurto"));
		// The deltas of these two sensors together reach the threshold, so the sound output
		// receives {cmd:1}.
		invia("from/" + T + "/gpio/IN1", "{\"event\":1}");
		invia("from/" + T + "/gpio/IN2", "{\"event\":1}");
		assertEquals("{cmd:1}", attendi("to/" + T + "/gpio/OUT0"));
		invia("from/" + T + "/gpio/OUT0", "{\"event\":1}");
		assertEquals("{\"event\":true}", attendi("from/" + T + "/antifurto/allarme"));
		assertEquals("{\"event\":100}", attendi("from/" + T + "/antifurto/valore"));
		// 2 is the state with the alarm active and sounding, as computed by Automa.
		assertEquals(2, leggi("stato.json").getInt("stato"));
		premi(0);
		// Deactivating also turns the sound off and resets the accumulated value to 0.
		assertEquals("{cmd:0}", attendi("to/" + T + "/gpio/OUT0"));
		assertEquals("{\"event\":0}", attendi("from/" + T + "/antifurto/valore"));
		invia("from/" + T + "/gpio/OUT0", "{\"event\":0}");
		assertEquals("{\"event\":false}", attendi("from/" + T + "/antifurto/allarme"));
	}

	@Test
	public void statusDellOutputAntifurto() throws Exception {
		// A status reply from OUT1 sets the state directly; the loop ends at 0, leaving the alarm
		// deactivated.
		for (int stato : new int[] { 1, 0 }) {
			invia("from/" + T + "/gpio/OUT1", "{\"status\":" + stato + "}");
			invia("to/all", "{request:status}");
			assertEquals("{\"status\":" + stato + "}", attendi("from/" + T + "/antifurto"));
			assertEquals(stato, leggi("stato.json").getInt("stato"));
		}
	}

	@Test
	public void riconnessione() throws Exception {
		// Restarting the broker drops the program's connection; up to 5 requests, each waited on
		// for 2 seconds, give it about 10 seconds to reconnect.
		broker.stopServer();
		broker.startServer(CONFIG);
		// The test client was dropped too and must reconnect before publishing.
		connetti();
		String risposta = null;
		for (int i = 0; i < 5 && risposta == null; i++) {
			invia("to/all", "{request:status}");
			risposta = attendi("from/" + T + "/antifurto");
		}
		assertEquals("{\"status\":0}", risposta);
	}

	@Test
	public void messaggiIncompletiNonCambianoNulla() throws Exception {
		// A sensor without delta and a threshold message without soglia must produce no echo and
		// no file change.
		invia("conf/" + T + "/antifurto/sensore", "{\"in\":\"in4\"}");
		invia("to/" + T + "/antifurto/soglia", "{\"valore\":5}");
		assertNull(attendi("from/" + T + "/antifurto/sensore"));
		assertNull(attendi("from/" + T + "/antifurto/soglia"));
		assertFalse(leggi("CONF/deltaSensoriMovimento.json").has("IN4"));
	}

	@Test
	public void daDisattivatoNonCambiaNulla() throws Exception {
		// With no switch press pending, this event must not activate the alarm, so the IN1 event
		// adds nothing.
		invia("from/" + T + "/gpio/OUT1", "{\"event\":1}"); // nessuna pressione in attesa
		invia("from/" + T + "/gpio/IN1", "{\"event\":1}");
		JSONObject d = descrizione();
		assertFalse(d.getBoolean("antifurto"));
		assertEquals(0, d.getInt("valore-attuale"));
	}
}
