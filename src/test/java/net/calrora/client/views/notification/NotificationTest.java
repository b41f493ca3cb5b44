package net.calrora.client.views.notification;

import static net.calrora.client.SignedInApp.waitFor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;

/**
 * The notification popup of the signed-in app.
 */
@ExtendWith(SignedInApp.class)
class NotificationTest {

    private static boolean fx(java.util.concurrent.Callable<Boolean> check) {
        try {
            return HeadlessFx.call(check);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void twoNotificationsArrivingTogetherShowThePopup() throws Exception {
        Notification notification = HeadlessFx.call(() -> Notification.getInstance(null));
        waitFor(() -> fx(() -> !notification.isShowing() && notification.getChildren().isEmpty()));

        // a headset brings its microphone and its speaker at once
        notification.addNotification("Device", "Headset microphone was added", true, "notification/device_connected.png", 0);
        notification.addNotification("Device", "Headset speaker was added", true, "notification/device_connected.png", 0);

        waitFor(() -> fx(() -> notification.getChildren().size() == 2));
        waitFor(() -> fx(notification::isShowing));
    }
}
