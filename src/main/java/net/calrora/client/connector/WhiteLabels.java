/*
 * Decides branding-dependent client behaviour: feature switches, button and icon variants, an
 * accent color and whether an update applies. Most decisions are substring matches on the client's
 * package name. The four isCustom checks first consult a style setting and fall back to a
 * package-name list only when that setting does not enable the feature. isChangeStateEnabled
 * instead asks the client connector.
 */
package net.calrora.client.connector;

import java.util.concurrent.atomic.AtomicBoolean;

import net.calrora.client.constants.Constants;

public class WhiteLabels {
    /**
     * Enabled only when the package name contains neither listed substring.
     */
    public static boolean isTabBorderLineEnabled() {
        // Tab border lines are disabled for some white labels.
        return !ClientSingleton.getInstance().getPackageName().contains("Ringotel")
                && !ClientSingleton.getInstance().getPackageName().contains("Invoco");
    }

    public static boolean isChangeStateEnabled() {
        // The connector's canChangeState is queried twice, once for the log line and once for the
        // return value.
        ClientSingleton.toLog("WhiteLabels", "isChangeStateEnabled " + ClientSingleton.getInstance().getClientConnector().get().canChangeState());
        return ClientSingleton.getInstance().getClientConnector().get().canChangeState();
    }

    public static boolean isRemoveCallLogEnabled() {
        // Removal from the call log is disabled for one white label.
        return !ClientSingleton.getInstance().getPackageName().contains("TTC Phone");
    }

    public static boolean isCustomMenuOnlineStatus() {
        // An AtomicBoolean is used because the lambda below cannot assign a local variable. A
        // style value containing "true" enables the feature. An absent style, or one without
        // "true", falls through to the package-name list.
        AtomicBoolean atomicBoolean = new AtomicBoolean();

        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_MENU_ONLINE_STATUS)
                .ifPresent((s) -> atomicBoolean.set(s.contains("true")));

        if (!atomicBoolean.get()) {
            atomicBoolean.set(ClientSingleton.getInstance().getPackageName().contains("SM Tech Connect")
                || ClientSingleton.getInstance().getPackageName().contains("Nemerald")
                || ClientSingleton.getInstance().getPackageName().contains("Bridge")
                || ClientSingleton.getInstance().getPackageName().contains("Qubic")
                || ClientSingleton.getInstance().getPackageName().contains("Sidekick")
                || ClientSingleton.getInstance().getPackageName().contains("No1"));
        }

        return atomicBoolean.get();
    }

    public static boolean isCustomAnswerButton() {
        AtomicBoolean atomicBoolean = new AtomicBoolean();

        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_ANSWER_BUTTON)
                .ifPresent((s) -> atomicBoolean.set(s.contains("true")));

        if (!atomicBoolean.get()) {
            // The last check lowercases the name, so it matches in any letter case, while the
            // other checks are case-sensitive.
            atomicBoolean.set(ClientSingleton.getInstance().getPackageName().contains("Nemerald")
                    || ClientSingleton.getInstance().getPackageName().contains("Qubic")
                    || ClientSingleton.getInstance().getPackageName().contains("Bridge")
                    || ClientSingleton.getInstance().getPackageName().contains("No1")
                    || ClientSingleton.getInstance().getPackageName().contains("Sidekick")
                    || ClientSingleton.getInstance().getPackageName().toLowerCase().contains("ringmyapp"));
        }

        return atomicBoolean.get();
    }

    public static boolean isCustomHangupButton() {
        AtomicBoolean atomicBoolean = new AtomicBoolean();

        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_HANGUP_BUTTON)
                .ifPresent((s) -> atomicBoolean.set(s.contains("true")));

        if (!atomicBoolean.get()) {
            // The same pattern as above, with a shorter fallback list.
            atomicBoolean.set(ClientSingleton.getInstance().getPackageName().contains("Qubic")
                    || ClientSingleton.getInstance().getPackageName().contains("Sidekick"));
        }

        return atomicBoolean.get();
    }

    public static boolean isCustomIcons() {
        AtomicBoolean atomicBoolean = new AtomicBoolean();

        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_ICONS)
                .ifPresent((s) -> atomicBoolean.set(s.contains("true")));

        if (!atomicBoolean.get()) {
            // The same two fallback names enable custom icons as enable the custom hangup button.
            atomicBoolean.set(ClientSingleton.getInstance().getPackageName().contains("Qubic")
                    || ClientSingleton.getInstance().getPackageName().contains("Sidekick"));
        }

        return atomicBoolean.get();
    }

    public static String getCustomBlueColor() {
        // A package-name match takes priority over the style setting, and the branches are tried
        // in order. The style BLUE_ALTERNATIVE_COLOR is used only when no branch matches.
        if (ClientSingleton.getInstance().getPackageName().contains("Nemerald")
            || ClientSingleton.getInstance().getPackageName().contains("No1")
            || ClientSingleton.getInstance().getPackageName().contains("Bridge")) {
            return "#57ab02";
        }
        else if (ClientSingleton.getInstance().getPackageName().contains("Qubic")
                || ClientSingleton.getInstance().getPackageName().contains("Sidekick")) {
            return "#f08439";
        }
        else if (ClientSingleton.getInstance().getPackageName().contains("CueTel")) {
            return "#37d4c4";
        }
        else if (ClientSingleton.getInstance().getPackageName().toLowerCase().contains("ringmyapp")) {
            return "#4aadd2";
        }
        return ClientSingleton.getInstance().getStyle(Constants.BLUE_ALTERNATIVE_COLOR).get();
    }

    public static boolean needToUpdate(String update) {
        // True only when the package name and the update string match as one of the two listed
        // pairs. For example, a package name containing "No1" with an update containing "netphone"
        // returns false.
        return (ClientSingleton.getInstance().getPackageName().contains("No1") && update.contains("numberone"))
                || (ClientSingleton.getInstance().getPackageName().contains("NetExpress") && update.contains("netphone"));
    }
}
