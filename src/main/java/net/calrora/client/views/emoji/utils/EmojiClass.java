/*
 * Holds one emoji's metadata (code, category, sort order, ascii aliases, keywords and skin-tone
 * diversity links) and turns it into a javax.json object through getJson. The two constructors
 * fill different fields. The nine-argument one sets order, humanform and the diversity data, with
 * both image paths under /ext/emojis. The six-argument one sets shortName and emojiFileName under
 * /emoji paths and leaves diversity and diversity_parent null and diversity_children empty.
 * Instances sort by ascending order through compareTo.
 */
package net.calrora.client.views.emoji.utils;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class EmojiClass implements Comparable<EmojiClass> {

    private String emojiCode;
    private final String fileNameForChat;
    private final String category;
    private final String emojiName;
    private String emojiFileName;
    private final String fileName;
    private String shortName;// main name
    private List<String> ascii = new ArrayList<>();
    private List<String> keywords = new ArrayList<>();
    private List<String> diversity = new ArrayList<>();
    private String diversity_parent;
    private final List<String> diversity_children = new ArrayList<>();
    private String info;
    private int order;
    private int humanform;

    public EmojiClass(String emojiCode,
            String category,
            int humanform,
            int order,
            List<String> asciiS,
            List<String> keywordsS,
            String diversity_parent,
            List<String> diversity,
            List<String> diversity_children

    ) {
        this.emojiCode = emojiCode;
        // In this constructor the chat path equals fileName, and emojiFileName and shortName stay
        // null.
        fileName = "/ext/emojis/" + emojiCode + ".png";
        fileNameForChat = "/ext/emojis/" + emojiCode + ".png";
        this.category = category;

        this.emojiCode = emojiCode;
        // emojiName is built from the whole path here, so code "1F600" gives
        // "/ext/emojis/1f600.png".
        emojiName = fileName.replace(" ", "-").toLowerCase();

        this.humanform = humanform;
        // ascii, keywords and diversity_children are copied into the field lists, so each argument
        // must be non-null or addAll throws. diversity, by contrast, keeps the caller's list
        // itself.
        ascii.addAll(asciiS);
        keywords.addAll(keywordsS);
        this.diversity_children.addAll(diversity_children);
        this.order = order;
        this.diversity_parent = diversity_parent;
        this.diversity = diversity;

    }

    public String getCategory() {
        return category;
    }

    public List<String> getDiversityChildren() {
        return diversity_children;
    }

    /**
     * True only when diversity is non-null and has at least one entry, which never holds for
     * objects from the six-argument constructor.
     */
    public boolean isHasDiversity() {
        return (diversity == null || diversity.isEmpty()) ? false : true;
    }

    public int getOrder() {
        return order;
    }

    public int getHumanform() {
        return humanform;
    }

    public EmojiClass(String category, String emojiCode, String fileName, String shortName, ArrayList asciiS, ArrayList keywordsS) {
        this.category = category;

        this.emojiCode = emojiCode;

        // Here the name comes from the fileName argument, so "Grinning Face" gives emojiName
        // "grinning-face" and emojiFileName "/emoji/grinning-face.png".
        emojiName = fileName.replace(" ", "-").toLowerCase();
        this.emojiFileName = "/emoji/" + emojiName + ".png";
        this.fileName = "/emoji/" + emojiCode + ".png";
        this.fileNameForChat = "/emoji/emoji_chat/" + emojiCode + ".png";
        this.shortName = shortName;
        // A null list keeps the empty default; a non-null list is adopted as is, so later changes
        // by the caller show through.
        if (asciiS != null) {
            ascii = asciiS;
        }
        if (keywordsS != null) {
            keywords = keywordsS;

        }
    }

    public JsonObject getJson() {

        JsonObjectBuilder model = Json.createObjectBuilder()
                .add("category", category)
                .add("order", order)
                .add("humanform", humanform);
        // A null or empty diversity is written as an empty JSON array rather than omitted, so
        // every output carries the same four array keys.
        if (diversity == null || diversity.isEmpty()) {
            model.add("diversity", Json.createArrayBuilder().build());
        } else {
            JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
            for (String acs : diversity) {
                jsonArrayBuilder.add(acs);
            }
            model.add("diversity", jsonArrayBuilder.build());
        }

        if (diversity_children.isEmpty()) {
            model.add("diversity_children", Json.createArrayBuilder().build());
        } else {
            JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
            for (String acs : diversity_children) {
                jsonArrayBuilder.add(acs);
            }
            model.add("diversity_children", jsonArrayBuilder.build());
        }

        if (ascii.isEmpty()) {
            model.add("ascii", Json.createArrayBuilder().build());
        } else {
            JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
            for (String acs : ascii) {
                jsonArrayBuilder.add(acs);
            }
            model.add("ascii", jsonArrayBuilder.build());
        }

        if (keywords.isEmpty()) {
            model.add("keywords", Json.createArrayBuilder().build());
        } else {
            JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
            for (String acs : keywords) {
                jsonArrayBuilder.add(acs);
            }
            model.add("keywords", jsonArrayBuilder.build());
        }
        // The nested code_points object carries only diversity_parent.
        JsonObjectBuilder code_points = Json.createObjectBuilder();

        // JsonObjectBuilder rejects a null String, so a missing diversity_parent is written as
        // "", as the emoji set has it; the six-argument constructor leaves it null.
        code_points.add("diversity_parent", diversity_parent == null ? "" : diversity_parent);

        JsonObject code_points_json = code_points.build();
        model.add("code_points", code_points_json);

        return model.build();
    }

    public String getEmojiFileName() {
        return emojiFileName;
    }

    public String getEmojiName() {
        return emojiName;
    }

    public String getEmojiCode() {
        return emojiCode;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameForChat() {
        return fileNameForChat;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Returns the live list, so callers that change it change this emoji's data and its JSON.
     */
    public List<String> getAscii() {
        return ascii;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    @Override
    public String toString() {
        return emojiCode + "=" + fileName;
    }

    @Override
    public int compareTo(EmojiClass emojiClass) {
        // Lower order sorts first: order 3 against 5 returns -2. Objects from the six-argument
        // constructor all have order 0 and compare equal.
        return (this.order - emojiClass.getOrder());
    }
}
