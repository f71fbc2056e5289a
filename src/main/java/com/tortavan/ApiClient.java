/*
 * Sends JSON requests to the app server and turns each reply into a JSONObject. The callback verb
 * methods all go through request, which runs doRequest on a new thread named "api-" plus the path.
 * It then posts the result or error message back through the main-looper handler, so callbacks run
 * on the main thread. postSync calls doRequest directly on the caller's thread and throws instead.
 * doRequest adds the stored account token as a bearer header when it is non-empty, and turns any
 * status of 400 or more into an ApiError.
 */
package com.tortavan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class ApiClient {
   /** The server; the system property "tortavan.server" points the app at another one. */
   static final String BASE = System.getProperty("tortavan.server", "https://app-server.example");
   /**
    * One handler bound to the main looper; every background request delivers its callback through
    * it.
    */
   private static final Handler main = new Handler(Looper.getMainLooper());

   static void post(Context ctx, String path, JSONObject body, ApiClient.Cb cb) {
      request(ctx, "POST", path, body, cb);
   }

   static void get(Context ctx, String path, ApiClient.Cb cb) {
      request(ctx, "GET", path, null, cb);
   }

   static void delete(Context ctx, String path, ApiClient.Cb cb) {
      request(ctx, "DELETE", path, null, cb);
   }

   static void patch(Context ctx, String path, JSONObject body, ApiClient.Cb cb) {
      request(ctx, "PATCH", path, body, cb);
   }

   static void put(Context ctx, String path, JSONObject body, ApiClient.Cb cb) {
      request(ctx, "PUT", path, body, cb);
   }

   /**
    * Blocks the calling thread, and failures surface as thrown ApiError or I/O exceptions rather
    * than as a callback error string.
    */
   static JSONObject postSync(Context ctx, String path, JSONObject body) throws Exception {
      return doRequest(ctx, "POST", path, body);
   }

   private static void request(Context ctx, String method, String path, JSONObject body, ApiClient.Cb cb) {
      // The worker thread captures only the application context, so the caller's own context is
      // not held for the whole request.
      final Context app = ctx.getApplicationContext();
      new Thread(() -> {
         JSONObject res = null;
         String error = null;

         // ApiError keeps the server's message; any other failure, such as a timeout or unparsable
         // body, becomes one fixed connection message.
         try {
            res = doRequest(app, method, path, body);
         } catch (ApiClient.ApiError e) {
            error = e.getMessage();
         } catch (Exception e) {
            error = "Нет связи с сервером";
         }

         JSONObject finalRes = res;
         String finalError = error;
         // On success error is null; on failure result is null.
         main.post(() -> cb.done(finalRes, finalError));
      }, "api-" + path).start();
   }

   private static JSONObject doRequest(Context ctx, String method, String path, JSONObject body) throws Exception {
      URL url = new URL(BASE + path);
      HttpURLConnection c = (HttpURLConnection)url.openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(15000);
      // HttpURLConnection does not accept PATCH, so it is sent as POST with a method override header
      if ("PATCH".equalsIgnoreCase(method)) {
         c.setRequestMethod("POST");
         c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
      } else {
         c.setRequestMethod(method);
      }

      String token = new AppSettings(ctx).accountToken();
      if (!token.isEmpty()) {
         c.setRequestProperty("Authorization", "Bearer " + token);
      }

      if (body != null) {
         c.setRequestProperty("Content-Type", "application/json");
         c.setDoOutput(true);
         c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
      }

      int code = c.getResponseCode();
      // For error statuses the error stream may be null, so the body counts as empty; a 500 with
      // no body then gives the fallback message ending in "(500)".
      InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (in != null) {
         byte[] buf = new byte[8192];

         int n;
         while((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
         }
      }

      String text = bos.toString("UTF-8");
      // A body that is not valid JSON throws here, which async callers see as the fixed connection
      // message.
      JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      if (code >= 400) {
         throw new ApiClient.ApiError(code, json.optString("error", "Ошибка сервера (" + code + ")"));
      } else {
         return json;
      }
   }

   static class ApiError extends Exception {
      /**
       * HTTP status of the failed reply, 400 or more when thrown by doRequest.
       */
      final int status;

      ApiError(int status, String msg) {
         super(msg);
         this.status = status;
      }
   }

   interface Cb {
      void done(JSONObject result, String error);
   }
}
