/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.permission.PermissionType;

/** Answers a page's permission request through {@link Action}. */
public interface RequestPermissionCallback {

    void on(Params params, Action action);

    interface Params {

        PermissionType permissionType();
    }

    interface Action {

        void grant();

        void deny();
    }
}
