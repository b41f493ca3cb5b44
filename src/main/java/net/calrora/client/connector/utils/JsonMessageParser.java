package net.calrora.client.connector.utils;

import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.cti.client.MessageInfo;

/**
 * Helper class containing set of static methods used to parse Message data
 * of custom JSON protocol
 */
public class JsonMessageParser {

    /**
     * Each tag includes the closing quote of the key and the opening quote of the value. So
     * "text":"hi" matches, but "text": "hi" (with a space) does not.
     */
    public static final String JSON_TAG_TEXT = "text\":\"";
    public static final String JSON_TAG_CONTENT = "content\":\"";
    public static final String JSON_TAG_NUMBER = "number\":\"";
    public static final String JSON_TAG_FROM = "from\":\"";
    public static final String JSON_TAG_FILE = "file\":\"";

    /**
     * Creates JSONObject from MessageInfo
     * @param messageInfo, MessageInfo parsed from Message data
     * @return Pair<String, String> pair of caller and called numbers od recordInfo is such type
     * @throws JSONException
     */
    public static Pair<String, String> getCallerCalled(MessageInfo messageInfo) throws JSONException {
        JSONObject record = new JSONObject(messageInfo.getContent());
        String from = record.has("caller")
                ? record.getString("caller") : "";
        String to = record.has("called")
                ? record.getString("called") : "";
        return new Pair<>(from, to);
    }

    /**
     * If Client Connector enable CHAT with TRUNKS this method provide needed transformation from one where transType have
     * value diff from int 5 and int 12 to correct names.
     * @param jsonString - content from JSONObject as string
     * @param transType - integer which value represent call direction
     * @return Pair<String, String> pair of caller and called numbers od recordInfo is such type with trunk names
     * @throws JSONException
     */
    public static Pair<String, String> getCallerCalled(String jsonString, int transType) throws JSONException {
        // Returns null when chat with trunks is off, so callers must check for it.
        if (!ClientSingleton.getInstance().isChatWithTrunks()) return null;
        JSONObject record = new JSONObject(jsonString);
        String from = record.has("caller")
                ? record.getString("caller") : "";
        String to = record.has("called")
                ? record.getString("called") : "";
        // Outside transType 5 and 12 the caller side is mapped to a trunk name; for 5 or 12 the
        // called side is.
        if (transType != 5 && transType != 12) {
            String sender = getTrunkName(from);
            return new Pair<>(sender, to);
        } else {// 5 || 12
            String dest = getTrunkName(to);
            return new Pair<>(from, dest);
        }
    }

    /**
     * Search for trunk name using received trunk <b><i>number</i></b>
     * @param number, number for specific trunk number
     * @return String trunk name, the given number if no trunk matches it,
     *          or null if the matching trunk has no name
     */
    public static String getTrunkName(String number) {
        List<Map<String, Object>> trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks();
        // With no trunk list the number comes back unchanged.
        if (trunks == null) return number;
        String name = number;
        for (int i = 0; i < trunks.size(); i++) {
            Map<String, Object> item = trunks.get(i);
            if (item.get("number") != null && item.get("number").toString().equals(number)) {
                // The first match wins. A matching trunk without a name yields null, not the
                // number.
                name = item.get("name") != null ? item.get("name").toString() : null;
                break;
            }
        }
        return name;
    }

    /**
     * Tries to get 'from' value from Message content
     * @param content, Message content to parse to find 'from' value
     * @return String Value for 'from' tag from JSON parsed from Message content or <i>null</i> if not found
     */
    public static String getFrom(String content) {
        // Cheap text check before parsing. A "from" key written with a space before its value is
        // not seen, and the method returns null.
        if (content.contains(JSON_TAG_FROM)) {
            String from = null;
            try {
                JSONObject json = new JSONObject(content);
                from = json.getString("from");
            } catch (JSONException ex) {
                // Invalid JSON falls back to scanning the text for the tag.
                from = getJsonFrom(content);
            }
            return from;
        }
        return null;
    }

    /**
     * Get caller number from record info if present
     * @param msg, value to parse if call records are provided
     * @param transType, call direction integer type
     * @return String number for call caller or empty string if not present
     * @throws JSONException
     */
    public static String getCaller(String msg, int transType) throws JSONException {
        String caller =  "";
        if (msg.contains("\"caller\"") || msg.contains("\"called\"")) {
            JSONObject record = new JSONObject(msg);
            String from = record.has("caller")
                    ? record.getString("caller") : "";
            String to = record.has("called")
                    ? record.getString("called") : "";
            if (transType != 5 && transType != 12) {
                // Outside 5 and 12 the called number is preferred, with the caller as fallback; 5
                // and 12 reverse this. Both empty gives "".
                caller = !to.isEmpty() ? to : from;
            } else {// 5 || 12
                caller = !from.isEmpty() ? from : to;
            }
        }
        return caller;
    }

    /**
     * Get parsed Message content ready for Display in GUI
     * @param msg, Message content as String
     * @param transType, value to define CallBack type
     * @param isMissCall, boolean set to true if type implies missed call
     * @return Pair<String, Integer> pair of String representation of message and it's call duration
     * @throws JSONException
     */
    public static Pair<String, Integer> getMessageString(String msg, int transType, boolean isMissCall) throws JSONException {
        String content = "";
        int duration = 0;
        // A "number" key marks a chat message; otherwise the text is treated as a call record.
        if (msg.contains("\"number\"")) {
            String from = "";
            try {
                JSONObject result = new JSONObject(msg);
                if (result.has("text"))
                    content = result.getString("text");
                else
                    content = getJsonText(msg);
                if (result.has("number"))
                    from = result.getString("number");
                else
                    from = getJsonNumber(msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
                content = getJsonText(msg);
                from = getJsonNumber(msg);
            }
            // Braced content is flattened: "{a}{b}" becomes "a\nb". Every brace inside is removed
            // too.
            if (content.startsWith("{") && content.endsWith("}")) {
                content = content.replace("}{", "\n");
                content = content.replace("{", "");
                content = content.replace("}", "");
            }
            // The sender number goes on its own line, after a leading space.
            content += "\n " + from;
        } else if (msg.contains("\"caller\"") || msg.contains("\"called\"")) {
            JSONObject record = new JSONObject(msg);
            // Call records must carry duration, or JSONException propagates.
            duration = record.getInt("duration");
            String from = record.has("caller")
                    ? record.getString("caller") : "";
            String to = record.has("called")
                    ? record.getString("called") : "";
            int cause = -1;
            // A cause text is looked up only for calls with no duration.
            if (duration == 0) {
                if (transType != 5 && transType != 12) {
                    if (record.has("cause")) {
                        cause = record.getInt("cause");
                        content = getCauseDescription(cause, transType);
                    }
                } else {// 5 || 12
                    if (transType == 5) {
                        if (record.has("cause")) {
                            cause = record.getInt("cause");
                            if (cause == 26) {
                                content = ClientSingleton.getInstance().getString("AnsweredElsewhere");
                                // -1 is a sentinel duration the caller reads as "do not count as
                                // missed".
                                duration = -1;// don't increment missed call counter
                            } else if (isMissCall) {
                                content = ClientSingleton.getInstance().getString("call_missed");
                            }
                        } else if (isMissCall)
                            content = ClientSingleton.getInstance().getString("call_missed");
                    } else if (isMissCall)
                        content = ClientSingleton.getInstance().getString("call_missed");
                }
            }
            // With no cause text, the number is shown, picked by the same direction rule as
            // getCaller.
            if (content.isEmpty()) {
                if (transType != 5 && transType != 12) {
                    content = !to.isEmpty() ? to : from;
                } else {// 5 || 12
                    content = !from.isEmpty() ? from : to;
                }
            }
        }
        // Input with none of the keys yields ("", 0).
        return new Pair<>(content, duration);
    }

    /**
     * Maps call cause code to call cause text
     * @param causeCode, int code obtained from custom JSON protocol
     * @param transType, call type
     * @return String, description of call status
     */
    public static String getCauseDescription(int causeCode, int transType) {
        String result;
        // -1 means no cause was recorded.
        if (causeCode == -1) {
            return "";
        }
        // Only the low 7 bits select the case; for example 145 & 0x7F = 17, which maps to
        // UserBusy.
        switch (causeCode & 0x7F) {
            case 1: // Unassigned (Unallocated) Number / UserAbsent
            case 31: // NormalUnspecified / UserAbsent
                result = ClientSingleton.getInstance().getString("UserAbsent");
                break;

            case 3: // NoRouteDestination
            case 2: // NoRouteTransitNet
                result = ClientSingleton.getInstance().getString("NoRouteToDestination");
                break;

            case 16: // NormalClearing
                result = ClientSingleton.getInstance().getString("NoAnswer");
                break;

            case 17: // UserBusy
            case 55: // IncomingCallsBarredWithinCUG
                result = ClientSingleton.getInstance().getString("UserBusy");
                break;

            case 19: // NoAnswerFromUser
                result = ClientSingleton.getInstance().getString("NoAnswer");
                break;

            case 21: // CallRejected
                result = ClientSingleton.getInstance().getString("CallRejected");
                break;

            case 22: // NumberChanged
            case 23: // RedirectionToNewDestination
                result = ClientSingleton.getInstance().getString("NumberChanged");
                break;

            case 27: // DestinationOutOfOrder
                result = ClientSingleton.getInstance().getString("DestinationOutOfOrder");
                break;

            case 28: // InvalidNumberFormat
                result = ClientSingleton.getInstance().getString("InvalidNumberFormat");
                break;

            case 34: // NoCircuitAvailable
            case 63: // ServiceNotAvailable
                result = ClientSingleton.getInstance().getString("ServiceNotAvailable");
                break;

            case 20: // SubscriberAbsent
                result = ClientSingleton.getInstance().getString("SubscriberAbsent");
                break;

            case 26:
                result = ClientSingleton.getInstance().getString("AnsweredElsewhere");
                break;

            // Any unlisted code reads as CallRejected for transType 6 and as call_missed
            // otherwise.
            default:
                /*
                CallRejected in case transType == 6
                 */
                result = (transType == 6) ?
                        ClientSingleton.getInstance().getString("CallRejected") :
                        ClientSingleton.getInstance().getString("call_missed");
                break;
        }
        return result;

    }

    /**
     * Tries to get 'from' value from JSON in String format
     * @param json, String containing JSON in String type
     * @return String From value or the given json if 'from' tag is not found
     */
    public static String getJsonFrom(String json) {
        return getJsonTag(json, JSON_TAG_FROM);
    }

    /**
     * Tries to get 'number' value from JSON in String format
     * @param json, String containing JSON in String type
     * @return String value of number or the given json if tag is not found
     */
    public static String getJsonNumber(String json) {
        return getJsonTag(json, JSON_TAG_NUMBER);
    }

    /**
     * Tries to get 'text' value from JSON in String format
     * @param json, String containing JSON in String type
     * @return String value of text or the given json if tag is not found
     */
    public static String getJsonText(String json) {
        return getJsonTag(json, JSON_TAG_TEXT);
    }

    /**
     * Tries to get 'content' value from JSON in String format
     * @param json, String containing JSON in String type
     * @return String value of content or the given json if tag is not found
     */
    public static String getJsonContent(String json) {
        return getJsonTag(json, JSON_TAG_CONTENT);
    }

    /**
     * Tries to get value for given JSON tag in String format and represent it as String
     * @param json, String containing JSON data in String format
     * @param tag, tag used to extract value
     * @return String value of tag in json, or the json content itself if tag not found
     *          or extraction fails
     * @see #getJsonFrom(String)
     * @see #getJsonNumber(String) getJsonNumber
     * @see #getJsonText(String) getJsonText
     * @see #getJsonContent(String)
     */
    public static String getJsonTag(String json, String tag) {
        // Opening typographic quotes (U+201C) become plain quotes so tags still match. The result
        // is returned even when the tag is absent.
        String value = json.replace("\u201c", "\"");
        int tagIndex = value.indexOf(tag);
        // Message tags end at a quote plus comma; other tags need a quote, comma, quote, that is,
        // a following key.
        boolean messageTag = JSON_TAG_TEXT.equals(tag) || JSON_TAG_CONTENT.equals(tag) || JSON_TAG_FILE.equals(tag);// long message content
        String tagEnd = messageTag ? "\"," : "\",\"";
        if (tagIndex != -1) {
            // For {"number":"123","text":"hi"} with the number tag, the value starts after the tag
            // and ends before ",", giving "123".
            int start = tagIndex + tag.length();
            int end = value.indexOf(tagEnd, start);
            if (end == -1) {
                // Fallback for the last field: quote plus brace for message tags, a bare quote
                // otherwise.
                tagEnd = messageTag ? "\"}" : "\"";
                end = value.indexOf(tagEnd, start);
            }
            try {
                // If no end is found, end is -1 and substring throws. The exception is caught and
                // the whole normalized input is returned.
                value = value.substring(start, end);
                // A trailing newline gets a space appended, so a blank value still shows as a
                // line.
                if (value.endsWith("\n")) {// String blank
                    value += " ";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Check if given JSON tag is find in json string
     * @param json String json
     * @param tag JSON tag to check for presence in json string
     * @return boolean true if tag is found in json String
     */
    public static boolean hasTag(String json, String tag) {
        // A null json or tag gives false.
        if (json != null && tag != null) {
            return json.contains(tag);
        }
        return false;
    }
}
