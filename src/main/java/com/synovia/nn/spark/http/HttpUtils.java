/*
 * Sends one Java-serialized request bean as an HTTP POST body and returns the Java-serialized
 * response bean; both workers use it for every exchange with the parameter server. An I/O error, a
 * non-200 status or an unknown response class is logged at info level and rethrown as
 * IllegalArgumentException, so callers only see that one unchecked type.
 */
package com.synovia.nn.spark.http;

import com.synovia.nn.spark.http.beans.request.RequestBean;
import com.synovia.nn.spark.http.beans.response.ResponseBean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;

public class HttpUtils {
  public static ResponseBean sendRequest(String sUrl, RequestBean requestBean, Logger log) {
    try {
      URL url = new URL(sUrl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setDoInput(true);
      // setDoOutput must be true before getOutputStream can be used to write the body.
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");

      ObjectOutputStream oos = new ObjectOutputStream(conn.getOutputStream());
      oos.writeObject(requestBean);
      oos.flush();
      oos.close();

      // getOutputStream has already opened the connection, so this call has no further effect; the
      // body is fully written before the status is read.
      conn.connect();
      // Only 200 is accepted; other 2xx codes such as 204 are also treated as failures.
      if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
        throw new IOException(String.format("Got unexpected response code: %d", conn.getResponseCode()));
      }

      ObjectInputStream ois = new ObjectInputStream(conn.getInputStream());
      ResponseBean response = (ResponseBean) ois.readObject();
      ois.close();
      conn.disconnect();
      return response;
    } catch (ClassNotFoundException ex) {
      log.info(String.format("Couldn't decode response bean from %s", sUrl), ex);
      throw new IllegalArgumentException(ex);
    } catch (IOException ioe) {
      // The URL is included in the log so a failing server can be identified.
      log.info(String.format("Error receiving message from %s", sUrl), ioe);
      throw new IllegalArgumentException(ioe);
    }
  }
}
