/*
 * Loads JavaFX images for the client UI (bundled icons, avatar files and message content images)
 * and keeps them in three caches. Bundled images are found by a resource path with the "/png/"
 * prefix from getPath(). Lookup tries JarResources first, then the class resources, and a "/dark"
 * variant is preferred there. Icons are cached by path and avatars by user or session id, both in
 * an ImageCacheHashMap weighted by sizeOf. Message images sit in a separate map of soft
 * references. Avatar files load in the background, and a progress listener fills, clips and caches
 * the view once loading ends.
 */
package net.calrora.client.utils.image;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.connector.utils.resources.JarResources;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.holders.utils.ImageViewerUtil;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class ImageUtil extends ImageViewerUtil {
    public static List<String> loadAvatar = new ArrayList<>();
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set on the first getPath() call and then reused.
     */
    private String IMAGES_PATH = null;
    private final ImageCacheHashMap imageCacheMap;
    private final ImageCacheHashMap imageAvatarCacheMap;
    /**
     * Access order is on (third argument true), so every get reorders entries and mutates the map;
     * the synchronized wrapper serializes reads as well as writes. SoftReference values let the
     * garbage collector reclaim images under memory pressure, and getContentImage drops the
     * entries it finds cleared.
     */
    private final Map<String, SoftReference<ImageResource>> imageMessageContentCacheMap = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<ImageResource>>(32, (float) 0.75, true));

    public ImageUtil() {
        // 80 * 1024 * 1024 = 83,886,080, and one eighth of it gives 10,485,760 as the budget
        // passed to each of the two caches.
        int memClass = 80 * 1024 * 1024;
        final int cacheSize = memClass / 8;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "cacheSize=" + cacheSize);
        // An entry weighs its fit area divided by 1024, truncated: a 200x100 image counts 19
        // (20,000 / 1024 = 19.53), and anything under 1024 pixels counts 0.
        imageCacheMap = new ImageCacheHashMap(cacheSize) {
            @Override
            protected int sizeOf(String key, ImageResource image) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return (int) ((image.getFitWidth() * image.getFitHeight()) / 1024.0);
            }
        };
        // Same weighting as the icon cache, applied to avatars keyed by user or session id.
        imageAvatarCacheMap = new ImageCacheHashMap(cacheSize) {
            @Override
            protected int sizeOf(String key, ImageResource image) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return (int) ((image.getFitWidth() * image.getFitHeight()) / 1024.0);
            }
        };
    }

    /**
     * Returns false when the id is null, was never stored, or its image was reclaimed; the caller
     * then has to load the image itself.
     */
    public boolean setContentImage(ImageView imageView, String id) {
        ImageResource imageResource = getContentImage(id);
        if (imageResource != null) {
            imageView.setFitWidth(imageResource.getFitWidth());
            imageView.setFitHeight(imageResource.getFitHeight());
            imageView.setImage(imageResource.getImage());
            return true;
        }
        return false;
    }

    public void removeContentImage(String id) {
        if (id != null) {
            imageMessageContentCacheMap.remove(id);
        }
    }

    /**
     * A null result covers three cases: null id, no entry, or a cleared soft reference. The last
     * case also removes the dead key.
     */
    public ImageResource getContentImage(String id) {
        if (id == null)
            return null;
        SoftReference<ImageResource> ref = imageMessageContentCacheMap.get(id);
        if (ref == null)
            return null;
        ImageResource resource = ref.get();
        if (resource == null) {
            imageMessageContentCacheMap.remove(id);
        }
        return resource;
    }

    /**
     * A null id or image is ignored; an existing entry for the same id is replaced.
     */
    public void putContentImage(String messageId, ImageResource image) {
        if (messageId != null && image != null) {
            imageMessageContentCacheMap.put(messageId, new SoftReference<>(image));
        }
    }

    /**
     * A width of -1 means the cached resource's own fit size is used; any other value applies
     * width and height as given. Returns true only when the id is cached and imageView is
     * non-null.
     */
    public boolean setAvatar(ImageView imageView, String id, int width, int height) {
        if ((id != null) && (imageAvatarCacheMap.containsKey(id))) {
            ImageResource imageResource = imageAvatarCacheMap.get(id);
            if (imageView != null) {
                if (width == -1) {
                    imageView.setFitWidth(imageResource.getFitWidth());
                    imageView.setFitHeight(imageResource.getFitHeight());
                } else {
                    imageView.setFitWidth(width);
                    imageView.setFitHeight(height);
                }

                imageView.setImage(imageResource.getImage());
                return true;
            }
        }
        return false;
    }

    public void putAvatarImage(String id, ImageResource image) {
        imageAvatarCacheMap.put(id, image);
    }

    public void removeAvatar(String id) {
        if (id != null) {
            imageAvatarCacheMap.remove(id);
        }
    }

    /**
     * objectInfo must be a ContactInfo or a SessionInfo; anything else fails the cast. The avatar
     * is always square, width by width, and nothing happens when no file exists.
     */
    public synchronized void setPreloadAvatar(ImageView imageView, Object objectInfo, int width, boolean withSave) throws RuntimeException {
        smile.cti.client.ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        File file = null;
        String id;
        if (objectInfo instanceof ContactInfo) {
            ContactInfo contactInfo = (ContactInfo) objectInfo;
            file = clientConnector.getAvatar(contactInfo);
            id = ClientSingleton.getInstance().getUserID(contactInfo);
        } else {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            file = clientConnector.getAvatar(sessionInfo);
            id = sessionInfo.getSessionId();
            // A session without its own avatar falls back to its first party's avatar and user id,
            // so the session needs at least one party here.
            if (file == null) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                file = clientConnector.getAvatar(contactInfo);
                id = ClientSingleton.getInstance().getUserID(contactInfo);
            }
        }
        if (file != null && file.exists()) {
            setAvatarImage(imageView, id, file, width, width, withSave);
        }
    }

    /**
     * When withSave is set and the id is already cached, the view is filled synchronously and no
     * file is read. Otherwise a background-loading Image is created (last argument true), and the
     * view is only updated from the listener once loading completes.
     */
    public synchronized void setAvatarImage(ImageView imageView, String id, File file, int width, int height, boolean withSave) {
        if (file == null)
            return;
        if (withSave && setAvatar(imageView, id, width, height)) {
            return;
        }
        Image image = new Image(file.toURI().toString(), width, height, true, true, true);
        image.progressProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Progress reaches 1.0 on both success and failure, so the error check below has
                // to come first.
                if (newValue.doubleValue() >= 1.0) {
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "setAvatarImage id = " + id + " isError = " + image.isError() + " file = " + file);
                    if (image.isError()) {
                        // Deleting a file that failed to decode makes the file.exists() check in
                        // setPreloadAvatar skip it afterwards.
                        file.delete();
                    }

                    if (!image.isError()) {
                        if (imageView != null) {
                            imageView.setImage(image);
                            // The fit is set to the decoded size, which with preserveRatio may be
                            // smaller than requested on one side.
                            imageView.setFitWidth(image.getWidth());
                            imageView.setFitHeight(image.getHeight());
                            final Rectangle clip = new Rectangle(
                                    imageView.getFitWidth(), imageView.getFitHeight()
                            );
                            // Arcs equal to the full width and height turn the clip into an
                            // ellipse, so a 40x40 avatar shows as a circle of diameter 40.
                            final int ARC_WIDTH = (int) imageView.getFitWidth();
                            clip.setArcWidth(ARC_WIDTH);
                            final int ARC_HEIGHT = (int) imageView.getFitHeight();
                            clip.setArcHeight(ARC_HEIGHT);

                            imageView.setClip(clip);
                            imageView.toFront();
                        }

                        // The cache stores the requested width and height, not the decoded size,
                        // so a later setAvatar with width -1 uses those.
                        if (withSave)
                            putAvatarImage(id, new ImageResource(image,width,height));
                    }
                }
            }
        });
    }

    /**
     * A missing file gives an empty Optional. An IOException from closing the stream is only
     * logged, and the decoded image is still returned.
     */
    public Optional<Image> getImageFromFile(File pictureImagePath, int width, int height) {
        Image img = null;
        try (FileInputStream in = new FileInputStream(pictureImagePath)) {
            img = new Image(in, width, height, true, true);
        } catch (FileNotFoundException e) {
            return Optional.empty();
        } catch (IOException e) {
            ClientSingleton.toLog(TAG, "getImageFromFile close error " + e.getMessage());
        }
        return Optional.of(img);
    }

    public void setCachedImage(ImageButton imageButton, String path) {
        setCachedImage(imageButton.getImageViewButton(), path);
    }

    /**
     * A null or empty path does nothing. On a miss, setPngImage has already filled the view, and
     * its result is then stored under the same path for later calls.
     */
    public void setCachedImage(ImageView imageView, String path) {
        if (path == null || path.isEmpty())
            return;
        if (imageCacheMap.containsKey(path)) {
            ImageResource image = imageCacheMap.get(path);
            if (image != null) {
                imageView.setImage(image.getImage());
                imageView.setFitWidth(image.getFitWidth());
                imageView.setFitHeight(image.getFitHeight());
            }
        } else {
            ImageResource image = setPngImage(imageView, path);
            if (image != null) {
                imageCacheMap.put(path, image);
            }
        }
    }

    public ImageResource setPngImage(ImageView imageView, String imgName) {
        // Paths containing "/emoji/" or "/ext/" are used as given and get no prefix; any other
        // name gets one, so "call.png" becomes "/png/call.png".
        String path = ((imgName.contains("/emoji/") || imgName.contains("/ext/")) ? "" : getPath()) + imgName;

        // A throwaway view is created so the method can also be used just to load and return a
        // resource.
        if (imageView == null) {
            imageView = new ImageView();
        }

        // A JarResources hit sets fit size, smoothing and ratio preservation. The classpath
        // fallback below only sets the image and leaves the view's fit untouched.
        if (JarResources.getInstance().hasResourceInJAR(path)) {
            ImageResource imageResource = JarResources.getInstance().getResource(path);
            if (imageResource != null && imageResource.getImage() != null) {
                imageView.setFitWidth(imageResource.getFitWidth());
                imageView.setFitHeight(imageResource.getFitHeight());
                imageView.setSmooth(true);
                imageView.setPreserveRatio(true);
                imageView.setImage(imageResource.getImage());
                return imageResource;
            }
        }
        Image image = getImageFromResources(path);
        imageView.setImage(image);
        return new ImageResource(image);
    }

    /**
     * Unlike setPngImage, the "/png/" prefix is always added, and a JarResources entry whose image
     * is null falls through to the classpath.
     */
    public Image getImageFromResourcesFile(String imgName) {
        String path = getPath() + imgName;
        Image image = null;
        if (JarResources.getInstance().hasResourceInJAR(path)) {
            ImageResource imageResource = JarResources.getInstance().getResource(path);
            if (imageResource != null && imageResource.getImage() != null) {
                image = imageResource.getImage();
            }
        }
        if (image != null)
            return image;

        image = getImageFromResources(path);
        return image;
    }

    /**
     * Never returns null. A classpath miss yields a resource with a null image and fit size -1 x
     * -1, so callers check getImage().
     */
    public ImageResource getImageResourceFromResourcesFile(String imgName) {
        String path = getPath() + imgName;
        ImageResource imageResource = null;
        // Unlike getImageFromResourcesFile, a JarResources entry is returned as is, even if its
        // image is null.
        if (JarResources.getInstance().hasResourceInJAR(path)) {
            imageResource = JarResources.getInstance().getResource(path);
        }
        if (imageResource != null)
            return imageResource;

        Image image = getImageFromResources(path);
        if (image != null)
            imageResource = new ImageResource(image, image.getWidth(), image.getHeight());
        else
            imageResource = new ImageResource(image, -1, -1);
        return imageResource;
    }

    private Image getImageFromResources(String path) {
        try {
            Image image;
            // The "/dark" variant is preferred whenever it exists, regardless of the current
            // theme.
            if (ClientSingleton.class.getResource("/dark" + path) != null) {
                image = new Image(ClientSingleton.class.getResource("/dark" + path).toExternalForm());
            } else {
                image = new Image(ClientSingleton.class.getResource(path).toExternalForm());
            }
            return image;
        } catch (Exception ex) {
            // A missing plain path makes getResource return null, and toExternalForm then throws;
            // the catch retries through streams, dark variant first, and may still return null.
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Exception with path=" + path + " " + ex.getMessage());
            Image image = getImageFromResource("/dark" + path);
            if (image == null) {
                image = getImageFromResource(path);
            }
            return image;
        }
    }


    /* Return image from file in resource */
    private Image getImageFromResource(String path) {
        // getResourceAsStream returns null for a missing resource, and Image rejects a null
        // stream. That exception is caught, and null is returned.
        try {
            try (InputStream file = ClientSingleton.class.getResourceAsStream(path)) {
                return new Image(file);
            }
        } catch (Exception io) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Exception with path=" + io.getMessage());
        }
        return null;
    }

    /* Return scaled image from file in resource */
    public Image getPngScaledImage(String imgName, int size, boolean isEmoji) {
        // With isEmoji the name is used as a full resource path. The image fits a size x size box
        // with its ratio kept, so the longer side equals size.
        String path = (isEmoji ? "" : getPath()) + imgName;
        try {
            try (InputStream file = ClientSingleton.class.getResourceAsStream(path)) {
                return new Image(file, size, size, true, true);
            }
        } catch (Exception io) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Error getPngScaledImage path :" + path + " " + io.getMessage());
        }
        return null;
    }

    /* Return image from file in resource */
    public Image getEmojiImage(String imgName) {
        // imgName must be a full classpath path: no prefix and no "/dark" lookup. A missing
        // resource is logged and gives null.
        try {
            return new Image(ClientSingleton.class.getResource(imgName).toExternalForm());
        } catch (Exception ex) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Exception with path=" + imgName + " " + ex.getMessage());
        }
        return null;
    }

    /**
     * Synchronized, so the value is assigned and logged once even when called from several
     * threads; the catch assigns the same value.
     */
    public synchronized String getPath() {
        if (IMAGES_PATH == null) {
            try {
                IMAGES_PATH = "/png/";
                ClientSingleton.toLog(this.getClass().getSimpleName(), "IMAGES_PATH :" + IMAGES_PATH);
            } catch (Exception e) {
                e.printStackTrace();
                IMAGES_PATH = "/png/";
            }
        }
        return IMAGES_PATH;
    }

    /**
     * The scale factor is truncated to an int before comparison, so 2.0 gives true, while 1.0 or
     * 3.0 give false.
     */
    public static boolean hasRetinaDisplay() {
        if (ClientUtil.getOS() != ClientUtil.OS.MAC)
            return false;
        Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
        //if the desktop property of "apple.awt.contentScaleFactor" is defined, then check its value
        if (obj instanceof Float) {
            Float f = (Float) obj;

            int scale = f.intValue();

            //newer macs will report 2, older will report 1
            return (scale == 2);
        }

        return false;
    }

    private boolean isMacRetinaDisplay() {
        if (ClientUtil.getOS() != ClientUtil.OS.MAC)
            return false;
        // A scaled display reports a non-identity default transform on the main screen device.
        GraphicsConfiguration gfxConfig = GraphicsEnvironment.
                getLocalGraphicsEnvironment().getDefaultScreenDevice().
                getDefaultConfiguration();
        AffineTransform transform = gfxConfig.getDefaultTransform();
        return !transform.isIdentity();
    }

    public void setBackgroundInCenter(Pane pane, String backgroundPath) {
        // The base colour is read from the style values and parsed with Color.web.
        String color = ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR);
        setBackgroundInCenter(pane, backgroundPath, Color.web(color));
    }

    /**
     * The image is drawn once, centred at its fit size, over a solid fill. If the resource has no
     * image, the pane's background is left unchanged and the colour is not applied either.
     */
    public void setBackgroundInCenter(Pane pane, String backgroundPath, Color color) {
        ImageResource imageResource = getImageResourceFromResourcesFile(backgroundPath);
        if (imageResource != null && imageResource.getImage() != null) {
            Background background =
                    new Background(Collections.singletonList(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)),
                            Collections.singletonList(new BackgroundImage(imageResource.getImage(),
                                    BackgroundRepeat.NO_REPEAT,
                                    BackgroundRepeat.NO_REPEAT,
                                    BackgroundPosition.CENTER,
                                    new BackgroundSize(imageResource.getFitWidth(),imageResource.getFitHeight(), false, false, false, false))));
            pane.setBackground(background);
        }
    }

    public void setBackground(Pane pane, String backgroundPath) {
        // Here the image is tiled in both directions at its default size. When the Optional is
        // empty, the pane is left as it was.
        Optional<Image> optionalImage = ClientSingleton.getInstance().getImageFromResources(backgroundPath);
        if (optionalImage.isPresent()) {
            Background background = new Background(Collections.singletonList(new BackgroundFill(Color.web(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)), CornerRadii.EMPTY, Insets.EMPTY)),
                    Collections.singletonList(new BackgroundImage(
                            optionalImage.get(), BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT, BackgroundPosition.CENTER,
                            BackgroundSize.DEFAULT)));
            pane.setBackground(background);
        }
    }

    /**
     * The clip is sized from the view's fit size. Arcs of 20 give corners with a radius of 10
     * pixels.
     */
    public MyImageView getRoundedImage(Image writableImage) {
        MyImageView myImageView = new MyImageView(((int) writableImage.getWidth()), ((int) writableImage.getHeight()));
        myImageView.setImage(writableImage);

        final Rectangle clip = new Rectangle(
                myImageView.getFitWidth(), myImageView.getFitHeight()
        );
        final int ARC_WIDTH = 20;
        clip.setArcWidth(ARC_WIDTH);
        final int ARC_HEIGHT = 20;
        clip.setArcHeight(ARC_HEIGHT);

        myImageView.setClip(clip);
        return myImageView;
    }

    public static BufferedImage getPngBufferedImage(String imgName) {
        BufferedImage img = null;
        // Unlike getImageFromResources, the "/dark" prefix is added only when the dark theme is
        // active, and the base path comes from ClientSingleton.getPath().
        String path = (Theme.getInstance().isDarkTheme() ? "/dark" : "")+ClientSingleton.getInstance().getPath() + imgName;
        // Returns null when the resource is missing or when ImageIO finds no reader for its
        // format. Read errors are logged and also give null.
        try (InputStream file = ImageUtil.class.getResourceAsStream(path)) {
            if (file != null)
                img = ImageIO.read(file);
        } catch (IOException io) {
            ClientSingleton.toLog(ImageUtil.class.getName(), io.getMessage());
        }
        return img;
    }

    /**
     * Same effect as removeContentImage: it drops the soft-referenced content entry for this
     * message id.
     */
    public void removeImage(String messageId) {
        if (messageId != null) {
            imageMessageContentCacheMap.remove(messageId);
        }
    }
}
