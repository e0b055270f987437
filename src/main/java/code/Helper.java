package code;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

// lettura e scrittura dei file di configurazione e di stato
public class Helper {

	public static String leggiFile(String percorso) throws IOException {
		// Reads UTF-8.
		return Files.readString(Path.of(percorso));
	}

	public static void scriviFile(JSONObject oggetto, String percorso)
			throws IOException {
		// This replaces the whole file with the compact JSON text.
		Files.writeString(Path.of(percorso), oggetto.toString());
	}
}
