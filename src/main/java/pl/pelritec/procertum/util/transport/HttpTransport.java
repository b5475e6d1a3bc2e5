package pl.pelritec.procertum.util.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTransport {

    private final static Logger logger = LoggerFactory.getLogger(HttpTransport.class);

    private HttpTransport() {
    }

    /**
     * Wysyłanie żądań na serwer poprzez HTTP POST
     *
     * @param data      zawartość przesłanego zlecenia
     * @param url       URL serwera
     * @param mimeType  MIME type
     * @return odebrana odpowiedź serwera
     * @throws UnknownHostException
     * @throws IOException
     */
    public static byte[] doPOST(byte[] data, URL url, String mimeType) throws UnknownHostException, IOException {
        if (null == data)
            throw new IllegalArgumentException("request");

        return doPOST(new ByteArrayInputStream(data), url, mimeType);
    }

    /**
     * Wysyłanie żądań na serwer poprzez HTTP POST
     *
     * @param is        zawartość przesłanego zlecenia
     * @param url       URL serwera
     * @param mimeType  MIME type
     * @return odebrana odpowiedź serwera
     * @throws UnknownHostException
     * @throws IOException
     */
    public static byte[] doPOST(InputStream is, URL url, String mimeType) throws UnknownHostException, IOException {
        return doPOST(is, url, mimeType, true);
    }

    /**
     * Wysyłanie żądań na serwer poprzez HTTP POST
     *
     * @param is                    zawartość przesłanego zlecenia
     * @param url                   URL serwera
     * @param mimeType              MIME type
     * @param readDataFromResponse  czy odczytać odpowiedź serwera
     * @return odebrana odpowiedź serwera lub null, gdy odpowiedź nie jest odczytywana
     * @throws UnknownHostException
     * @throws IOException
     */
    public static byte[] doPOST(InputStream is, URL url, String mimeType, boolean readDataFromResponse)
            throws UnknownHostException, IOException {
        if (null == is)
            throw new IllegalArgumentException("is");

        if (null == url)
            throw new IllegalArgumentException("url");

        // The cast assumes an http or https URL; other schemes fail here with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setUseCaches(false);
        // Input is always enabled, because the response code is fetched below even when the
        // response is not read.
        connection.setDoInput(true);
        connection.setDoOutput(true);

        if (StringUtils.isNotBlank(mimeType)) connection.setRequestProperty("Content-type", mimeType);
        logger.debug("Przesyłanie żądania do serwera " + url.toString());
        // The whole body is streamed from is before the response is examined; is is not closed
        // here and stays owned by the caller.
        BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
        IOUtils.copy(is, out);
        out.flush();
        out.close();

        // badanie czy wystąpił błąd
        int responseCode = connection.getResponseCode();
        // Any 4xx or 5xx status is turned into IOException carrying the server's status message;
        // 1xx to 3xx pass through.
        if (Integer.toString(responseCode).startsWith("4") || Integer.toString(responseCode).startsWith("5")) {
            throw new IOException("Wystąpił błąd podczas wysyłania danych na serwer: " + connection.getResponseMessage());
        }

        // Without readDataFromResponse the body is ignored and null is returned.
        if(readDataFromResponse) {
            // czytanie odpowiedzi
            if (connection.getInputStream() != null) {

                ByteArrayOutputStream response = new ByteArrayOutputStream();
                logger.debug("Odbieranie odpowiedzi od serwera");
                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    IOUtils.copy(in, response);
                } finally {
                    IOUtils.closeQuietly(in);
                }
                logger.debug("Odpowiedź odebrana od serwera (" + connection.getContentType() + ")");
                logger.debug("Operacja zakończona");
                return response.toByteArray();
            } else
                throw new IOException("Serwer nie zwrócił żadnych danych");
        } else {
            logger.debug("Operacja zakończona");
            return null;
        }
    }

    /**
     * Wysyłanie żądań na serwer poprzez HTTP POST jako archiwum ZIP
     *
     * @param is                    zawartości plików umieszczanych w archiwum
     * @param fileNames             nazwy plików w archiwum
     * @param url                   URL serwera
     * @param mimeType              MIME type
     * @param readDataFromResponse  czy odczytać odpowiedź serwera
     * @return odebrana odpowiedź serwera lub null, gdy odpowiedź nie jest odczytywana
     * @throws IOException
     */
    public static byte[] doZipPOST(InputStream[] is, String[] fileNames, URL url, String mimeType, boolean readDataFromResponse)
            throws IOException {
        if (null == is)
            throw new IllegalArgumentException("streams can't be null");

        if (null == url)
            throw new IllegalArgumentException("url can't be null");

        // fileNames must be non-null and align index by index with is; a null fileNames throws
        // NullPointerException here.
        if (is.length != fileNames.length)
            throw new IllegalArgumentException("lenght of streams and names must be equal");

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setUseCaches(false);
        // As in doPOST, input is always enabled, even when readDataFromResponse is false.
        connection.setDoInput(true);
        connection.setDoOutput(true);

        if (null != mimeType && !mimeType.equals("")) {
            connection.setRequestProperty("Content-type", mimeType);
        }
        logger.debug("Przesyłanie żądania do serwera " + url.toString());
        // Each stream becomes one ZIP entry named by fileNames at the same index; duplicate names
        // make putNextEntry throw ZipException.
        ZipOutputStream zout = new ZipOutputStream(connection.getOutputStream());
        for (int i = 0; i < is.length; i++) {
            zout.putNextEntry(new ZipEntry(fileNames[i]));
            IOUtils.copy(is[i], zout);
            zout.closeEntry();
        }
        zout.flush();
        zout.close();

        // badanie czy wystąpił błąd
        int responseCode = connection.getResponseCode();
        if (Integer.toString(responseCode).startsWith("4") || Integer.toString(responseCode).startsWith("5")) {
            throw new IOException("Wystąpił błąd podczas wysyłania danych na serwer: " + connection.getResponseMessage());
        }

        if(readDataFromResponse) {
            // czytanie odpowiedzi
            if (connection.getInputStream() != null) {

                ByteArrayOutputStream response = new ByteArrayOutputStream();
                logger.debug("Odbieranie odpowiedzi od serwera");
                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    IOUtils.copy(in, response);
                } finally {
                    IOUtils.closeQuietly(in);
                }
                logger.debug("Odpowiedź odebrana od serwera (" + connection.getContentType() + ")");
                logger.debug("Operacja zakończona");
                return response.toByteArray();
            } else
                throw new IOException("Serwer nie zwrócił żadnych danych");
        } else {
            logger.debug("Operacja zakończona");
            return null;
        }
    }

    /**
     * Wysyłanie żądań na serwer poprzez HTTP GET
     *
     * @param url       URL, wywołanie, parametry
     * @return odebrana odpowiedź serwera
     * @throws UnknownHostException
     * @throws IOException
     */
    public static byte[] doGET(URL url) throws UnknownHostException, IOException {
        if (null == url)
            throw new IllegalArgumentException("url");

        // No status check is done here; for HTTP, getInputStream itself throws IOException on
        // error statuses.
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(false);

        // czytanie odpowiedzi
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        logger.debug("Odbieranie odpowiedzi od serwera");
        InputStream in = new BufferedInputStream(connection.getInputStream());
        try {
            IOUtils.copy(in, response);
        } finally {
            IOUtils.closeQuietly(in);
        }
        logger.debug("Odpowiedź odebrana od serwera (" + connection.getContentType() + ")");
        return response.toByteArray();
    }


}
