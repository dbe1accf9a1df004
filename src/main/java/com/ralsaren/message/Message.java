/*
 * Turns a text block of key=value lines into a map and picks a typed message class from its
 * "extention" value. For text, voice and alert services, the choice also depends on the prefix of
 * the source or target line. Subclasses share the map and read typed fields from it, and
 * correctValue lets them treat repeatable keys as lists. Outgoing messages are built by the String
 * constructor and rendered back to key=value lines by toString.
 */
package com.ralsaren.message;

import com.splunk.mint.Mint;
import com.ralsaren.Log;
import com.ralsaren.message.alert.DispatcherCallAlertMessage;
import com.ralsaren.message.alert.RadioCallAlertMessage;
import com.ralsaren.message.text.DispatcherTextMessage;
import com.ralsaren.message.text.GroupTextMessage;
import com.ralsaren.message.text.RadioTextMessage;
import com.ralsaren.message.text.TextMessage;
import com.ralsaren.message.voice.DispatcherVoiceCallMessage;
import com.ralsaren.message.voice.GroupVoiceCallMessage;
import com.ralsaren.message.voice.RadioVoiceCallMessage;
import com.ralsaren.message.voice.VoiceCallMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = Message.class.getCanonicalName();

    public static final String KEY_EXTERNAL_SERVICE = "extention";

    public static final int PROTOCOL_VERSION = 1;

    /**
     * Each value is either a String, when the key appeared once, or a list of Strings, when it
     * repeated or was normalised by correctValue.
     */
    protected HashMap<String, Object> mMap;

    protected Message(HashMap<String, Object> map) {
        mMap = map;
    }

    /**
     * Used for outgoing messages: the map starts with only the service key set.
     */
    protected Message(String externalService) {
        mMap = new HashMap<String, Object>();
        mMap.put(KEY_EXTERNAL_SERVICE, externalService);
    }

    protected String getString(String key) {
        return (String) mMap.get(key);
    }

    @SuppressWarnings("unchecked")
    protected List<String> getList(String key) {
        return (List<String>) mMap.get(key);
    }

    /**
     * Ensures the key holds a list, so getList never sees a bare String or null. A missing key
     * becomes an empty list, a single String becomes a one-element list, and an existing list is
     * left as it is. Subclasses call this in their constructors before any getList call.
     */
    protected void correctValue(String key) {
        Object object = mMap.get(key);
        if (object != null) {
            if (object instanceof String) {
                List<String> list = new ArrayList<String>();
                list.add((String) object);
                mMap.put(key, list);
            }
        } else {
            mMap.put(key, new ArrayList<String>(0));
        }
    }

    /**
     * Returns null only when reading the properties throws an IOException; an unknown or missing
     * service still yields a plain Message.
     */
    public static Message parse(String content) {
        Message result = null;
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(content.getBytes());
            HashMap<String, Object> map = readProperties(inputStream);
            Log.d(TAG, content);
            String externalService = getStringValue(map, Message.KEY_EXTERNAL_SERVICE);
            if (externalService == null) {
                result = new Message(map);
            } else if (externalService.equals(NmeaMessage.VALUE_EXTERNAL_SERVICE)) {
                result = new NmeaMessage(map);
            } else if (externalService.equals("textMessage")) {
                // source=radio:3924072:GPS
                // source=dispatcher:2725:Dispatcher
                // source=FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF:0::
                String source = getStringValue(map, "source");
                String target = getStringValue(map, "target");
                if (target != null && target.startsWith("group:")) {
                    result = new GroupTextMessage(map);
                } else if (source != null && source.startsWith("dispatcher:")) {
                    result = new DispatcherTextMessage(map);
                } else if (source != null && source.startsWith("radio:")) {
                    result = new RadioTextMessage(map);
                } else {
                    result = new TextMessage(map);
                }
            } else if (externalService.equals(RegisterMessage.VALUE_EXTERNAL_SERVICE)) {
                result = new RegisterMessage(map);
            } else if (externalService.equals(LocationChangedMessage.VALUE_EXTERNAL_SERVICE)) {
                result = new LocationChangedMessage(map);
            } else if (externalService.equals(RegisterChangedMessage.VALUE_EXTERNAL_SERVICE)) {
                result = new RegisterChangedMessage(map);
            } else if (externalService.equals(AlarmMessage.VALUE_EXTERNAL_SERVICE)) {
                result = new AlarmMessage(map);
            } else if (externalService.equals("voiceCall")) {
                // source=dispatcher:2725:Dispatcher
                String source = getStringValue(map, "source");
                String target = getStringValue(map, "target");
                if (source == null) {
                    result = new VoiceCallMessage(map);
                } else if (source != null && source.startsWith("group:")) {
                    result = new GroupVoiceCallMessage(map);
                } else if (source != null && source.startsWith("dispatcher:")) {
                    result = new DispatcherVoiceCallMessage(map);
                } else if (source != null && source.startsWith("radio:")) {
                    result = new RadioVoiceCallMessage(map);
                } else {
                    result = new Message(map);
                }
            } else if (externalService.equals("callAlert")) {
                String source = getStringValue(map, "source");
                if (source != null && source.startsWith("dispatcher:")) {
                    result = new DispatcherCallAlertMessage(map);
                } else if (source != null && source.startsWith("radio:")) {
                    result = new RadioCallAlertMessage(map);
                } else {
                    result = new Message(map);
                }
            } else {
                result = new Message(map);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Mint.logException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns null both for a missing key and for a key that repeated and so holds a list, which
     * makes a repeated source or target act as absent.
     */
    private static String getStringValue(HashMap<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Reads lines up to the first empty one, so anything after a blank line is ignored. Each line
     * is split at its first '=', so values may contain '='. Lines without '=' are skipped.
     */
    private static HashMap<String, Object> readProperties(InputStream inputStream) throws IOException {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        DataInputStream in = new DataInputStream(inputStream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        while ((strLine = br.readLine()) != null) {
            if (strLine == null || strLine.equals("")) {
                break;
            }
            int eq = strLine.indexOf("=");
            if (eq < 0) {
                continue;
            }
            String key = strLine.substring(0, eq);
            String value = strLine.substring(eq + 1);
            // Repeats collect in order: "a=1", "a=2", "a=3" leave a mapped to [1, 2, 3].
            Object o = properties.get(key);
            if (o == null) {
                properties.put(key, value);
            } else if (o instanceof String) {
                List<String> list = new ArrayList<String>();
                list.add((String) o);
                list.add(value);
                properties.put(key, list);
            } else if (o instanceof ArrayList<?>) {
                @SuppressWarnings("unchecked")
                ArrayList<String> list = (ArrayList<String>) o;
                list.add(value);
            }
        }
        in.close();

        return properties;
    }

    /**
     * Key order follows the HashMap, not insertion order, and a list value is printed in its list
     * form on one line, as in "nmea=[x, y]".
     */
    @Override
    public String toString() {
        String content = "";
        for (String key : mMap.keySet()) {
            content += key + "=" + String.valueOf(mMap.get(key)) + "\r\n";
        }

        return content;
    }
}
