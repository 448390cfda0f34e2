package oracle.cloud.mobile.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Reads the app's config file, a flat JSON object.
 */
public class ConfigParser {
  private final JSONObject json;

  public ConfigParser(String path) throws IOException {
    json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
  }

  /** Gives the entry as a string, or null when there is none. */
  public String getString(String key) {
    return json.has(key) ? String.valueOf(json.get(key)) : null;
  }
}
