package app.velo.player;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/** Downloads the portal's film and series lists, and the directory's documents. */
final class CatalogLoader {
    private CatalogLoader() {}

    /** A film or series list; any failure throws, and the browser shows its failure line. */
    static JSONArray load(String url) throws Exception { return new JSONArray(get(url)); }

    /**
     * The body as UTF-8, read up to the 24 MiB bound of MainActivity.get.
     */
    static String get(String address) throws IOException {
        HttpURLConnection connection = open(address);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 24 * 1024 * 1024) throw new IOException();
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        } finally { connection.disconnect(); }
    }

    /**
     * A connection to address that answered 200: http(s) only, no redirects, with the timeouts of
     * MainActivity.get; 404 throws FileNotFoundException, any other status IOException.
     */
    static HttpURLConnection open(String address) throws IOException {
        URL url = new URL(address);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
        int status;
        try { status = connection.getResponseCode(); } catch (IOException failed) { connection.disconnect(); throw failed; }
        if (status == 200) return connection;
        connection.disconnect();
        throw status == 404 ? new FileNotFoundException(address) : new IOException("HTTP " + status);
    }
}
