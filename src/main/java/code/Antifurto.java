/*
 * Starts the alarm service: main reads the zone configuration and the saved state from JSON files,
 * fills the static MQTT tree and motion-sensor list, then builds the Automa, Publisher, Esecutore
 * and Antifurto objects. The static fields must be set before the constructor runs, because it
 * builds every topic name from them. startClient opens a new broker connection, installs the
 * callback, passes the client to the publisher and subscribes to all collected topics.
 * addTopicToSubscribe records later topics so the next startClient subscribes them again.
 */
package code;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

// avvio del servizio antifurto e suo client MQTT
public class Antifurto {
	/**
	 * Assigned only in main and read by the constructor and other classes, so main must set it
	 * before any Antifurto is created.
	 */
	private static String mqttTree;
	/**
	 * addSensore appends to this same array, so new sensors are visible to every class that calls
	 * getSensori.
	 */
	private static JSONArray sensori; // sensori di movimento
	private String broker;
	private String interruttore;
	private String outputSuono;
	private String outputAntifurto;
	private Automa automa;
	private List<String> topics = new ArrayList<>(); // da sottoscrivere a ogni connessione
	private MqttClient client;

	public Antifurto(JSONObject zona, Automa automa) {
		this.broker = zona.getString("broker");
		this.interruttore = zona.getString("interruttore");
		this.outputSuono = zona.getString("outputSuono");
		this.outputAntifurto = zona.getString("outputAntifurto");
		this.automa = automa;
		topics.add("to/all");
		topics.add("conf/" + mqttTree + "/antifurto/sensore");
		topics.add("to/" + mqttTree + "/antifurto/luceAntifurto");
		topics.add("to/" + mqttTree + "/antifurto/soglia");
		topics.add("rpc/" + mqttTree + "/antifurto");
		// Copies the sensor names, so adding the switch and output names below leaves the shared
		// sensori array unchanged.
		List<Object> gpio = new ArrayList<>(sensori.toList());
		gpio.addAll(List.of(interruttore, outputSuono, outputAntifurto));
		// Each GPIO name gives one topic, e.g. IN0 under tree building1/appartamento2 gives
		// from/building1/appartamento2/gpio/IN0.
		for (Object nome : gpio)
			topics.add("from/" + mqttTree + "/gpio/" + nome);
	}

	public static String getMqttTree() {
		return mqttTree;
	}

	public static JSONArray getSensori() {
		return sensori;
	}

	public static void addSensore(String in) {
		sensori.put(in);
	}

	// nuova connessione al broker, anche per riconnettersi
	public void startClient(Esecutore esec, Publisher publisher)
			throws MqttException {
		// A fresh random client id and in-memory persistence on every call, so a reconnect starts
		// a new session.
		MqttClient nuovo = new MqttClient(broker, MqttClient.generateClientId(),
				new MemoryPersistence());
		// The callback is set before connect, so messages arriving right after subscribing already
		// have a handler.
		nuovo.setCallback(new SubscribeCallback(this, publisher, interruttore,
				outputSuono, esec, automa, outputAntifurto));
		nuovo.connect();
		client = nuovo;
		// The publisher switches to this connection before subscribing, so replies to the first
		// incoming messages leave on it.
		publisher.setClient(nuovo);
		client.subscribe(topics.toArray(new String[0]));
	}

	/**
	 * Needs startClient to have run first; the stored topic is subscribed again on the next
	 * connection.
	 */
	public void addTopicToSubscribe(String topic) throws MqttException {
		topics.add(topic);
		client.subscribe(topic);
	}

	public static void main(String[] args) throws Exception {
		JSONObject zona = new JSONObject(Helper.leggiFile("../res/CONF/zona.json"));
		JSONObject stato = new JSONObject(Helper.leggiFile("../res/stato.json"));
		mqttTree = zona.getString("mqttTree");
		sensori = zona.getJSONArray("sensoriMovimento");
		Automa automa = new Automa(stato.getInt("stato"), new JSONObject(
				Helper.leggiFile("../res/CONF/deltaSensoriMovimento.json")));
		Publisher publisher = new Publisher();
		Esecutore esec = new Esecutore(publisher, zona.getString("outputSuono"),
				zona.getInt("soglia"), stato.getInt("valore"));
		Antifurto antifurto = new Antifurto(zona, automa);
		// The thread starts before startClient gives it a client; queued commands wait in the
		// blocking queue until taken.
		publisher.start();
		antifurto.startClient(esec, publisher);
		System.out.println("Antifurto avviato su " + mqttTree);
	}
}
