/*
 * Keeps one index of the file entries in the resources jar under the working directory's bin
 * folder, built once when the singleton is created, and loads images from that jar on request.
 * When the dark theme is on, names first get a "/dark" prefix. getResource then loads the base
 * image, and if an "@2x" variant is in the index it loads that instead, keeping the base size as
 * the fit size. Each load reopens the jar and scans its entries from the start.
 */
package net.calrora.client.connector.utils.resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.image.Image;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;

public class JarResources {

    private static JarResources jarResources;

    private final String resourcesJarPath;
    private final String resourcesJarPrefix;
    public boolean debugOn = false;
    //Paths ("/" + entry name) of the file entries in the resources jar, dark theme entries included.
    private final List<String> zipEntryList = new ArrayList<>();
    private boolean hasDarkTheme = false;

    private JarResources() {
        // Example: a start name of "My App" gives "myapp", so the jar read is bin/res_myapp.jar
        // under the working directory.
        String appFileName = ClientSingleton.getStartExeName().toLowerCase().replace(" ", "");
        String dirPath = System.getProperty("user.dir");


        resourcesJarPath = dirPath + File.separator + "bin" + File.separator + Constants.RESOURCES_PREFIX + appFileName + ".jar";

        // On Windows the directory becomes jar URL form, with backslashes turned into slashes and
        // spaces into %20.
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS)
            dirPath = "jar:file:/" + dirPath.replace("\\", "/").replace(" ", "%20");

        resourcesJarPrefix = dirPath + "/bin/" + Constants.RESOURCES_PREFIX + appFileName + ".jar!";
        getJarContent();

    }

    public static JarResources getInstance() {

        // Locking on the class means concurrent first calls build just one instance, so the jar is
        // scanned once.
        synchronized (JarResources.class) {
            if (jarResources == null) {
                jarResources = new JarResources();
            }
        }
        return jarResources;
    }

    public boolean isHasDarkTheme() {
        return hasDarkTheme;
    }

    /**
     * Fills zipEntryList and hasDarkTheme. If the jar can't be opened, the trace is printed and
     * the index stays empty, so every hasResourceInJAR call then returns false.
     */
    private void getJarContent() {

        //Creates a new JarFile. JarFile is a class used to read the contents of a jar file from any directory you like.
        try (JarFile jarFile = new JarFile(resourcesJarPath)) {
            //Gets all the entries (directories and files) in the jar file.
            Enumeration<JarEntry> e = jarFile.entries();

            //Iterates through the entries.
            while (e.hasMoreElements()) {

                // Gets the entry object for the current iteration inside the jar file.
                JarEntry jarEntry = e.nextElement();
                if (jarEntry.isDirectory()) {
                    // Any directory whose name contains "dark" marks the jar as having a dark
                    // theme; directories themselves are never indexed.
                    if (jarEntry.getName().contains("dark"))
                        hasDarkTheme = true;
                    continue;
                }

                // On macOS any entry containing "logo_tray" is left out.
                if (ClientUtil.getOS() == ClientUtil.OS.MAC && jarEntry.getName().contains("logo_tray"))
                    continue;

                String name = jarEntry.getName();
                zipEntryList.add("/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasResourceInJAR(String resourceName) {

        // The prefix check lets callers pass either a plain name or one that already has the
        // prefix; "/dark" is never added twice.
        if (Theme.getInstance().isDarkTheme() && !resourceName.startsWith("/dark")) {
            resourceName = "/dark" + resourceName;
        }

        return zipEntryList.contains(resourceName);
    }

    public ImageResource getResource(String resourceName) {

        if (Theme.getInstance().isDarkTheme() && !resourceName.startsWith("/dark")) {
            resourceName = "/dark" + resourceName;
        }

        Image image = null;
        image = getImage(resourceName, image, -1, -1);

        if (image == null)
            return null;

        double width = image.getWidth();
        double height = image.getHeight();

        if (!resourceName.contains("@2x")) {
            resourceName = resourceName.replace(".png", "@2x.png");

            if (hasResourceInJAR(resourceName)) {
                image = getImage(resourceName, image, width, height);
            }
        }


        return new ImageResource(image, width, height);
    }

    private Image getImage(String resourceName, Image image, double width, double height) {


        ZipEntry zipEntry;
        try {
            try (FileInputStream fis = new FileInputStream(resourcesJarPath);
                 BufferedInputStream bis = new BufferedInputStream(fis);
                 ZipInputStream zis = new ZipInputStream(bis)) {

                while ((zipEntry = zis.getNextEntry()) != null) {

                    // Jar entry names lack the leading slash that the index and callers use, so
                    // one is added before comparing.
                    if (!resourceName.equals("/" + zipEntry.getName())) {
                        continue;
                    }

                    //Reads the matching entry into memory and decodes it as an image.
                    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

                        zis.transferTo(byteArrayOutputStream);
                        try (ByteArrayInputStream in = new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
                            image = new Image(in);
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;

        }

        // Returns the passed-in image unchanged when no entry matches, and null after an
        // IOException.
        return image;

    }
}
