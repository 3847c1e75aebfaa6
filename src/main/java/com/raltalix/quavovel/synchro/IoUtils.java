/*
 * Keeps a per-event disk cache of remote files, along with append-only bookmark and rating logs
 * and zip extraction into the event directory. Each cached URL maps to a random UUID file name in
 * one static map, loaded lazily from a serialized "files" file and rewritten after every addition.
 * All map access goes through getMappa, which waits while the mappaInUso flag is set and then sets
 * it, so each caller must clear the flag afterwards or later callers spin indefinitely. saveFile
 * AES-encrypts what it stores, and readLocalFile decrypts it. Every path is built by buildPath,
 * which creates FILES_DIR/<event id>/ when it is missing.
 */
package com.raltalix.quavovel.synchro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Response;

@SuppressWarnings("unchecked")
public class IoUtils {

   /**
    * encrypt and decrypt both build the AES key from these bytes, and AES accepts only 16, 24 or
    * 32 key bytes. Changing the string makes files already written by saveFile fail to decrypt,
    * and getFile then falls back to downloading them again.
    */
   private static String KEY = "PLACEHOLDER_KEY!";

   /**
    * Maps a URL to its cached file name inside the event directory. It stays null until the first
    * getMappa loads it. init sets it back to null to force a reload, and clearCache replaces it
    * with an empty map.
    */
   private static HashMap<String, String> files;

   // busy flag guarding the files map; callers reset it after use
   private static volatile boolean mappaInUso;

   /**
    * Only downloadFileAsync uses this pool; a cached pool creates threads on demand and reuses
    * idle ones.
    */
   private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newCachedThreadPool();

   /**
    * Builds FILES_DIR + "/" + event id + "/" and creates that last level with mkdir, so FILES_DIR
    * itself must already exist. For example, FILES_DIR "/data/files" with event 42 gives
    * "/data/files/42/". The mkdir result is ignored.
    */
   public static String buildPath(ApplicationData_V2 appData) {
      String postfix = String.valueOf(appData.ID_EVENTO());
      String path = appData.FILES_DIR;
      File file = new File(path + "/" + postfix);
      if (!file.exists()) {
         file.mkdir();
      }
      path = path + "/" + postfix + "/";
      return path;
   }

   /**
    * The name is resolved inside the event directory (getFile passes the mapped UUID name), and
    * the whole decrypted file is held in memory.
    */
   public static byte[] readLocalFile(ApplicationData_V2 appData, String url)
         throws Exception {
      InputStream is = new FileInputStream(buildPath(appData) + url);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      decrypt(is, out);

      return out.toByteArray();
   }

   /**
    * Appends one "tipo:id" line to the event's bookmarks file. readBookmarks and deleteBookmark
    * split on ':' and use only the first two fields, so neither part may contain ':'.
    */
   public static void saveBookmark(Quavovel context, String tipo, String id)
         throws IOException {
      BufferedWriter bw = new BufferedWriter(new FileWriter(buildPath(context
            .getApplicationData())
            + "bookmarks", true));
      bw.write(tipo + ":" + id);
      bw.newLine();
      bw.flush();
      bw.close();

      // A non-numeric id leaves ogId at 0, and the object lookup below is skipped.
      long ogId = 0;
      try {
         ogId = Long.parseLong(id);
      } catch (Exception e) {
      }

      if (ogId > 0) {
         Map<String, Object> item = context.getApplicationData()
               .findOggetto(ogId);
         if (item != null) {
            Set<String> set = item.keySet();
            for (String string : set) {
               if (item.containsKey(string + "@@titolo"))
                  id += item.get(string) + " ";
            }
         }
      }

      // The toast appears only after the write has succeeded; an IOException from the writer
      // propagates before it.
      Utility.showToast(context, context
            .getString(R.string.successsfully_added));
   }

   /**
    * Rewrites the bookmarks file without the lines whose type equals tipo exactly and whose id
    * equals id ignoring case, so duplicates are all removed. A missing file, or a line without
    * ':', is caught and printed. If that happens before the rewrite, the file stays unchanged.
    */
   public static void deleteBookmark(Quavovel context, String tipo, String id)
         throws IOException {
      try {
         BufferedReader br = new BufferedReader(new FileReader(
               buildPath(context.getApplicationData()) + "bookmarks"));
         String riga;
         StringBuffer sb = new StringBuffer();
         while ((riga = br.readLine()) != null) {
            String[] array = riga.split(":");
            // A line is kept when either field differs. For tipo "pdf" and id "12", "pdf:12" is
            // dropped, while "video:12" and "pdf:13" are kept.
            if ((!array[0].equals(tipo))
                  || (!id.equalsIgnoreCase(array[1]))) {
               sb.append(riga);
               sb.append("\n");
            }
         }
         br.close();

         BufferedWriter bw = new BufferedWriter(new FileWriter(buildPath(context
               .getApplicationData())
               + "bookmarks", false));
         bw.write(sb.toString());
         bw.flush();
         bw.close();

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Turns each line into a map with "tipo" and "id" entries. Any failure, including a missing
    * file, is printed and returns the lines parsed so far, which may be none.
    */
   public static List<Map<String, Object>> readBookmarks(Quavovel context) {
      List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();

      try {
         BufferedReader br = new BufferedReader(new FileReader(buildPath(context
               .getApplicationData())
               + "bookmarks"));
         String riga;
         while ((riga = br.readLine()) != null) {
            String[] array = riga.split(":");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("tipo", array[0]);
            map.put("id", array[1]);
            lista.add(map);
         }
         br.close();
      } catch (Throwable t) {
         t.printStackTrace();
      }

      return lista;
   }

   /**
    * Appends "type:id:stars", with type written through the enum's toString. Rating the same
    * object again appends another line rather than replacing the first; readRates resolves the
    * duplicates.
    */
   public static void saveRates(Quavovel context, StatsManager.StatsType type,
         long idOggetto, int starsCount) throws IOException {
      BufferedWriter bw = new BufferedWriter(new FileWriter(buildPath(context
            .getApplicationData())
            + "rates", true));
      bw.write(type + ":" + idOggetto + ":" + starsCount);
      bw.newLine();
      bw.flush();
      bw.close();
   }

   /**
    * Returns a map from "TYPE:id" to the star count. Any failure, including a missing file or a
    * malformed line, silently stops the read and returns the entries so far.
    */
   public static Map<String, Integer> readRates(Quavovel context) {
      Map<String, Integer> map = new HashMap<String, Integer>();

      try {
         BufferedReader br = new BufferedReader(new FileReader(buildPath(context
               .getApplicationData())
               + "rates"));
         String riga;
         while ((riga = br.readLine()) != null) {
            String[] array = riga.split(":");
            // Later lines overwrite earlier ones, so the most recent rating for an object wins.
            // For example, "EVENT:5:3" followed by "EVENT:5:4" yields 4.
            map.put(array[0] + ":" + array[1], Integer.parseInt(array[2]));
         }
         br.close();
      } catch (Throwable t) {
      }

      return map;
   }

   /**
    * Overwrites the file with the encrypted bytes. encrypt closes both streams.
    */
   public static void saveFile(String filePath, byte[] bytes) throws Exception {
      File file = new File(filePath);
      if (!file.exists()) {
         Log.d("QUAVOVEL-CREATE_FILE", filePath);
         file.createNewFile();
      }
      OutputStream os = new FileOutputStream(file);
      ByteArrayInputStream is = new ByteArrayInputStream(bytes);
      encrypt(is, os);
   }

   public static File saveFileToSdCard(Quavovel context, String url)
         throws Exception {
      return saveFileToSdCard(context, url, null);
   }

   /**
    * A URL already in the map returns its path without checking that the file still exists. An
    * ".apk" URL is always downloaded again under a new name. The saved copy is not encrypted.
    */
   public static File saveFileToSdCard(Quavovel context, String url,
         String authCookie) throws Exception {
      String fileName = getMappa(context).get(url);
      // getMappa leaves the flag set, so it is cleared straight after the lookup.
      mappaInUso = false;
      if (url.toLowerCase().endsWith(".apk")) {
         fileName = null;
      }
      if (fileName == null) {
         fileName = UUID.randomUUID().toString()
               + url.substring(url.lastIndexOf('.'));

         InputStream is = null;
         OkHttpClient client = ServiceFactory.getHttpClient();
         Request.Builder builder = new Request.Builder().url(url);
         // The cookie is sent only when it is non-blank and isServerUrl accepts the URL.
         if (authCookie != null && authCookie.trim().length() > 0 && ApplicationData_V2.isServerUrl(url)) {
            builder.addHeader("Cookie", authCookie);
         }
         Request request = builder.build();
         okhttp3.Response response = client.newCall(request).execute();
         is = successBody(response);

         // The file goes under /sdcard/<event id>/. mkdir creates only that last level.
         File destDir = new File("/sdcard/"
               + context.getApplicationData().ID_EVENTO() + "/");
         if (!destDir.exists()) {
            destDir.mkdir();
         }
         File file = new File("/sdcard/"
               + context.getApplicationData().ID_EVENTO() + "/" + fileName);
         if (!file.exists()) {
            file.createNewFile();
         }
         OutputStream os = new FileOutputStream(file);

         byte[] buffer = new byte[4096];
         int nbytes;
         while ((nbytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, nbytes);
         }
         is.close();
         os.flush();
         os.close();

         // The URL is recorded only after the full copy, so a failed download adds no map entry.
         aggiornaMappa(context, url, fileName);

         return file;
      } else {
         return new File("/sdcard/"
               + context.getApplicationData().ID_EVENTO() + "/" + fileName);
      }
   }

   /**
    * Follows the same flow as saveFileToSdCard, but without the ".apk" bypass or a cookie, and it
    * creates destDir with its parents. The map stores only the name, so a hit is resolved against
    * the destDir passed in now.
    */
   public static File downloadFile(Quavovel context, String url, File destDir)
         throws Exception {
      String fileName = getMappa(context).get(url);
      mappaInUso = false;
      if (fileName == null) {
         fileName = UUID.randomUUID().toString()
               + url.substring(url.lastIndexOf('.'));
         OkHttpClient client = ServiceFactory.getHttpClient();
         Request request = new Request.Builder().url(url).build();
         okhttp3.Response response = client.newCall(request).execute();
         InputStream is = successBody(response);

         if (!destDir.exists()) {
            destDir.mkdirs();
         }
         File file = new File(destDir, fileName);
         if (!file.exists()) {
            file.createNewFile();
         }
         OutputStream os = new FileOutputStream(file);

         byte[] buffer = new byte[4096];
         int nbytes;
         while ((nbytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, nbytes);
         }
         is.close();
         os.flush();
         os.close();

         aggiornaMappa(context, url, fileName);

         return file;
      } else {
         return new File(destDir, fileName);
      }
   }

   /**
    * The body of a successful response; an error status (such as 404 or 500) closes the response
    * and throws, so that no error page is saved as the file.
    */
   private static InputStream successBody(okhttp3.Response response) throws IOException {
      if (!response.isSuccessful()) {
         response.close();
         throw new IOException("HTTP " + response.code());
      }
      return response.body().byteStream();
   }

   /**
    * Runs downloadFile on the shared pool. A failure surfaces from get() as an ExecutionException
    * that wraps the original exception.
    */
   public static FutureTask<File> downloadFileAsync(final Quavovel context,
         final String url, final File destDir) {
      FutureTask<File> task = new FutureTask<File>(new Callable<File>() {
         public File call() throws Exception {
            return downloadFile(context, url, destDir);
         }
      });
      DOWNLOAD_EXECUTOR.execute(task);
      return task;
   }

   public static File saveFileToCacheDir(Quavovel context, String url)
         throws Exception {
      return saveFileToCacheDir(context, url, null);
   }

   /**
    * Follows the same flow as the sdcard variant, but stores into the app cache directory. Android
    * may clear that directory while the map still lists the name, and a hit does not check that
    * the file exists.
    */
   public static File saveFileToCacheDir(Quavovel context, String url,
         String authCookie) throws Exception {
      String fileName = getMappa(context).get(url);
      mappaInUso = false;
      if (url.toLowerCase().endsWith(".apk")) {
         fileName = null;
      }
      if (fileName == null) {
         fileName = UUID.randomUUID().toString()
               + url.substring(url.lastIndexOf('.'));

         File destDir = context.getCacheDir();

         OkHttpClient client = ServiceFactory.getHttpClient();
         Request.Builder builder = new Request.Builder().url(url);
         if (authCookie != null && authCookie.trim().length() > 0 && ApplicationData_V2.isServerUrl(url)) {
            builder.addHeader("Cookie", authCookie);
         }
         Request request = builder.build();
         okhttp3.Response response = client.newCall(request).execute();
         InputStream is = successBody(response);

         if (!destDir.exists()) {
            destDir.mkdirs();
         }
         File file = new File(destDir, fileName);
         if (!file.exists()) {
            file.createNewFile();
         }
         OutputStream os = new FileOutputStream(file);

         byte[] buffer = new byte[4096];
         int nbytes;
         while ((nbytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, nbytes);
         }
         is.close();
         os.flush();
         os.close();

         aggiornaMappa(context, url, fileName);

         return file;
      } else {
         return new File(context.getCacheDir(), fileName);
      }
   }

   /**
    * "AES" with no mode or padding uses the provider's default transformation; decrypt must use
    * the same string to read the data back.
    */
   public static void encrypt(InputStream is, OutputStream os) throws Exception {

      SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes(), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      CipherOutputStream cos = new CipherOutputStream(os, cipher);

      byte[] buffer = new byte[8192];
      int nbytes;
      while ((nbytes = is.read(buffer)) != -1) {
         cos.write(buffer, 0, nbytes);
      }
      // Closing the cipher stream writes the final padded block and closes os. Without it, the
      // tail of the data would be lost.
      cos.flush();
      cos.close();
      is.close();
   }

   /**
    * Closes both os and the wrapped input, so the caller must not reuse either stream.
    */
   public static void decrypt(InputStream is, OutputStream os) throws Exception {
      SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes(), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      CipherInputStream cis = new CipherInputStream(is, cipher);
      byte[] buffer = new byte[8192];
      int nbytes;
      while ((nbytes = cis.read(buffer)) != -1) {
         os.write(buffer, 0, nbytes);
      }
      os.flush();
      os.close();
      cis.close();
   }

   /**
    * Sends the fixed login. Only a body whose status is "ok", in any case, stores the Set-Cookie
    * header as the auth cookie; otherwise nothing is stored. When several Set-Cookie headers
    * arrive, OkHttp's get returns the last one.
    */
   public static void login(Context c) throws Exception {
      Response<ServiceResponse<String>> result = ServiceFactory.getService()
            .login("android", "PASSWORD_PLACEHOLDER")
            .execute();
      if (result.body().status.equalsIgnoreCase("ok")) {
         String cookies = result.headers().get("Set-Cookie");
         Quavovel application = (Quavovel) c.getApplicationContext();
         application.getPrefHelper().authCookie(cookies);
      }
   }

   /**
    * Checks only the map, not whether the file still exists on disk; any exception is reported as
    * false.
    */
   public static boolean isUrlInCache(Quavovel context, String url) {
      try {
         String fileName = getMappa(context).get(url);
         mappaInUso = false;
         return fileName != null;
      } catch (Exception e) {
         return false;
      }
   }

   public static byte[] readRemoteFile(Quavovel c, String url)
         throws IOException {
      return readRemoteFile(c, url, null);
   }

   /**
    * Returns an empty array when there is no network, null for status 400 or above, and the full
    * body otherwise. Errors while setting headers are printed, and the request goes on without
    * those headers.
    */
   public static byte[] readRemoteFile(Quavovel c, String url, String postData)
         throws IOException {
      if (!isNetworkConnected(c)) {
         return new byte[0];
      } else {
         HttpURLConnection ucon = (HttpURLConnection) new URL(url)
               .openConnection();
         try {
            SSLSocketFactory newFactory = createSslSocketFactory();
            if (ucon instanceof HttpsURLConnection) {
               HttpsURLConnection sslCon = (HttpsURLConnection) ucon;
               sslCon.setSSLSocketFactory(newFactory);
            }

            // These export hosts get the stored auth cookie; the push endpoint instead gets the
            // current event's keys and a JSON content type, and it gets none of these when there
            // is no event.
            if (url.contains("export.events-host.example")
                  || url.contains("exporttest.events-host.example")) {
               ucon.setRequestProperty("Cookie", Utility.loadUserPreference(c,
                     "AUTH_COOKIE"));
            } else if (url.endsWith("/parse/1/push")) {
               Evento evento = c.getApplicationData().evento();
               if (evento != null) {
                  ucon.setRequestProperty("X-Parse-Application-Id",
                        evento.getParseAppKey());
                  ucon.setRequestProperty("X-Parse-Master-Key",
                        evento.getParseMasterKey());
                  ucon.setRequestProperty("Content-Type", "application/json");
               }
            }
            ucon.setRequestProperty("Accept-Language",
                  c.getApplicationData().LINGUA);
         } catch (Exception e) {
            e.printStackTrace();
         }
         // Only the connect timeout is set, at 3 s; reads use the connection's default.
         ucon.setConnectTimeout(3000);
         ucon.setDoInput(true);

         // The checks run on the lowercased URL and have no leading dot, so "a/LOGO.PNG" or any
         // ".../public/..." path is sent as GET. Every other URL is sent as POST.
         if (url.toLowerCase().endsWith("png")
               || url.toLowerCase().endsWith("jpg")
               || url.toLowerCase().endsWith("jpeg")
               || url.toLowerCase().endsWith("pdf")
               || url.toLowerCase().contains("/public/")) {
            ucon.setRequestMethod("GET");
         } else {
            ucon.setRequestMethod("POST");
            ucon.setDoOutput(true);
            // A POST with blank postData is sent with no body. The writer uses the platform
            // default charset.
            if (postData != null && postData.trim().length() > 0) {
               OutputStream dataStream = ucon.getOutputStream();
               OutputStreamWriter wr = new OutputStreamWriter(dataStream);
               wr.write(postData);
               wr.flush();
               wr.close();
               dataStream.flush();
               dataStream.close();
            }

         }

         // This call sends the request. Status 400 or above returns null without reading the error
         // body.
         int responseCode = ucon.getResponseCode();
         if (responseCode >= 400) {
            return null;
         } else {
            InputStream is = ucon.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[4096]; // Or whatever size you want to
                                               // read in at a time.
            int n;
            while ((n = is.read(byteChunk)) != -1) {
               baos.write(byteChunk, 0, n);
            }
            is.close();
            return baos.toByteArray();
         }
      }
   }

   /**
    * Tries the local copy first. Any failure reading it, such as a missing file or a decrypt
    * error, falls through to a fresh download.
    */
   public static byte[] getFile(Quavovel c, String url) throws Exception {
      Log.d("QUAVOVEL-READ", "LEGGO FILE " + url);
      String fileName = getMappa(c).get(url);
      mappaInUso = false;
      if (fileName != null) {
         try {
            Log.d("QUAVOVEL-READ", "HO IL FILE IN LOCALE");
            return readLocalFile(c.getApplicationData(), fileName);
         } catch (Throwable t) {
            Log.d("QUAVOVEL-READ", "ERRORE LETTURA IN LOCALE", t);
         }
      }

      Log.d("QUAVOVEL-READ", "NON HO IL FILE IN LOCALE");

      // Downloaded bytes are stored encrypted under a new UUID name with no extension. The map
      // entry is then pointed at it, and any earlier file stays on disk.
      fileName = UUID.randomUUID().toString();
      byte[] bytes = readRemoteFile(c, url);
      if (bytes != null) {
         saveFile(buildPath(c.getApplicationData()) + fileName, bytes);
         aggiornaMappa(c, url, fileName);
         aggiornaMappa(c, url.substring(0, url.lastIndexOf('.'))
               + "_s" + url.substring(url.lastIndexOf('.')), fileName);
      }

      Log.d("QUAVOVEL-READ", "FILE " + ((bytes == null || bytes.length == 0) ? "KO" : "OK"));

      return bytes;
   }

   /**
    * Downloads into the event directory without encryption, unlike saveFile, and always sends the
    * stored auth cookie. Nothing happens if the URL is already mapped. HttpURLConnection's
    * getInputStream throws for error statuses, so no file is written for those.
    */
   public static void saveFileNoCrypt(Quavovel c, String url) throws Exception {
      String fileName = getMappa(c).get(url);
      mappaInUso = false;
      if (fileName == null) {
         fileName = UUID.randomUUID().toString();
         HttpURLConnection con = (HttpURLConnection) new URL(url)
               .openConnection();
         con.setRequestMethod("GET");
         con.setRequestProperty("Cookie", Utility.loadUserPreference(c,
               "AUTH_COOKIE"));
         InputStream is = con.getInputStream();
         File file = new File(buildPath(c.getApplicationData()) + fileName);
         if (!file.exists()) {
            file.createNewFile();
         }
         OutputStream os = new FileOutputStream(file);

         byte[] buffer = new byte[4096];
         int nbytes;
         while ((nbytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, nbytes);
         }
         is.close();
         os.flush();
         os.close();

         aggiornaMappa(c, url, fileName);
      }
   }

   /**
    * Deletes any previously cached file first, then downloads and maps the URL to a new encrypted
    * file.
    */
   public static byte[] getFileNoCache(Quavovel c, String url)
         throws Exception {
      String fileName = getMappa(c).get(url);
      mappaInUso = false;
      if (fileName != null) {
         new File(buildPath(c.getApplicationData()) + fileName).delete();
      }
      fileName = UUID.randomUUID().toString();
      byte[] bytes = readRemoteFile(c, url);
      if (bytes != null) {
         saveFile(buildPath(c.getApplicationData()) + fileName, bytes);
         aggiornaMappa(c, url, fileName);
      }

      return bytes;
   }

   /**
    * The sleep loop runs while holding the class lock, so concurrent callers queue here. The flag
    * can be cleared only because the code that clears it just writes the volatile field and never
    * takes this lock.
    */
   private static HashMap<String, String> getMappa(Quavovel context)
         throws IOException {
      synchronized (IoUtils.class) {
         while (mappaInUso) {
            try {
               Thread.sleep(10);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         // From here on the caller owns the returned shared map and must reset mappaInUso, even
         // when it only reads.
         mappaInUso = true;

         try {
            if (files == null) {
               // The map file comes from the event directory current at first load. Another
               // event's map is read only after init resets files.
               File tmp = new File(buildPath(context.getApplicationData())
                     + "files");
               if (tmp.exists()) {
                  try {
                     FileInputStream fis = new FileInputStream(tmp);
                     ObjectInputStream ois = new ObjectInputStream(fis);
                     files = (HashMap<String, String>) ois.readObject();
                     ois.close();
                  } catch (Exception e) {
                     tmp.delete();
                     files = new HashMap<String, String>();
                  }
               } else {
                  files = new HashMap<String, String>();
               }
            }

            return files;
         } catch (Exception e) {
            throw new IOException(e.toString());
         }
      }
   }

   /**
    * Resets the map and deletes its persisted file without taking the flag. The cached files
    * themselves stay on disk.
    */
   public static void clearCache(Quavovel context) {
      files = new HashMap<String, String>();
      File tmp = new File(buildPath(context.getApplicationData())
            + "files");
      if (tmp.exists()) {
         tmp.delete();
      }
   }

   /**
    * Adds one entry and rewrites the whole serialized map.
    */
   private static void aggiornaMappa(Quavovel context, String k, String v)
         throws IOException {
      HashMap<String, String> mappa = getMappa(context);
      mappa.put(k, v);

      // This clear has to come before the second getMappa below; otherwise that call would wait
      // forever on the flag set by the first.
      mappaInUso = false;

      FileOutputStream fos = new FileOutputStream(buildPath(context
            .getApplicationData())
            + "files");
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(getMappa(context));
      oos.flush();
      fos.flush();
      oos.close();
      fos.close();

      mappaInUso = false;
   }

   /**
    * True when at least one URL is mapped. The flag is cleared even when loading failed.
    */
   public static boolean isLocalCacheBuilded(Quavovel context) {
      boolean val = false;
      try {
         val = getMappa(context).size() > 0;
      } catch (IOException e1) {
         e1.printStackTrace();
      }
      mappaInUso = false;
      return val;
   }

   public static void checkInternetConnection(Context context)
         throws InternetConnectionException {
      if (!IoUtils.isNetworkConnected(context))
         throw new InternetConnectionException(context
               .getString(R.string.download_error));
   }

   /**
    * Online means an active network exists and reports connected; roaming gives the same result.
    */
   public static boolean isNetworkConnected(Context context) {
      boolean isOnline = false;
      ConnectivityManager connectivityMgr = ((ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE));
      NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
      if (activeNetwork != null && activeNetwork.isConnected()) {
         if (activeNetwork.isRoaming())
            isOnline = true;
         else
            isOnline = true;
      }
      return isOnline;
   }

   /**
    * Joins the event path and the mapped name. An unmapped URL yields the path followed by the
    * text "null", because that is how string concatenation renders a null value.
    */
   public static String getFileName(Quavovel applicationData, String url)
         throws Exception {
      String fileName = buildPath(applicationData.getApplicationData())
            + getMappa(applicationData).get(url);
      mappaInUso = false;
      return fileName;
   }

   /**
    * Forces the next getMappa to reload the map from disk.
    */
   public static void init() {
      files = null;
   }

   /**
    * For ogId 7 under event 42, this gives "<FILES_DIR>/42/7/index.html".
    */
   public static String getWebArchivePath(Quavovel context, long ogId) {
      return buildPath(context.getApplicationData()) + ogId
            + "/index.html";
   }

   /**
    * A URL not starting with "http" is prefixed with BASE_URL. The archive is extracted into
    * <event dir>/dir/, overwriting existing files. IOExceptions are printed and swallowed, so a
    * partial extraction stays on disk.
    */
   public static void unzipAndSave(Quavovel context, String dir, String url)
         throws MalformedURLException, ProtocolException {
      if (!url.startsWith("http")) {
         url = ApplicationData_V2.BASE_URL
               + url;
      }
      String dest = buildPath(context.getApplicationData()) + dir + "/";
      File d = new File(dest);
      if (!d.exists())
         d.mkdirs();
      try {
         HttpURLConnection con = (HttpURLConnection) new URL(url)
               .openConnection();
         con.setRequestMethod("GET");
         if (ApplicationData_V2.isServerUrl(url))
            con.setRequestProperty("Cookie", Utility.loadUserPreference(context,
                  "AUTH_COOKIE"));
         InputStream is = con.getInputStream();
         ZipInputStream zis = new ZipInputStream(is);
         ZipEntry ze = zis.getNextEntry();
         while (ze != null) {
            // An entry whose canonical path falls outside dest, such as "../x", is skipped and not
            // written.
            if (!isInsideDir(d, new File(dest + ze.getName()))) {
               ze = zis.getNextEntry();
               continue;
            }
            if (ze.isDirectory()) {
               File tmp = new File(dest + ze.getName());
               if (!tmp.exists())
                  tmp.mkdirs();
            } else {
               File f = new File(dest + ze.getName());
               if (!f.exists()) {
                  f.createNewFile();
               }
               FileOutputStream fos = new FileOutputStream(f);
               byte[] buffer = new byte[4096];
               // ZipInputStream.read returns -1 at the end of the current entry, which ends this
               // copy loop for each file.
               int count = zis.read(buffer);
               while (count > 0) {
                  fos.write(buffer, 0, count);
                  count = zis.read(buffer);
               }
               fos.flush();
               fos.close();
            }
            ze = zis.getNextEntry();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * The appended separator stops sibling prefixes from matching. For example, dest "/a/b" must
    * not accept "/a/bc/x".
    */
   private static boolean isInsideDir(File dir, File f) throws IOException {
      String base = dir.getCanonicalPath() + File.separator;
      return f.getCanonicalPath().startsWith(base);
   }

   /**
    * Runs on a new thread, and the callback is invoked on that background thread. If filter is
    * non-null and qrCode neither equals nor contains it, ignoring case, the result is false and no
    * request is sent. A null qrCode with a non-null filter is reported through notifyError.
    */
   public static void sendGamificationQRCode(final Quavovel context,
         final String filter, final String qrCode,
         final AsyncCallback<Boolean> callback) {
      new Thread(new Runnable() {

         @Override
         public void run() {
            try {
               if (filter != null && !qrCode.equalsIgnoreCase(filter)
                     && !qrCode.toUpperCase().contains(filter.toUpperCase())) {
                  callback.notifyComplete(false);
               } else {
                  String result = Utility.sendRequestGet("https://"
                        + context.getApplicationData().ID_EVENTO()
                        + "gamification.events-host.example/QRRead.ashx?"
                        + "IdUser=" + context.getApplicationData().ID_USER()
                        + "&IdEvento="
                        + context.getApplicationData().ID_EVENTO() + "&QR="
                        + (qrCode != null ? URLEncoder.encode(qrCode, "UTF-8") : qrCode)
                        + "&QUAVOVEL_LOGGED_USER="
                        + context.getApplicationData().USER());
                  // The server answers "1" when the QR code is accepted; any other text gives
                  // false.
                  callback.notifyComplete(result.equals("1"));
               }
            } catch (Exception e) {
               callback.notifyError(e);
            }
         }
      }).start();
   }

   public static SSLSocketFactory createSslSocketFactory() throws Exception {
      // default trust managers: server certificates are validated
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Each call creates a new context. readRemoteFile calls this once per request.
      sslContext.init(null, null, new SecureRandom());

      return sslContext.getSocketFactory();
   }

}
