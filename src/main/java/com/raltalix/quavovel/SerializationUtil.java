/*
 * Saves and loads Java-serialized objects as AES-encrypted files under the app's FILES_DIR.
 * Callers pass a logical file name, and fileMap turns each name into a random UUID file name. That
 * map is itself serialized and encrypted the same way into the file named by MAP_FILE_NAME. save
 * serializes the object in memory and then encrypts it into the file; load decrypts the whole file
 * into memory and then deserializes it. The single instance from instance loads the map once, and
 * every later call reads and changes that shared map.
 */
package com.raltalix.quavovel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public final class SerializationUtil {

    /**
     * The bytes of this string are the AES key, so their length must be a valid AES key size (16,
     * 24 or 32 bytes) or Cipher.init throws. Changing the value makes every existing file, the map
     * included, unreadable; load then returns null.
     */
    private static String KEY = "CHANGE_ME_KEY_16";
    private static String MAP_FILE_NAME = "file_map";
    private static SerializationUtil instance;


    /**
     * Logical file name to UUID file name. It is written to disk after every change.
     */
    private Map<String,String> fileMap;

    private void loadFileMap(Quavovel quavovel) {
        File mapSettings = new File(quavovel.getApplicationData().FILES_DIR, MAP_FILE_NAME);
        if(mapSettings.exists()) {
            try {
                // A missing file, a file that fails to decrypt or deserialize (load returns null),
                // or a content of the wrong type caught by the Throwable handler all leave an
                // empty map.
                Object loadedMap = load(mapSettings);
                if(loadedMap!=null)
                    fileMap = (HashMap<String,String>)loadedMap;
                else
                    fileMap = new HashMap<>();
            }
            catch(Throwable ignored) {
                fileMap = new HashMap<>();
            }
        }
        else
            fileMap = new HashMap<>();
    }

    private void saveFileMap(Quavovel quavovel) {
        File mapSettings = new File(quavovel.getApplicationData().FILES_DIR, MAP_FILE_NAME);
        save(mapSettings, fileMap);
    }

    private File getFileFromMap(Quavovel quavovel, String realFileName) {
        // The first lookup of a name assigns it a new UUID and saves the map at once. This means
        // load and delete of an unknown name also create an entry.
        if(!fileMap.containsKey(realFileName)) {
            fileMap.put(realFileName, UUID.randomUUID().toString());
            saveFileMap(quavovel);
        }

        return new File(quavovel.getApplicationData().FILES_DIR, fileMap.get(realFileName));
    }

    public Object load(Quavovel quavovel, String realFileName) {
        return load(getFileFromMap(quavovel, realFileName));
    }

    /**
     * Returns null for a missing file and for any decryption or deserialization error, so callers
     * cannot tell the two cases apart.
     */
    private Object load(File file) {
        try {
            byte[] decrypted = loadInternal(file);
            if(decrypted!=null) {
                ByteArrayInputStream bi = new ByteArrayInputStream(decrypted);
                ObjectInputStream in = new ObjectInputStream(bi);
                Object result = in.readObject();
                in.close();
                bi.close();
                return result;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Returns null only when the file does not exist. Otherwise the whole decrypted content is
     * held in memory.
     */
    private byte[] loadInternal(File file)throws Exception{
        if(file.exists()){
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            decrypt(fis, out);
            out.flush();
            byte[] result = out.toByteArray();
            out.close();

            return result;
        }
        return null;
    }

    public void save(Quavovel quavovel, String realFileName, Object objToSave) {
        save(getFileFromMap(quavovel, realFileName), objToSave);
    }

    /**
     * The file is opened with append set to false, so each save replaces the old content. Errors
     * are only printed and are not reported to the caller.
     */
    private void save(File file, Object objToSave) {
        try {
            byte[] encrypted = saveInternal(objToSave);
            if (!file.exists()) {
                file.createNewFile();
            }

            ByteArrayInputStream input = new ByteArrayInputStream(encrypted);
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);

            encrypt(input, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] saveInternal(Object objToSave)throws Exception{
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        ObjectOutputStream out = new ObjectOutputStream(b);
        out.writeObject(objToSave);
        out.flush();
        out.close();
        byte[] objBytes = b.toByteArray();
        b.close();

        return objBytes;
    }

    private void encrypt(InputStream in, OutputStream out)throws Exception {
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        // "AES" selects the provider's default mode and padding. decrypt uses the same string,
        // which keeps the two sides matched.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cos = new CipherOutputStream(out, cipher);
        byte[] buffer = new byte[8 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            cos.write(buffer, 0, count);
        }
        cos.flush();
        // Closing the cipher stream writes the final padded block and also closes the underlying
        // output. Without the close, the file would miss its last block.
        cos.close();
        in.close();
    }

    private void decrypt(InputStream in, OutputStream out) throws Exception{
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cipherInputStream = new CipherInputStream(in, cipher);
        byte[] buffer = new byte[8 * 1024];
        int count;
        while ((count = cipherInputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Closes the caller's output stream and the cipher stream, which in turn closes the input.
        out.flush();
        out.close();
        cipherInputStream.close();
    }

    public void delete(Quavovel quavovel, String realFileName) {
        File file = getFileFromMap(quavovel, realFileName);
        // The file is removed, and its name dropped from the map, only when the file exists.
        // Otherwise the entry that getFileFromMap may just have added stays in the map.
        if(file.exists()) {
            file.delete();
            fileMap.remove(realFileName);
            saveFileMap(quavovel);
        }
    }

    /**
     * Lazy singleton with no synchronization. The file map is loaded only once, from the first
     * Quavovel passed in.
     */
    public static SerializationUtil instance(Quavovel quavovel) {
        if(instance==null) {
            instance = new SerializationUtil();
            instance.loadFileMap(quavovel);
        }
        return instance;
    }
}
