/*
 * Runs one thread that takes topic/message pairs from an unbounded queue and publishes them in
 * insertion order on the current client. Producers call aggiungiComando from any thread without
 * blocking. setClient swaps the connection, and volatile makes the new client visible to the loop.
 * A failed publish is printed and that command is dropped.
 */
package code;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

// pubblica in ordine, dal proprio thread, i messaggi messi in coda
public class Publisher extends Thread {
	private BlockingQueue<String[]> coda = new LinkedBlockingQueue<>();
	private volatile MqttClient client; // cambia a ogni riconnessione

	public void setClient(MqttClient client) {
		this.client = client;
	}

	public void aggiungiComando(String topic, String messaggio) {
		coda.add(new String[] { topic, messaggio });
	}

	@Override
	public void run() {
		while (true) {
			try {
				String[] comando = coda.take();
				client.publish(comando[0], new MqttMessage(comando[1].getBytes()));
			} catch (InterruptedException | MqttException e) {
				System.out.println("Pubblicazione fallita: " + e.getMessage());
			}
		}
	}
}
