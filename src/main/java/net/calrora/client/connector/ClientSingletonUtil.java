/*
 * Loads the client's branding and look. It fills a default style map, reads a branding resource
 * and two theme stylesheets into light and dark style maps, then picks the active theme from the
 * branding resource, a saved theme file and the jar's dark-theme support. After that it loads
 * fonts and CSS templates into the Theme singleton. initValues drives this sequence and must run
 * before getters that rely on javaVersion or VERSION. Style lookups check the active theme's map
 * first and fall back to the defaults. Static helpers write tagged log lines and memory reports
 * through ResourceStore, and console output can be redirected to a size-capped debug log.
 */
package net.calrora.client.connector;

import static net.calrora.client.constants.Constants.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.css.CssParser;
import javafx.css.Selector;
import javafx.css.Stylesheet;
import javafx.css.converter.BooleanConverter;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;

import net.calrora.client.annotations.Version;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.resources.JarResources;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;

import smile.util.ResourceStore;

/**
 * Holds shared mutable state (the style maps, branding names and the static VERSION) that
 * initValues fills. The methods are not synchronized, and setConsoleLog is the only code here that
 * hands work to another thread.
 */
public class ClientSingletonUtil {
    /**
     * Branding name, replaced by an app_name line from the branding or CSS resource. It is used
     * lower-cased for the hidden settings folder, so a name "Demo" gives ".demo".
     */
    private String packageName = "Voxapp";
    protected static String startExeName ="voxapp";
    /**
     * Captured once at class load, so it keeps the original home even after readBaseFile appends
     * the hidden folder to the user.home system property.
     */
    protected static String userHomeDir = System.getProperty("user.home");
    public String getDefaultSipDomain() { return DefaultSipDomain; }
    /**
     * Overwritten in initValues by the app_domain of the Version annotation.
     */
    protected String DefaultSipDomain = ".voxapp.example";
    protected String DefaultSipDomain1 = ".voxapp-net.example";
    private final String themeFileName = "theme";
    private final String resourceBaseFileName = "/res_base";
    private final String themeLightFileName = "/backgrounds.css";
    private final String themeDarkFileName = "/dark/backgrounds.css";
    /**
     * Null until initValues reads the Version annotation, so log lines written earlier through
     * toLog show "null" in the version slot.
     */
    public static String VERSION;

    /**
     * Fallback styles consulted when the active theme's map has no entry. An empty string here
     * makes getStyle return an empty Optional.
     */
    private final Map<String, String> defaultStyleValues = new HashMap<>();

    /**
     * Per-theme values parsed from the light and dark background stylesheets, plus the tab-label
     * colors derived in initValues. Entries here override the defaults.
     */
    private final Map<String,String> lightStyleValues = new HashMap<>();
    private final Map<String,String> darkStyleValues = new HashMap<>();

    private String javaVersion;

    /**
     * True only when the tab image resource is in the jar and the tabs pane color differs from
     * "#f1f2f5". It is computed in initValues.
     */
    private boolean hasTabsImagesInResFile = false;

    public boolean isHasTabsImagesInResFile() {
        return hasTabsImagesInResFile;
    }

    /**
     * Selects which per-theme map readBackgroundCSS writes to, and is true while the dark
     * stylesheet is being parsed. It does not track the active theme, which lives in Theme.
     */
    private boolean isDarkTheme;

    /**
     * Requires initValues to have set javaVersion, because the field is null before that. Any
     * version string starting with "11" matches, for example "11.0.2".
     */
    public boolean isJavaVersion11() {
        return javaVersion.startsWith("11");
    }

    /**
     * Resolved against the active theme at call time, so the answer changes after a theme switch.
     */
    public String getCSSResourcesFileName() {
        return Theme.getInstance().isDarkTheme() ? themeDarkFileName : themeLightFileName;
    }

    /**
     * Reads key=value lines from the branding resource. Each line goes to the first branch whose
     * key it contains, so a line holding both app_name and theme is treated as app_name only.
     * Returns true once at least one line was read. A missing resource makes the reader
     * construction throw, which the catch turns into false; so does any read error, even after
     * some lines were already applied.
     */
    private boolean readBaseFile() {
        boolean hasBaseFile = false;
        try(InputStream inputStream = ClientSingleton.class.getResourceAsStream(resourceBaseFileName);
            InputStreamReader streamReader =
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(streamReader)) {
            String text;
            while ((text = reader.readLine()) != null) {
                // Matching is by substring, not by prefix, so "app_name" anywhere on the line
                // counts.
                if (text.contains("app_name")) {
                    packageName = text.replace("app_name=", "");
                    // Appends the hidden branding folder to user.home, so /home/u becomes
                    // /home/u/.demo for app name Demo. The static userHomeDir keeps the old value.
                    System.setProperty("user.home", System.getProperty("user.home") + File.separator + "." + packageName.toLowerCase());
                    // Redirects console output asynchronously, once the package name that names
                    // the Linux log folder is known.
                    setConsoleLog();
                } else if (text.contains("start_name")) {
                    startExeName = text.replace("start_name=", "").toLowerCase();
                } else if (text.contains("theme")) {
                    // Any value containing "dark" selects the dark theme; everything else,
                    // including an empty value, selects light.
                    String theme = text.replace("theme=", "").toLowerCase();
                    Theme.getInstance().setTheme(theme.contains("dark") ? Theme.ThemeType.DARK : Theme.ThemeType.LIGHT);
                    toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + " ClientSingleton create constructor base theme=" + Theme.getInstance().getTheme());
                }
                // Set on the first line read, so even a line matching no key counts as a base
                // file.
                if (!hasBaseFile) hasBaseFile = true;
            }
        } catch (Exception e) {
            hasBaseFile = false;
        }
        return hasBaseFile;
    }

    /**
     * Order matters. Defaults come first, then the branding file, both theme stylesheets, the
     * saved theme choice and the jar check. javaVersion and VERSION are set before readCssFiles
     * and the later toLog calls that depend on them.
     */
    public void initValues() {
        // Also resets the active theme to light, so only later steps can choose dark.
        initDefaultValues();

        // do we have a custom branding
        boolean hasBaseFile = readBaseFile();

        // Both files are parsed whatever the active theme, so a later theme switch finds its map
        // filled. Light runs first, so without a base file an app_name in the dark file is applied
        // last.
        readBackgroundCSS(themeLightFileName, hasBaseFile);
        readBackgroundCSS(themeDarkFileName, hasBaseFile);

        toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + " ClientSingleton create constructor check hasBaseFile="+hasBaseFile);
        // A saved choice overrides the theme taken from the branding file. getThemeMode returns
        // null when the file is absent or empty, and then nothing changes.
        String themeMode = getThemeMode();
        toLog(getClass().getSimpleName(), System.currentTimeMillis() + " ClientSingleton create constructor check themeMode="+themeMode);
        if (themeMode != null) {
            Theme.getInstance().setTheme(themeMode.contains("dark") ? Theme.ThemeType.DARK : Theme.ThemeType.LIGHT);
        }
        toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + " ClientSingleton create constructor current theme="+ Theme.getInstance().getTheme());

        // Dark is kept only if the jar carries dark-theme resources; otherwise the theme falls
        // back to light.
        if (Theme.getInstance().isDarkTheme()) {
            toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + " ClientSingleton create constructor check isHasDarkTheme");
            boolean isHasDarkTheme = JarResources.getInstance().isHasDarkTheme();
            toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + " ClientSingleton create constructor isHasDarkTheme="+isHasDarkTheme);
            if (!isHasDarkTheme) {
                Theme.getInstance().setTheme(Theme.ThemeType.LIGHT);
            }
        }

        // Must precede readCssFiles, since readResourcesCss calls isJavaVersion11.
        javaVersion = System.getProperty("java.version");
        toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + " ClientSingleton create constructor javaVersion="+javaVersion);

        // The Version annotation on ClientSingleton supplies the version string and the SIP
        // domain. toLog calls after this point carry the version.
        Version version = ClientSingleton.class.getAnnotation(Version.class);
        VERSION = version.currentVersion();
        DefaultSipDomain = version.app_domain();
        // The small-font color follows the final theme: the text area's font color for dark, a
        // fixed gray for light.
        Constants.colorForSmallFont = (Theme.getInstance().isDarkTheme() ? MyStyledTextArea.getFontColor() : "#646a7e");

        // Tab images count only when the jar has the contacts tab image and the active theme's
        // tabs pane color is not "#f1f2f5". With the built-in default "#252b40" and the image
        // present, this is true.
        hasTabsImagesInResFile = JarResources.getInstance().hasResourceInJAR("/png/tab/default_tabs_off/tab_contacts_off.png") &&
                !"#f1f2f5".equals(getStyleValue(Theme.getInstance().getTheme(), Constants.TABS_PANE_STYLE));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "hasResourceInJAR tab_contacts_off = " + hasTabsImagesInResFile);

        // Fills the unselected tab label color only when neither the theme map nor the defaults
        // have one: white over tab images, gray "#969AAE" otherwise.
        if (getStyleValue(Theme.getInstance().getTheme(), Constants.UNSELECTED_TAB_LABEL_STYLE) == null) {
            // The target map is the one of the active theme.
            putStyleValues(Theme.getInstance().isDarkTheme(), Constants.UNSELECTED_TAB_LABEL_STYLE, (hasTabsImagesInResFile ? "#ffffff" : "#969AAE"));
        }

        // When no selected-label color exists, it is derived from the selected line and tabs pane
        // colors.
        if (getStyleValue(Theme.getInstance().getTheme(), Constants.SELECTED_TAB_LABEL_STYLE) == null) {
            String selectedLineColor = getStyleValue(Theme.getInstance().getTheme(), Constants.SELECTED_LINE_STYLE);
            String tabsPaneColor = getStyleValue(Theme.getInstance().getTheme(), Constants.TABS_PANE_STYLE);
            // If the selected line has the same color as the pane, the button background is used
            // instead. With the defaults both are "#252b40", so the label gets "#4b96d5".
            if (tabsPaneColor.equals(selectedLineColor)) {
                putStyleValues(Theme.getInstance().isDarkTheme(), Constants.SELECTED_TAB_LABEL_STYLE, getStyleValue(Theme.getInstance().getTheme(), Constants.BUTTON_BACKGROUND_STYLE));
            } else {
                putStyleValues(Theme.getInstance().isDarkTheme(), Constants.SELECTED_TAB_LABEL_STYLE, selectedLineColor);
            }
        }

        // Bundled fonts are loaded on every OS except Linux. A failure on any file is printed and
        // stops loading the remaining files, leaving DEFAULT_FONT_FAMILY unchanged.
        if (ClientUtil.getOS() != ClientUtil.OS.LINUX) {
            try {
                loadNotoFonts();
            } catch (Exception e) { e.printStackTrace(); }
        }

        // Runs after the theme and java version are fixed, because the CSS text depends on the
        // font resolution and on the Java 11 check.
        readCssFiles();

        // Diagnostic only: logs each family the runtime knows that starts with the filtered
        // prefix, and then the font family setting.
        Font.getFamilies().stream().filter(f -> f.startsWith("Noto")).forEach(
                font -> ClientSingleton.toLog(this.getClass().getSimpleName(),
                        "Font " + font + " is loaded")
        );
        toLog(this.getClass().getSimpleName(), "DEFAULT_FONT_FAMILY = " + Constants.DEFAULT_FONT_FAMILY);

        // Test lookups; the logged family and name show which font the runtime picked for each
        // requested family.
        Font testFont = Font.font("App Noto Sans JP", 16);
        toLog(this.getClass().getSimpleName(), "Test1 font family: " + ((testFont == null) ? "failed" : testFont.getFamily() + " / name: " + testFont.getName()));
        testFont = Font.font("App Noto Sans", 16);
        toLog(this.getClass().getSimpleName(), "Test2 font family: " + ((testFont == null) ? "failed" : testFont.getFamily() + " / name: " + testFont.getName()));
    }

    /**
     * Loads each bundled font file from the classpath into JavaFX at size 14. Loading registers
     * the family, so CSS can later name it through DEFAULT_FONT_FAMILY.
     */
    private void loadNotoFonts() throws Exception {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Theme loadNotoFonts");

        String[] fonts = new String[] {"/fonts/NotoSansJP-Regular.ttf",
                "/fonts/NotoSansJP-Bold.ttf",
                "/fonts/NotoSansJP-Medium.ttf",
                "/fonts/NotoSansJP-SemiBold.ttf",
                "/fonts/NotoSansArabic-Regular.ttf",
                "/fonts/NotoSansArabic-Bold.ttf",
                "/fonts/NotoSansArabic-Medium.ttf",
                "/fonts/NotoSansArabic-SemiBold.ttf",
                "/fonts/NotoSans-Regular.ttf",
                "/fonts/NotoSans-Bold.ttf",
                "/fonts/NotoSans-Medium.ttf",
                "/fonts/NotoSans-SemiBold.ttf",
                "/fonts/NotoSansSinhala-Regular.ttf",
                "/fonts/NotoSansSinhala-Bold.ttf",
                "/fonts/NotoSansSinhala-Medium.ttf",
                "/fonts/NotoSansSinhala-SemiBold.ttf",
                "/fonts/NotoSans-Italic.ttf"
        };

        // A missing resource or a file JavaFX cannot load throws, which aborts the loop and skips
        // the family assignment below.
        for (String font : fonts) {
            try (InputStream inputStream = ClientSingleton.class.getResourceAsStream(font)) {
                if (inputStream == null) {
                    throw new Exception("Load the resource " + font + " error");
                }
                // A null result means the stream could not be loaded as a font.
                Font fnt = Font.loadFont(inputStream, 14);
                if (fnt == null) {
                    throw new Exception("Load the font " + font + " error");
                }
            }
        }

        // Families must be separated by ","
        Constants.DEFAULT_FONT_FAMILY = "'App Noto Sans', 'App Noto Sans JP', " +
                "'App Noto Sans Arabic', 'App Noto Sans Sinhala'";
    }

    /**
     * Each template is read from /css/<name> and stored on the Theme singleton. A missing file
     * yields an empty string instead of an error reaching the caller.
     */
    private void readCssFiles() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "init css: start");
        // read css base styles
        Theme.getInstance().setCSS_TEMPLATE(readResourcesCss("css_template"));
        Theme.getInstance().setCSS_SLIDER_BAR(readResourcesCss("css_slider_bar"));
        Theme.getInstance().setCSS_PROGRESS_BAR(readResourcesCss("css_progress_bar"));
        Theme.getInstance().setCSS_VIRTUALIZED_SCROLL(readResourcesCss("css_virtualized_scrollbar"));
        Theme.getInstance().setCSS_SCROLL_PANE(readResourcesCss("css_scroll_pane"));
        Theme.getInstance().setCSS_CONTEXT_MENU(readResourcesCss("css_context_menu"));
        Theme.getInstance().setCSS_ALERT_TEXT_AREA(readResourcesCss("css_alert_text_area"));
        Theme.getInstance().setCSS_TEXT_AREA(readResourcesCss("css_text_area"));
        Theme.getInstance().setCSS_PROFILES_PANE(readResourcesCss("css_profile_pane"));
        Theme.getInstance().setCSS_KEY_TEMPLATE(readResourcesCss("css_key_template"));
        Theme.getInstance().setCSS_NOTIFICATION_BACKGROUND(readResourcesCss("css_notification_background"));
        ClientSingleton.toLog(this.getClass().getSimpleName(), "init css: done");
    }

    /**
     * Reads a classpath CSS template line by line, rejoins the lines with newlines and returns the
     * result trimmed.
     */
    private String readResourcesCss(String fileName) {
        fileName = "/css/" + fileName;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fileName " + fileName);
        StringBuilder stringBuilder = new StringBuilder();
        try(InputStream inputStream = ClientSingleton.class.getResourceAsStream(fileName);
            InputStreamReader streamReader =
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(streamReader)) {
            String text;
            while ((text = reader.readLine()) != null) {
                // Point sizes are rewritten to the theme's font resolution unit, so "12pt;"
                // becomes "12", then Theme.getFontResolution(), then ";". A "pt" not followed by
                // ";" is left as is.
                text = text.replace("pt;", Theme.getFontResolution() + ";");
                stringBuilder.append(text).append("\n");
            }
            // on Java 11 strip the leading "data:text/css," prefix
            if (isJavaVersion11()) {
                // Deletes the first 14 characters, the length of that prefix, without checking
                // that they match it.
                stringBuilder.delete(0, "data:text/css,".length());
            }
        } catch (Exception ex) {
            // Any failure, including a missing resource, still returns whatever was read so far.
            ex.printStackTrace();
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Parses one theme stylesheet into the light or dark map. The file is first scanned for
     * entries that point at CSS files, and the rest is handed to the JavaFX parser. Each
     * declaration's parsed value is then reduced to a plain string keyed by the rule's class name.
     * When there is no base file, app_name and start_name lines found in the stylesheet also set
     * the branding.
     */
    private void readBackgroundCSS(String fileName, boolean hasBaseFile) {
        StringBuilder stringBuilder = null;

        ClientSingleton.toLog(this.getClass().getSimpleName(), "readBackgroundCSS fileName = " + fileName);

        try(InputStream inputStream = ClientSingleton.class.getResourceAsStream(fileName);
            InputStreamReader streamReader =
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(streamReader)) {
            String text;
            // Created only after the resources open, so a missing file leaves it null and skips
            // parsing entirely.
            stringBuilder = new StringBuilder();
            while ((text = reader.readLine()) != null) {
                // Lines are joined without separators, so the indexes below refer to one
                // continuous string.
                stringBuilder.append(text);
                if (!hasBaseFile) {
                    if (text.contains("app_name")) {
                        packageName = text.replace("app_name=", "");
                        System.setProperty("user.home",
                                System.getProperty("user.home") + File.separator + "." + packageName.toLowerCase());
                        setConsoleLog();
                    } else if (text.contains("start_name")) {
                        startExeName = text.replace("start_name=", "").toLowerCase();
                    }
                }
            }
        } catch (Exception ignore) {}
        if (stringBuilder != null) {
            // The flag follows the file being parsed: the dark stylesheet fills darkStyleValues,
            // any other name fills lightStyleValues.
            isDarkTheme = fileName.equals(themeDarkFileName);
            int index = -1;
            // Each mention of "css" marks a CSS file entry. The text from the nearest preceding
            // "." to the next "}" is cut out, and its class name is mapped to /css/<name>.css. For
            // ".header_css{x}" the slice becomes "header_css{x}", the name is "header_css" and the
            // value is "/css/header_css.css". Removing the slice drops that occurrence, so the
            // next search finds the following one.
            while ((index = stringBuilder.indexOf("css")) != -1) {
                int start = stringBuilder.lastIndexOf(".", index);
                int end = stringBuilder.indexOf("}", index) +1;
                String keyValue = stringBuilder.substring(start, end).replace(".", "");
                stringBuilder.replace(start, end, "");
                String name = keyValue.substring(0,keyValue.indexOf("{"));
                putStyleValues(isDarkTheme, name,"/css/"+name+".css");
            }

            // Only the text up to the last "}" is parsed, so trailing text that is not a rule,
            // such as branding lines, is dropped.
            CssParser cssParser = new CssParser();
            Stylesheet stylesheet = cssParser.parse(stringBuilder.substring(0,stringBuilder.lastIndexOf("}") +1));
            stylesheet.getRules().forEach(rule -> {
                if (!rule.getSelectors().isEmpty()) {
                    // Only the first selector of each rule is used as the key.
                    Selector selector = rule.getSelectors().get(0);

                    // Drops the "*." that the selector text carries, so the key is the class name
                    // alone.
                    String styleName = selector.toString().replace("*.", "");
                    rule.getDeclarations().forEach(declaration -> {
                        StringBuffer buffer = new StringBuffer();
                        String parsedValue = declaration.getParsedValue().toString();
                        Object styleValue = null;
                        // Boolean declarations keep the converted Boolean, which is later written
                        // out as "property:true" or "property:false".
                        if (declaration.getParsedValue().getConverter() instanceof BooleanConverter) {
                            styleValue = BooleanConverter.getInstance().convert(declaration.getParsedValue(),null);
                        } else if (parsedValue.contains("SequenceConverter")) {
                            parsedValue = parsedValue.replace("\\\n", "").replace("<Value><value values=", "");
                            String tag = "<value>";
                            parsedValue = parsedValue.substring(parsedValue.indexOf(tag) + tag.length());
                            tag = "</value>";
                            styleValue = parsedValue.substring(0, parsedValue.indexOf(tag)).replace("0x", "#").substring(0, 7) + ";";
                        } else if (parsedValue.contains("0x") && parsedValue.contains("ff")) {
                            final String tag = "<value>";
                            parsedValue = parsedValue.substring(parsedValue.indexOf(tag) + tag.length());
                            String endTag = "</value>";
                            styleValue= parsedValue.substring(0,parsedValue.indexOf(endTag)).replace("0x","#").substring(0,7)+";";
                        } else if (parsedValue.contains("<converter>null</converter>")) {
                            String tag = "<value>";
                            parsedValue = parsedValue.substring(parsedValue.indexOf(tag) + tag.length());
                            tag = "</value>";
                            styleValue = parsedValue.substring(0,parsedValue.indexOf(tag));
                            String property = styleValue.toString();
                            if (styleName.equals(LOGIN_BOTTOM_PADDING)) {
                                property = property.replace("px", "").replace("ps","");
                            }
                            putStyleValues(isDarkTheme, styleName, property);
                            styleValue = null;
                        }
                        // The buffer becomes "property:value;", for example
                        // "-fx-background-color:#4b96d5;".
                        if (styleValue != null) {
                            buffer.append(declaration.getProperty()).append(":").append(styleValue);

                            // The alternative color is stored as the bare color, with only its ";"
                            // removed.
                            if (styleName.equals(Constants.BLUE_ALTERNATIVE_COLOR)) {
                                putStyleValues(isDarkTheme, Constants.BLUE_ALTERNATIVE_COLOR,styleValue.toString().replace(";", ""));
                            } else {
                                // The button background also yields an inner-background entry
                                // holding the whole declaration with the property renamed, for
                                // example "-fx-control-inner-background:#4b96d5;".
                                if (styleName.equals(Constants.BUTTON_BACKGROUND_STYLE)) {
                                    putStyleValues(isDarkTheme, Constants.BUTTON_INNER_BACKGROUND_STYLE, buffer.toString().replace("-fx-background-color", "-fx-control-inner-background"));
                                }
                                // getString reduces "-fx-background-color:#4b96d5;" to "#4b96d5".
                                // A later declaration in the same rule overwrites an earlier one
                                // under the same key.
                                String property = getString(buffer);
                                putStyleValues(isDarkTheme, styleName, property);
                            }
                        }
                    });
                }
            });
            ClientSingleton.toLog(this.getClass().getSimpleName(), "darkStyleValues = " + darkStyleValues);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "lightStyleValues = " + lightStyleValues);
            toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + " FONT_SIZE_RESOLUTION=" + ClientSingleton.getInstance().getStyle(FONT_SIZE_RESOLUTION));
        }
    }

    /**
     * Runs on the shared thread pool, so the file work does not block the caller. Each call opens
     * a new append stream on debug.log in getWritableLogDir and points both System.out and
     * System.err at it. A log over 100000 bytes is deleted first, so it restarts empty. Failures
     * are only printed to the current error stream.
     */
    private void setConsoleLog() {
        MyThreadPoolManager.getInstance().execute(() -> {
            try {
                ResourceStore.toLog("init");
                File dir = getWritableLogDir();
                File log = new File(dir, "debug.log");
                if (!log.exists()) {
                    log.createNewFile();
                }
                if (log.length() > 100000) {
                    log.delete();
                }
                // Append mode with auto-flush. The stream is not closed here because it becomes
                // the process console.
                PrintStream syslog = new PrintStream(new FileOutputStream(log, true), true);
                System.setOut(syslog);
                System.setErr(syslog);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Removes the first matching known property name, checking background color, then text fill,
     * then progress color. It then removes every "value", ";", ":" and double quote, so
     * "-fx-text-fill:#252b40;" gives "#252b40".
     */
    private static String getString(StringBuffer buffer) {
        String property = buffer.toString();
        if (buffer.toString().contains("-fx-background-color")) {
            property = buffer.toString().replace("-fx-background-color", "");
        } else if (buffer.toString().contains("-fx-text-fill")){
            property = buffer.toString().replace("-fx-text-fill", "");
        } else if (buffer.toString().contains("-fx-progress-color")){
            property = buffer.toString().replace("-fx-progress-color", "");
        }
        property = property.replace("value", "").replace(";", "").replace(":","").replace("\"","");
        return property;
    }

    /**
     * Routes a write to the dark or light map according to the caller's flag, not the active
     * theme.
     */
    private void putStyleValues(boolean isDarkTheme, String name, String value) {
        if (isDarkTheme) {
            darkStyleValues.put(name,value);
        } else {
            lightStyleValues.put(name,value);
        }
    }

    /**
     * Fallback values used when a theme map lacks a key. Entries set to an empty string make
     * getStyle yield an empty Optional.
     */
    private void initDefaultValues() {
        defaultStyleValues.put(BASE_COLOR, "#f1f2f5");
        defaultStyleValues.put(SECOND_BASE_COLOR, "#f1f2f5");
        defaultStyleValues.put(TABS_SEARCH_BACKGROUND, "white");
        defaultStyleValues.put(POPUP_WINDOWS_BACKGROUND, "#FDFEFE");
        defaultStyleValues.put(SUBJECT_TEXT_FILL, "#656a7c");
        defaultStyleValues.put(TAB_CELL_TEXT_FILL, "#4C4C4C");
        defaultStyleValues.put(TAB_CELL_DATE_TEXT_FILL, "#646a7e");
        defaultStyleValues.put(TABS_TITLE_TEXT_FILL, "#252b40");
        defaultStyleValues.put(PROFILES_PANE_BACKGROUND, "#ffffff");
        defaultStyleValues.put(TABS_SELECTED_CELL, "#d9e0ef");
        defaultStyleValues.put(CONTACT_SELECTED_CELL, "#d9e0ef");
        defaultStyleValues.put(TABS_UNSELECTED_CELL, "transparent");
        defaultStyleValues.put(LOGIN_BACKGROUND_STYLE, "#ffffff");
        defaultStyleValues.put(LOGIN_LABEL_TEXT_FILL, "#6C7278");
        defaultStyleValues.put(LOGIN_BUTTON_TEXT_FILL, "#ffffff");
        defaultStyleValues.put(LOGIN_BUTTON_BACKGROUND_STYLE, "#4b96d5");
        defaultStyleValues.put(LOGIN_TEXT_EDIT_STYLE, "transparent");
        defaultStyleValues.put(LOGIN_TEXT_EDIT_BORDER_STYLE, "#d9e0ef");
        defaultStyleValues.put(PROGRESS_INDICATOR_STYLE, "#4b96d5");
        defaultStyleValues.put(CALLS_PANES_AND_SEARCH_TEXT_FILL, "#252b40");
        defaultStyleValues.put(TABS_PANE_STYLE, "#252b40");
        defaultStyleValues.put(TABS_PANE_STYLE_1, "#252b40");
        defaultStyleValues.put(SELECTED_LINE_STYLE, "#252b40");
        defaultStyleValues.put(CHAT_TOP_AND_BOTTOM_BACKGROUND, "#dce0ec");
        defaultStyleValues.put(CHAT_MESSAGE_TEXT_FILL, "#252b40");
        defaultStyleValues.put(CHAT_CELL_HEADER_TEXT_FILL, "#656a7c");
        defaultStyleValues.put(CHAT_DATE_LABEL_STYLE, "#dce0ec");
        defaultStyleValues.put(CHAT_DATE_LABEL_TEXT_FILL, "#ffffff");
        defaultStyleValues.put(CHAT_INCOMING_MESSAGE_BACKGROUND, "#ffffff");
        defaultStyleValues.put(CHAT_OUTGOING_MESSAGE_BACKGROUND, "#dce0ec");
        defaultStyleValues.put(TRANSCRIPTION_INCOMING_MESSAGE_BACKGROUND, "#F1F2F5");
        defaultStyleValues.put(TRANSCRIPTION_OUTGOING_MESSAGE_BACKGROUND, "#dce0ec");
        defaultStyleValues.put(CHAT_COMMENT_MESSAGE_BACKGROUND, "#fff3bd");
        defaultStyleValues.put(CHAT_REPLY_MESSAGE_BACKGROUND, "#969aae");
        defaultStyleValues.put(CHAT_REPLY_INCOMING_MESSAGE_BACKGROUND, "#969aae");
        defaultStyleValues.put(CHAT_REPLY_OUTGOING_MESSAGE_BACKGROUND, "#969aae");
        defaultStyleValues.put(CHAT_REPLY_MESSAGE_BACKGROUND, "#969aae");
        defaultStyleValues.put(CHAT_REPLY_MESSAGE_TEXT_FILL, "#252b40");
        defaultStyleValues.put(CHAT_MISSED_CALL_BACKGROUND, "#ffb0b0");
        defaultStyleValues.put(CHAT_LINKS_TEXT_FILL, "#0a5ca1");
        defaultStyleValues.put(BUTTON_BACKGROUND_STYLE,"#4b96d5");
        defaultStyleValues.put(BUTTON_INNER_BACKGROUND_STYLE,"#4b96d5");
        defaultStyleValues.put(CALL_LINE_STYLE,"#232b44");
        defaultStyleValues.put(CALL_CHAT_LINE_STYLE,"#232b44");
        defaultStyleValues.put(CALL_NOTIFICATION_STYLE,"#4b96d5");
        defaultStyleValues.put(CALL_HOLD_STYLE,"#5d668c");
        defaultStyleValues.put(BLUE_ALTERNATIVE_COLOR,"#4b96d5");
        defaultStyleValues.put(BLUE_DEFAULT_COLOR,"#4b96d5");
        defaultStyleValues.put(SEARCH_TEXT_SELECTED_COLOR,"#8B8000");
        defaultStyleValues.put(CALL_TRANSFER_STYLE,"#252b40");
        defaultStyleValues.put(NOTIFICATION_STYLE,"rgba( 17, 24, 46, 0.9)");

        defaultStyleValues.put(BUTTONS_COLOR,"");
        defaultStyleValues.put(IS_CUSTOM_ICONS,"");
        defaultStyleValues.put(IS_CUSTOM_MENU_ONLINE_STATUS,"");
        defaultStyleValues.put(IS_CUSTOM_HANGUP_BUTTON,"");
        defaultStyleValues.put(IS_CUSTOM_ANSWER_BUTTON,"");
        defaultStyleValues.put(HAS_LOGIN_BACKGROUND_IMAGE,"true");
        defaultStyleValues.put(NEW_DEFAULT_SERVER_NAME,"");
        defaultStyleValues.put(LOGIN_BOTTOM_PADDING,"0");
        // The unit used when no stylesheet sets FONT_SIZE_RESOLUTION.
        defaultStyleValues.put(FONT_SIZE_RESOLUTION, "px");
        defaultStyleValues.put("jxBrowser_lk", "YOUR_JXBROWSER_LICENSE_KEY");

        Theme.getInstance().setTheme(Theme.ThemeType.LIGHT);
    }

    // getters
    public String getPackageName() {
        return packageName;
    }

    public static String getStartExeName() {
        return startExeName;
    }

    public static String getUserHomeDir() {
        return userHomeDir;
    }


    /**
     * On Linux the folder is <original home>/.<package name>/log, built from the static home
     * captured at class load; elsewhere it is log under the working directory. Missing folders are
     * created, and a failed mkdirs is not reported.
     */
    public File getWritableLogDir() {
        File dir;
        if (ClientUtil.getOS() == ClientUtil.OS.LINUX) {
            dir = new File(getUserHomeDir() + File.separator + "." + getPackageName().toLowerCase() , "log");
        } else {
            dir = new File(System.getProperty("user.dir"), "log");
        }
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Lines look like "Tag : thread-name version : message", with "null" as the version until
     * initValues has run.
     */
    public static void toLog(String tag, String message) {
        ResourceStore.toLog(tag + " : " + Thread.currentThread().getName() + " " + VERSION + " : " + message);
    }

    public static void memoryReport() { memoryReport(null); }

    /**
     * Logs the thread count, the open JavaFX window count, and heap init, used, committed and max
     * in bytes and kilobytes. Kilobytes use integer division, so 1500 bytes shows as 1K. In debug
     * mode it adds one line per window.
     */
    public static void memoryReport(String extra) {
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memBean.getHeapMemoryUsage();
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        int windowCount = -1;
        java.util.List<javafx.stage.Window> windowSnapshot = null;
        try {
            // Copied so that later iteration is not affected by windows opening or closing. If
            // this throws, the count stays -1 and no per-window lines follow.
            windowSnapshot = new java.util.ArrayList<>(javafx.stage.Window.getWindows());
            windowCount = windowSnapshot.size();
        } catch (Exception ignore) {}
        StringBuilder sb = new StringBuilder("memoryReport");
        sb.append(" : ").append(Thread.currentThread().getName())
                .append("(threads=").append(threadBean.getThreadCount()).append(")")
                .append(" windows=").append(windowCount)
                .append(" heap:")
                .append(" init=").append(heap.getInit()).append("(").append(heap.getInit() / 1024).append("K)")
                .append(" used=").append(heap.getUsed()).append("(").append(heap.getUsed() / 1024).append("K)")
                .append(" committed=").append(heap.getCommitted()).append("(").append(heap.getCommitted() / 1024).append("K)")
                .append(" max=").append(heap.getMax()).append("(").append(heap.getMax() / 1024).append("K)");
        if (extra != null && !extra.isEmpty()) sb.append(" [").append(extra).append("]");
        ResourceStore.toLog(sb.toString());
        if (ClientSingleton.IS_DEBUG_MODE() && windowSnapshot != null) {
            for (int i = 0; i < windowSnapshot.size(); i++) {
                javafx.stage.Window w = windowSnapshot.get(i);
                StringBuilder ws = new StringBuilder("  window[").append(i).append("] ");
                ws.append(w.getClass().getSimpleName());
                if (w instanceof javafx.stage.Stage) {
                    javafx.stage.Stage s = (javafx.stage.Stage) w;
                    String t = s.getTitle();
                    ws.append(" title=").append(t != null ? t : "<null>");
                    ws.append(" style=").append(s.getStyle());
                    ws.append(" showing=").append(s.isShowing());
                    ws.append(" opacity=").append(s.getOpacity());
                }
                ws.append(" size=").append((int) w.getWidth()).append("x").append((int) w.getHeight());
                ws.append(" xy=").append((int) w.getX()).append(",").append((int) w.getY());
                ResourceStore.toLog(ws.toString());
            }
        }
    }

    /**
     * Scales a byte count to the largest power of 1024 not above it: z is the index of the highest
     * set bit divided by 10. For 1536 the highest bit is 10, z is 1, and the result is "1.5 KB".
     * Values under 1024 print as plain bytes.
     */
    private static String formatSize(long v) {
        if (v < 1024) return v + " B";
        int z = (63 - Long.numberOfLeadingZeros(v)) / 10;
        return String.format("%.1f %sB", (double) v / (1L << (z * 10)), " KMGTPE".charAt(z));
    }


    public static void errorLog(String tag, Throwable ex) {
        ResourceStore.error(tag, ex);
    }

    // icons and backgrounds from css files
    public void setStyle(Pane pane, String key) {
        // Applies the style only when getStyle finds a non-empty value; otherwise the node keeps
        // its current style.
        getStyle(key).ifPresent(pane::setStyle);
    }
    public void setStyle(Button button, String key) {
        getStyle(key).ifPresent(button::setStyle);
    }

    /**
     * Writes the fallback map, so a value from the active theme's stylesheet still takes
     * precedence over it.
     */
    public void setStyle(String key, String value) {
        defaultStyleValues.put(key,value);
    }

    /**
     * The active theme's map wins, even when its value is empty. Otherwise the default is used,
     * and an empty default gives an empty Optional.
     */
    public Optional<String> getStyle(String key) {
        if (Theme.getInstance().isDarkTheme()) {
            if (darkStyleValues.containsKey(key)) {
                return Optional.of(darkStyleValues.get(key));
            }
        } else {
            if (lightStyleValues.containsKey(key)) {
                return Optional.of(lightStyleValues.get(key));
            }
        }
        return defaultStyleValues.get(key).isEmpty() ? Optional.empty() : Optional.of(defaultStyleValues.get(key));
    }

    /**
     * Unlike getStyle, this returns the raw string, including an empty default, and null when
     * neither map has the key. The caller chooses the theme.
     */
    public String getStyleValue(Theme.ThemeType themeType, String key) {
        String style = null;
        switch (themeType) {
            case DARK:
                if (darkStyleValues.containsKey(key)) {
                    style = darkStyleValues.get(key);
                } else style = defaultStyleValues.get(key);
            break;
            case LIGHT:
                if (lightStyleValues.containsKey(key)) {
                    style = lightStyleValues.get(key);
                } else style = defaultStyleValues.get(key);
                break;
        }
        return style;
    }

    /**
     * Same lookup as the overload above, but for the active theme.
     */
    public String getStyleValue(String key) {
        String style = null;
        switch (Theme.getInstance().getTheme()) {
            case DARK:
                if (darkStyleValues.containsKey(key)) {
                    style = darkStyleValues.get(key);
                } else style = defaultStyleValues.get(key);
                break;
            case LIGHT:
                if (lightStyleValues.containsKey(key)) {
                    style = lightStyleValues.get(key);
                } else style = defaultStyleValues.get(key);
                break;
        }
        return style;
    }

    /**
     * Returns the first line of the saved theme file with "theme=" removed, or null when the file
     * cannot be opened or is empty.
     */
    private String getThemeMode() {
        String themeMode = null;
        try (FileReader fileReader = new FileReader(getFileName())) {
            LineNumberReader reader = new LineNumberReader(fileReader);
            String line = reader.readLine();
            if (line != null) {
                themeMode = line.replace("theme=","");
            }
        } catch (IOException ignore) {
        }
        return themeMode;
    }

    /**
     * Saves the choice as one line, "theme:dark" or "theme:light". When getThemeMode reads it
     * back, the "theme=" replace leaves "theme:dark" intact; that still contains "dark", so
     * initValues selects the dark theme.
     */
    private void setThemeMode(Theme.ThemeType themeType) {
        String fileName = getFileName();
        File theme = new File(fileName);
        boolean exists = theme.exists();
        if (!exists) {
            try {
                exists = theme.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // For an existing file, opening it with TRUNCATE_EXISTING empties it before the
                // write below.
                Files.newBufferedWriter(Path.of(ClientSingleton.getUserHomeDir(), "." + getPackageName().toLowerCase(), themeFileName), StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (exists) {
            // Written only if the file exists or was just created. Opening a PrintWriter on a file
            // name also replaces any earlier content.
            try (PrintWriter prn = new PrintWriter(fileName)) {
                prn.println("theme:" + (themeType == Theme.ThemeType.DARK ? "dark" : "light"));
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds <home>/.<lower-cased package name>/theme, so with package name Demo the path ends in
     * .demo/theme. It depends on packageName, so it changes once readBaseFile has run.
     */
    private String getFileName() {
        return ClientSingleton.getUserHomeDir() + File.separator + "." + getPackageName().toLowerCase() + File.separator + themeFileName;
    }

}
