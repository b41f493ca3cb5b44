package net.calrora.client.views;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.emoji.utils.EmojiUtils;

/**
 * Every FXML the code loads is loaded here, headless, with the strings bundle, and checked against
 * the code that loads it: the nodes its controller injects (@FXML or public fields that the class
 * uses and does not create itself), the nodes it reads from the loader's namespace, each with a
 * compatible type, the handlers the FXML names, and an image for each image button (without one it
 * is 0 px wide and takes no click). The controllers themselves are not built
 * (their constructors need a signed-in connection); their sources and classes are read instead.
 */
class FxmlViewsTest {

    private static final Path SRC = Path.of("src/main/java");
    private static final Pattern LOADER = Pattern.compile("new FXMLLoader\\([^;]*?getResource\\(\"(/fxml/[^\"]+\\.fxml)\"\\)");
    private static final Pattern FXML_FIELD = Pattern.compile(
            "@FXML\\s+(?:(?:private|public|protected|final|transient|volatile)\\s+)*([A-Z][\\w.]*)(?:<[^;=(){}]*>)?\\s+(\\w+(?:\\s*,\\s*\\w+)*)\\s*;");
    private static final Pattern PUBLIC_FIELD = Pattern.compile(
            "(?m)^\\s*public\\s+(?:(?:final|transient|volatile)\\s+)*([A-Z][\\w.]*)(?:<[^;=(){}]*>)?\\s+(\\w+(?:\\s*,\\s*\\w+)*)\\s*;");
    private static final Pattern NAMESPACE_READ = Pattern.compile(
            "\\(\\s*([A-Z][\\w.]*)\\s*\\)\\s*\\(?\\s*[\\w.]*amespace(?:\\(\\))?\\.get\\(\"(\\w+)\"\\)");
    private static final Pattern HANDLER = Pattern.compile("\\son\\w+=\"#(\\w+)\"");
    private static final Pattern CONTROLLER_ATTR = Pattern.compile("\\sfx:controller=\"([\\w.$]+)\"");

    @BeforeAll
    static void startFx() throws Exception {
        HeadlessFx.start();
        // The start-up steps the custom controls rely on: the image cache and the strings.
        ClientSingleton.getInstance().initializing();
        ClientSingleton.getInstance().setResourceBundle(ResourceBundle.getBundle("strings"));
        // Some controls ask the main window model for the window they belong to.
        HeadlessFx.run(() -> ClientSingleton.getInstance().initMainController(new Stage()));
    }

    @Test
    void everyViewTheCodeLoadsHasTheNodesAndHandlersItsCodeUses() throws Exception {
        ResourceBundle strings = ResourceBundle.getBundle("strings");
        List<String> faults = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        // controller class -> its required fields, and the ids found in all of its views
        Map<String, Set<String>> required = new LinkedHashMap<>();
        Map<String, Set<String>> supplied = new LinkedHashMap<>();

        List<Path> sources;
        try (Stream<Path> walk = Files.walk(SRC)) {
            sources = walk.filter(p -> p.toString().endsWith(".java") && !p.getFileName().toString().matches(".*\\.\\d+\\.java")).toList();
        }
        for (Path source : sources) {
            String code = Files.readString(source);
            String className = SRC.relativize(source).toString().replace(".java", "").replace('/', '.');
            Matcher loaders = LOADER.matcher(code);
            List<Integer> starts = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            while (loaders.find()) {
                starts.add(loaders.start());
                paths.add(loaders.group(1));
            }
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                String segment = code.substring(starts.get(i), i + 1 < paths.size() ? starts.get(i + 1) : code.length());
                String where = path + " (" + source.getFileName() + ")";
                URL url = FxmlViewsTest.class.getResource(path);
                if (url == null) {
                    faults.add(where + ": file missing");
                    continue;
                }
                String fxml = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
                Matcher declared = CONTROLLER_ATTR.matcher(fxml);
                String declaredController = declared.find() ? declared.group(1) : null;
                boolean setsController = segment.contains("setController(this)");
                if (declaredController != null && setsController) {
                    faults.add(where + ": declares fx:controller but the code sets its own controller");
                }
                String controller = setsController ? className : declaredController;
                Map<String, Object> namespace;
                try {
                    namespace = load(url, fxml, strings);
                } catch (Exception e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) cause = cause.getCause();
                    if (cause instanceof ClassNotFoundException || cause instanceof NoClassDefFoundError) {
                        skipped.add(where + ": " + cause.getMessage() + " is not compiled yet");
                    } else {
                        faults.add(where + ": does not load: " + e.getMessage() + " / " + cause);
                    }
                    continue;
                }
                Matcher reads = NAMESPACE_READ.matcher(segment);
                while (reads.find()) {
                    checkNode(faults, where, reads.group(2), type(code, className, reads.group(1)), namespace);
                }
                String controllerCode = controller == null ? "" : Files.readString(SRC.resolve(controller.replace('.', '/') + ".java"));
                // An image button without an image is 0 px and takes no click: the view gives it
                // one (imagePath) or the code that loads the view does.
                for (Map.Entry<String, Object> node : namespace.entrySet()) {
                    if (node.getValue() instanceof ImageButton button && button.getSelectedImage() == -1
                            && !Pattern.compile("\\b" + node.getKey() + "\\s*\\.\\s*(setImagePath|setClickImages|setImages|setDefaultImage)\\(|"
                            + "(setImageToImageView|setCachedImage)\\(\\s*" + node.getKey() + "\\b").matcher(segment + controllerCode).find()) {
                        faults.add(where + ": image button " + node.getKey() + " gets no image, so it can't be clicked");
                    }
                }
                if (controller == null) {
                    continue;
                }
                Map<String, Class<?>> fields = fields(controllerCode, controller, true);
                required.computeIfAbsent(controller, c -> new LinkedHashSet<>()).addAll(fields.keySet());
                supplied.computeIfAbsent(controller, c -> new LinkedHashSet<>()).addAll(namespace.keySet());
                for (Map.Entry<String, Class<?>> field : fields.entrySet()) {
                    if (namespace.containsKey(field.getKey())) {
                        checkNode(faults, where, field.getKey(), field.getValue(), namespace);
                    }
                }
                Matcher handlers = HANDLER.matcher(fxml);
                while (handlers.find()) {
                    if (!Pattern.compile("\\b" + handlers.group(1) + "\\s*\\(").matcher(controllerCode).find()) {
                        faults.add(where + ": handler #" + handlers.group(1) + " is no method of " + controller);
                    }
                }
            }
        }
        for (Map.Entry<String, Set<String>> controller : required.entrySet()) {
            for (String field : controller.getValue()) {
                if (!supplied.get(controller.getKey()).contains(field)) {
                    faults.add(controller.getKey() + ": no view supplies the injected node " + field);
                }
            }
        }
        skipped.forEach(s -> System.out.println("FxmlViewsTest skipped " + s));
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }

    @Test
    void theGroupProfileDropsOnlyTheDescriptionBoxForAGroupWithoutDescription() throws Exception {
        URL url = FxmlViewsTest.class.getResource("/fxml/profiles/groupprofileviewer.fxml");
        Map<String, Object> namespace = load(url, new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8), ResourceBundle.getBundle("strings"));
        // GroupProfileViewController.getNode removes fx_GroupInfo when the description is empty and adds it back last
        Node info = (Node) namespace.get("fx_GroupInfo");
        for (Node n = (Node) namespace.get("fx_GroupName"); n != null; n = n.getParent()) {
            assertNotSame(info, n, "the group name is inside the description box");
        }
        List<Node> pane = ((Pane) namespace.get("fx_AvatarViewPane")).getChildren();
        assertSame(info, pane.get(pane.size() - 1));
    }

    @Test
    void theEmojiPickerReadsEveryCategoryOfTheBundledList() throws Exception {
        String[] categories = {"emotions", "faces", "hands", "objects"};
        EmojiUtils.readEmojiJson();
        long end = System.currentTimeMillis() + 10_000;
        while (Stream.of(categories).anyMatch(c -> EmojiUtils.getEmojisList(c).isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        for (String category : categories) {
            assertFalse(EmojiUtils.getEmojisList(category).isEmpty(), category);
        }
        // a thumbs-up in a message is found as an emoji the picker has an image for
        assertTrue(EmojiUtils.containsEmoji("ok \uD83D\uDC4D"));
    }

    /** Loads the view as a plain node tree (no controller, no handlers) and returns its namespace. */
    private static Map<String, Object> load(URL url, String fxml, ResourceBundle strings) throws Exception {
        String plain = CONTROLLER_ATTR.matcher(fxml).replaceAll("").replaceAll("\\son\\w+=\"#\\w+\"", "");
        try {
            return HeadlessFx.call(() -> {
                FXMLLoader loader = new FXMLLoader(url, strings);
                loader.load(new ByteArrayInputStream(plain.getBytes(StandardCharsets.UTF_8)));
                return loader.getNamespace();
            }, 30);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static void checkNode(List<String> faults, String where, String id, Class<?> type, Map<String, Object> namespace) {
        Object node = namespace.get(id);
        if (node == null) {
            faults.add(where + ": no node " + id);
        } else if (type != null && !type.isInstance(node)) {
            faults.add(where + ": " + id + " is a " + node.getClass().getSimpleName() + ", the code needs a " + type.getSimpleName());
        }
    }

    /**
     * The fields the loader injects into this controller (@FXML or public), by name, with their
     * declared types. With onlyUsed, only those the class uses and does not create itself; fields
     * of a project superclass count when this class uses them.
     */
    private static Map<String, Class<?>> fields(String code, String className, boolean onlyUsed) throws Exception {
        Map<String, Class<?>> fields = new LinkedHashMap<>();
        for (Pattern pattern : new Pattern[]{FXML_FIELD, PUBLIC_FIELD}) {
            Matcher m = pattern.matcher(code);
            while (m.find()) {
                for (String name : m.group(2).split("\\s*,\\s*")) {
                    if (!onlyUsed || (count(code, "\\b" + name + "\\b") > 1 && count(code, "\\b" + name + "\\s*=[^=]") == 0)) {
                        fields.put(name, type(code, className, m.group(1)));
                    }
                }
            }
        }
        Matcher parent = Pattern.compile("class\\s+\\w+\\s+extends\\s+(\\w+)").matcher(code);
        Class<?> superType = parent.find() ? type(code, className, parent.group(1)) : null;
        Path superSource = superType == null ? null : SRC.resolve(superType.getName().replace('.', '/') + ".java");
        if (superSource != null && Files.exists(superSource)) {
            fields(Files.readString(superSource), superType.getName(), false).forEach((name, type) -> {
                if (!onlyUsed || count(code, "\\b" + name + "\\b") > 0) {
                    fields.putIfAbsent(name, type);
                }
            });
        }
        return fields;
    }

    private static int count(String code, String regex) {
        Matcher m = Pattern.compile(regex).matcher(code);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /** Resolves a type name as the given source sees it: qualified, imported, same package or java.lang. */
    private static Class<?> type(String code, String className, String name) {
        List<String> candidates = new ArrayList<>();
        candidates.add(name);
        Matcher single = Pattern.compile("import\\s+([\\w.]+\\." + Pattern.quote(name) + ")\\s*;").matcher(code);
        if (single.find()) candidates.add(single.group(1));
        candidates.add(className.replaceAll("\\.\\w+$", "") + "." + name);
        Matcher wildcard = Pattern.compile("import\\s+([\\w.]+)\\.\\*\\s*;").matcher(code);
        while (wildcard.find()) candidates.add(wildcard.group(1) + "." + name);
        candidates.add("java.lang." + name);
        for (String candidate : candidates) {
            try {
                return Class.forName(candidate, false, FxmlViewsTest.class.getClassLoader());
            } catch (ClassNotFoundException | NoClassDefFoundError notThis) {
                // try the next
            }
        }
        return null;
    }
}
