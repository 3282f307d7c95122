/*
 * Wraps Apache HttpClient calls to the backend and turns replies into strings or DTOs. The GET,
 * JSON PUT, JSON POST and form POST helpers all pass their response to readResponse. It buffers
 * the body as UTF-8 text for status 200 or 201 and throws an IOException carrying the reason
 * phrase for any other status. syncUser and uploadFile build their URLs from backendUrl and use
 * Gson in both directions. uploadFile sends a multipart request on a client it creates itself and
 * checks the status on its own.
 */
package com.torrenia.englishdost2.media;

import android.content.Context;
import android.util.Log;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.dto.FileUploadDTO;
import com.torrenia.englishdost2.dto.StatusDTO;
import com.torrenia.englishdost2.dto.UserDTO;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApiClient {
    /**
     * One Gson instance serves every method, both to write request DTOs as JSON and to read
     * StatusDTO replies.
     */
    private static Gson gson = new Gson();
    /**
     * Static client reused by get, put and postForm, so those calls share its state.
     */
    private static HttpClient httpClient = new DefaultHttpClient();
    private static HttpClient secondaryClient = new DefaultHttpClient();

    /**
     * Success means exactly 200 or 201, so a 204 or a redirect status throws. On failure the
     * content stream is closed before throwing so the connection is given back; the caller then
     * sees only the reason phrase, not the body.
     */
    private static String readResponse(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        Log.d("HTTPUtils", "getResponse: " + statusLine.getStatusCode());
        if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            return out.toString("UTF-8");
        } else {
            //Closes the connection.
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    /**
     * Each header is applied with setHeader, which replaces an earlier value of the same name. The
     * map must be non-null, because its keySet is iterated.
     */
    public static String get(String url, Map<String, String> headers) throws IOException {
        HttpGet httpGet = new HttpGet(url);
        for (String key : headers.keySet()) {
            httpGet.setHeader(key, headers.get(key));
        }
        HttpResponse response = httpClient.execute(httpGet);
        return readResponse(response);
    }

    /**
     * The data string is sent as a UTF-8 JSON body. Within these files only syncUser calls this.
     */
    private static String put(String url, String data) throws IOException {
        Log.i("HTTPUtils", "put url: " + url + ", data: " + data);
        HttpPut httpPut = new HttpPut(url);
        StringEntity se = new StringEntity(data, "utf-8");
        httpPut.setEntity(se);
        httpPut.setHeader("Content-Type", "application/json");
        HttpResponse response = httpClient.execute(httpPut);
        return readResponse(response);
    }

    /**
     * Same as put but with POST, run on the client the caller passes in, so the caller chooses
     * which connection state the request uses.
     */
    public static String post(String url, String data, HttpClient client) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        StringEntity se = new StringEntity(data, "utf-8");
        httpPost.setEntity(se);
        httpPost.setHeader("Content-Type", "application/json");
        HttpResponse response = client.execute(httpPost);
        return readResponse(response);
    }

    /**
     * Headers are set before the body is built. Each map entry becomes one url-encoded form pair,
     * and no charset is passed, so the entity falls back to its default. Both maps must be
     * non-null.
     */
    public static String postForm(String url, Map<String, String> data, Map<String, String> headers) throws IOException {
        Log.d("HTTPUtils", "post url: " + url + ", data: " + data);
        HttpPost httpPost = new HttpPost(url);

        for (String key : headers.keySet()) {
            httpPost.setHeader(key, headers.get(key));
        }

        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        for (String key : data.keySet()) {
            formparams.add(new BasicNameValuePair(key, data.get(key)));
        }
        HttpEntity entity = new UrlEncodedFormEntity(formparams);
        httpPost.setEntity(entity);
        HttpResponse response = httpClient.execute(httpPost);

        return readResponse(response);
    }

    /** The backend's base url: the system property "backend.url" when set, else the string resource backend_url. */
    private static String backendUrl(Context context) {
        // The resource string is read even when the property is set, because Java evaluates the
        // default argument before the call.
        return System.getProperty("backend.url", context.getString(R.string.backend_url));
    }

    /**
     * PUTs the user as JSON to /englishdost/users. An empty reply, or one that parses without a
     * status, becomes StatusDTO(false), so the caller gets a non-null result unless readResponse
     * throws.
     */
    public static StatusDTO syncUser(Context context, UserDTO userDTO) throws IOException {
        String response = put(backendUrl(context) + "/englishdost/users", gson.toJson(userDTO));
        if (response == null || response.isEmpty()) {
            return new StatusDTO(false);
        }
        StatusDTO statusDTO = gson.fromJson(response, StatusDTO.class);
        if (statusDTO == null || statusDTO.status == null) {
            return new StatusDTO(false);
        }
        return statusDTO;
    }

    /**
     * Builds a two-part multipart body. The part "file" carries the raw bytes as octet-stream
     * under the file's own name, and the part "metadata" carries the DTO as JSON.
     */
    public static StatusDTO uploadFile(Context context, File file, FileUploadDTO fileUploadDTO) throws IOException {

        String metadata = gson.toJson(fileUploadDTO);

        String url = backendUrl(context) + "/englishdost/upload";
        HttpPost req = new HttpPost(url);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.addPart("file", new FileBody(file, ContentType.APPLICATION_OCTET_STREAM, file.getName()));
        builder.addPart("metadata", new org.apache.http.entity.mime.content.StringBody(metadata, ContentType.APPLICATION_JSON));

        HttpEntity entity = builder.build();

        req.setEntity(entity);
        Log.d("HTTPUtils", "req: " + req);
        Log.d("HTTPUtils", "entity: " + entity);

        entity.writeTo(System.out);

        // A new client is made for this request instead of the shared one, so it shares no
        // connection state with the other calls.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(req);

        StatusLine status = response.getStatusLine();

        // The body is buffered and logged before the status is checked, so the server's reply text
        // reaches the log on failures too.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        out.close();
        String responseString = out.toString("UTF-8");
        Log.i("HTTPUtils", responseString);

        // Only 200 counts as success here, so a 201 takes the else branch and throws, unlike in
        // readResponse.
        if (status.getStatusCode() == HttpStatus.SC_OK) {
            if (responseString != null && !responseString.isEmpty()) {
                return gson.fromJson(responseString, StatusDTO.class);
            }
        } else {
            //Closes the connection.
            response.getEntity().getContent().close();
            throw new IOException(status.getReasonPhrase());
        }

        // Reached only for a 200 reply with an empty body, so callers must handle a null result.
        return null;
    }
}
