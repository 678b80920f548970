/*
 * Fetches the status page of the server behind a stream URL and turns its single comma-separated
 * line into a StreamMetadata. The page is read whole and its tags are stripped. The first six
 * fields must be integers, while the seventh keeps any further commas as part of the song title.
 * Every failure returns null and leaves its reason in the inherited error field, and the
 * connection is always disconnected on the way out.
 */
package com.ixdaren.acc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Server statistics of a live stream, from the status page scheme://host:port/7.html, whose text
 * (tags stripped) is "current listeners,status,peak,max,unique,bitrate,song title". Errors: -1 the
 * server answered with an HTTP error, -3 the page is not such a line, -2 I/O failure, 1 the page
 * is empty.
 */
public class StreamStatusTask extends MetadataTask<String> {
    public StreamStatusTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // The server sends the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final status other than 200 is reported as -1, before any of the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // Lines are joined without separators, since the page carries one line of data.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            // Removes every <...> tag, so "<html><body>5,1,9,50,4,128,Song</body></html>" becomes
            // "5,1,9,50,4,128,Song".
            String text = body.toString().replaceAll("<[^>]*>", "").trim();
            if (text.length() == 0) {
                error = 1;
                return null;
            }
            // The limit of 7 keeps commas in the title: "1,1,2,3,4,128,A, B" splits into six
            // numbers and "A, B".
            String[] fields = text.split(",", 7);
            // Text such as "Not found" is a single field, so it is reported as not being a status
            // line.
            if (fields.length < 7) {
                error = -3;
                return null;
            }
            StreamMetadata metadata = new StreamMetadata();
            // The page's field order differs from the field order here: status comes second and
            // unique listeners fifth.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.title = fields[6].trim();
            return metadata;
        }
        catch (NumberFormatException e) {
            error = -3;
            return null;
        }
        catch (IOException e) {
            error = -2;
            return null;
        }
        finally {
            // connection is null only when the URL could not be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
