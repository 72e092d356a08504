/*
 * Sends one file to a URL as a multipart/form-data request and returns the response body as text.
 * uploadFile reads the whole file into memory. The constructor opens the connection and sets the
 * headers, writeFilePart writes the part, and readResponse writes the closing boundary, checks for
 * HTTP 200 and reads the reply. The calls must follow that order, because readResponse closes the
 * writer.
 */
package app.server;

import com.cyvifen.android.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class MultipartUpload {
    private final String charset;
    private final UrlUtils connection;
    private final String boundary;
    private final OutputStream output;
    private final PrintWriter writer;

    public MultipartUpload(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is built from the current millisecond count between === markers. The same
        // text is used in each part line and in the closing line.
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        connection = new UrlUtils(url ,true);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "CodeJava Agent");
        connection.setRequestProperty("Test", "Bonjour");
        output = connection.getOutputStream();
        // autoFlush only applies to println, printf and format, not to append, so the explicit
        // flush calls below are what push the header text out.
        writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
    }

    /**
     * Writes the part header through writer and flushes it so it reaches output before the raw
     * bytes. It then copies baos in 4096-byte chunks straight to output. Content-Type is guessed
     * from the file name; for an unknown extension guessContentTypeFromName returns null, which
     * append writes as the text "null".
     */
    private void writeFilePart(String fieldName, String uploadFileName, ByteArrayOutputStream baos)
            throws IOException {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(uploadFileName).append("\"").append("\r\n");
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(uploadFileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();

        InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
        Utils.closeQuietly(inputStream);
        // A CRLF ends the part's data before the next boundary line.
        writer.append("\r\n").flush();
    }


    /**
     * Returns the server reply. It returns the literal text "Empty file" when readFileBytes gives
     * null, and "Network disconnected" on UnknownHostException. Other IOExceptions propagate,
     * including the one for a non-200 status.
     */
    public static String uploadFile(String url, String param, File file) throws IOException {
        try {
            byte[] fileData = Utils.readFileBytes(file, true);
            if (fileData == null)
                return "Empty file";

            ByteArrayOutputStream baos = new ByteArrayOutputStream(fileData.length);
            baos.write(fileData, 0,fileData.length);


            MultipartUpload multipart = new MultipartUpload(url, "UTF-8");
            multipart.writeFilePart(param, file.getName(), baos);

            String response = multipart.readResponse();
            return response;
        }
        catch (UnknownHostException e){
            return "Network disconnected";
        }
    }

    public static String uploadFilePath(String url, String param, String path) throws IOException{
        return uploadFile(url, param, new File(path));
    }


    /**
     * Ends the body with another CRLF and the closing boundary ending in "--". Closing the writer
     * also closes the output stream, and only then is the status read. Response lines are joined
     * without their line breaks.
     */
    public String readResponse() throws IOException {
        StringBuffer response = new StringBuffer();
        writer.append("\r\n").flush();
        writer.append("--").append(boundary).append("--").append("\r\n");
        Utils.closeQuietly(writer);

        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned non-OK status: " + status);
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line = null;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        Utils.closeQuietly(reader);
        connection.disconnect();

        return response.toString();
    }
}
