/*
 * Sends blocking HTTP GET or form-encoded POST requests through HttpURLConnection and returns the
 * whole response body as one string, or null when any step of the exchange throws. Callers obtain
 * an instance through it() and call get or post, and both go through process. process sets the
 * timeouts, copies the headers, writes any body, and then reads the error stream if there is one,
 * or otherwise the normal stream. Each call blocks the calling thread until the body is read or a
 * timeout fires.
 */
package com.talmeria.o2olr.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpRequest {

    public static HttpRequest httpRequest;

    public static HttpRequest it() {
        // Returns httpRequest when it is set, otherwise a new instance; instances have no fields,
        // so both behave alike.
        return httpRequest == null ? new HttpRequest() : httpRequest;
    }

    public String get(String url,Map<String,String> headers){
        return process(url,"GET",headers,null);
    }

    /**
     * Sends the URL-encoded form body, so its values stay out of the URL that logs and histories
     * keep.
     */
    public String post(String url,String body,Map<String,String> headers){
        return process(url,"POST",headers,body);
    }

    private String process(String urlTmp,String method,Map<String,String> headers,String body){
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = new URL(urlTmp);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Waits up to 30 seconds to connect and 60 seconds for each read before throwing,
            // which ends in a null result.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setRequestMethod(method);
            if(headers!=null && headers.size()>0){
                for(Map.Entry<String,String> entry : headers.entrySet()){
                    urlConnection.setRequestProperty(entry.getKey(),entry.getValue());
                }
            }
            // A null body marks a GET; for POST the body is sent as UTF-8 bytes with a form
            // content type.
            if(body!=null){
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                OutputStream out = urlConnection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // For GET this opens the connection; after a body has been written it is already open,
            // and this call does nothing.
            urlConnection.connect();
            // an error response body takes precedence over the normal one
            InputStream errorStream = urlConnection.getErrorStream();
            // getErrorStream is null when the server returned no error body, so the normal stream
            // is read next.
            if(errorStream!=null){
                return readStream(errorStream);
            }
            in = new BufferedInputStream(urlConnection.getInputStream());
            return readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            urlConnection.disconnect();
        }
        // Reached only when an exception was caught above.
        return null;
    }

    private String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();

        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // Lines are joined with no separator, so a body of "a", newline, "b" comes back as
            // "ab"; bytes are decoded with the platform default charset.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }
}
