/*
 * Clears the demands-attention flag on a top-level X11 window found by exact title, and can also
 * ask for that window to be activated, all on a background daemon thread. pollAndActivate opens
 * its own display connection. Every 20 ms it re-reads the root's _NET_CLIENT_LIST and compares
 * each client's _NET_WM_NAME with the title. On a match it sends EWMH client messages to the root
 * window. That one call owns the display and closes it in its finally block, so each helper
 * receives it as a parameter and must not keep it.
 */
package net.calrora.client.utils.linux;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.ClientSingletonUtil;
import net.calrora.client.connector.utils.ClientUtil;

public final class LinuxWmHelper {
	private LinuxWmHelper() {
	}

	private static final int NET_WM_STATE_REMOVE = 0;
	/**
	 * These are X protocol values: the ClientMessage event type and the predefined WINDOW atom,
	 * which is requested as the type of the client list.
	 */
	private static final int CLIENT_MESSAGE = 33;
	private static final int XA_WINDOW = 33;
	/**
	 * Sending with redirect and notify masks on the root is what routes the messages to the window
	 * manager rather than to the target window.
	 */
	private static final NativeLong ROOT_EVENT_MASK = new NativeLong(
			X11.SubstructureRedirectMask | X11.SubstructureNotifyMask);

	private static final int POLL_INTERVAL_MS = 20;
	private static final long POLL_TIMEOUT_MS = 5_000L;

	/**
	 * Returns at once off Linux or for a null or empty title. The daemon thread leaves the JVM
	 * free to exit, and any failure is swallowed and logged only in debug mode.
	 */
	public static void clearAttentionDelayed(String windowTitle, boolean activate) {
		if (ClientUtil.getOS() != ClientUtil.OS.LINUX) {
			return;
		}

		if (windowTitle == null || windowTitle.isEmpty()) {
			return;
		}
		final Thread t = new Thread(() -> {
			try {
				pollAndActivate(windowTitle, activate);
			} catch (final Throwable ex) {
				if (ClientSingleton.IS_DEBUG_MODE()) {
					ClientSingletonUtil.toLog("LinuxWmHelper", "pollAndActivate failed: " + ex);
				}
			}
		}, "linux-wm-clear-attention");
		t.setDaemon(true);
		t.start();
	}

	private static void pollAndActivate(String windowTitle, boolean activate) throws InterruptedException {
		final X11 x11 = X11.INSTANCE;
		final X11.Display dpy = x11.XOpenDisplay(null);
		if (dpy == null) {
			return;
		}
		try {
			final X11.Window root = x11.XDefaultRootWindow(dpy);
			final X11.Atom aClientList = x11.XInternAtom(dpy, "_NET_CLIENT_LIST", false);
			final X11.Atom aWmState = x11.XInternAtom(dpy, "_NET_WM_STATE", false);
			final X11.Atom aDemands = x11.XInternAtom(dpy, "_NET_WM_STATE_DEMANDS_ATTENTION", false);
			final X11.Atom aActive = x11.XInternAtom(dpy, "_NET_ACTIVE_WINDOW", false);
			final X11.Atom aName = x11.XInternAtom(dpy, "_NET_WM_NAME", false);

			// A zero atom for either state name leaves nothing to send, so the call ends before
			// polling.
			if (aWmState.longValue() == 0 || aDemands.longValue() == 0) {
				return;
			}

			// With 20 ms sleeps the loop makes at most about 250 passes in 5 s, and fewer as each
			// X round trip adds time.
			final long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS;
			int sends = 0;
			while (System.currentTimeMillis() < deadline) {
				final X11.Window win = findWindowByTitle(x11, dpy, root, aClientList, aName, windowTitle);
				if (win != null) {
					if (activate) {
						sendClientMessage(x11, dpy, root, win, aActive, new long[] { 2, 0, 0, 0, 0 });
					}
					// The remove action and the attention atom take the first two data slots; the
					// unused slots stay zero.
					sendClientMessage(x11, dpy, root, win, aWmState, new long[] { NET_WM_STATE_REMOVE, aDemands.longValue(), 0, 0, 0 });
					x11.XFlush(dpy);
					if (ClientSingleton.IS_DEBUG_MODE()) {
						ClientSingletonUtil.toLog("LinuxWmHelper", (activate ? "activated + cleared" : "cleared") + " attention on [" + windowTitle + "]");
					}
					// Messages go out on two separate matching passes at least 20 ms apart before
					// returning. For example, a match on passes 1 and 2 gives sends 1 and 2 and an
					// exit about 20 ms in; a window never found just runs out the deadline.
					if (++sends >= 2)
						return;
				}
				Thread.sleep(POLL_INTERVAL_MS);
			}
		} finally {
			x11.XCloseDisplay(dpy);
		}
	}

	private static X11.Window findWindowByTitle(X11 x11, X11.Display dpy, X11.Window root, X11.Atom aClientList, X11.Atom aName, String title) {
		// Matching is exact and case-sensitive, and the first client in list order wins. An empty
		// name from a failed read never matches, because the title was checked to be non-empty.
		final long[] windows = getWindowList(x11, dpy, root, aClientList);
		for (final long xid : windows) {
			final X11.Window win = new X11.Window(xid);
			if (title.equals(getWindowName(x11, dpy, win, aName))) {
				return win;
			}
		}
		return null;
	}

	private static long[] getWindowList(X11 x11, X11.Display dpy, X11.Window root, X11.Atom aClientList) {
		final X11.AtomByReference actualType = new X11.AtomByReference();
		final com.sun.jna.ptr.IntByReference actualFormat = new com.sun.jna.ptr.IntByReference();
		final com.sun.jna.ptr.NativeLongByReference nItems = new com.sun.jna.ptr.NativeLongByReference();
		final com.sun.jna.ptr.NativeLongByReference bytesAfter = new com.sun.jna.ptr.NativeLongByReference();
		final com.sun.jna.ptr.PointerByReference prop = new com.sun.jna.ptr.PointerByReference();

		// The length counts 32-bit units, so at most 1024 entries are read; bytesAfter is not
		// checked, so any further clients are skipped.
		final int status = x11.XGetWindowProperty(dpy, root, aClientList, new NativeLong(0), new NativeLong(1024), false, new X11.Atom(XA_WINDOW), actualType, actualFormat, nItems, bytesAfter,
				prop);
		if (status != 0 || prop.getValue() == null)
			return new long[0];

		try {
			final int n = nItems.getValue().intValue();
			final long[] out = new long[Math.max(0, n)];
			final Pointer p = prop.getValue();
			for (int i = 0; i < n; i++) {
				// Format-32 data is stored as C longs: 8 bytes each on 64-bit, otherwise 4 bytes.
				// The mask makes an id such as 0xFFFFFFFF read as 4294967295 instead of -1.
				out[i] = (com.sun.jna.Native.LONG_SIZE == 8) ? p.getLong(i * 8L) : (p.getInt(i * 4L) & 0xffffffffL);
			}
			return out;
		} finally {
			// Xlib allocated this buffer, and it is freed here on every path past the null check.
			x11.XFree(prop.getValue());
		}
	}

	private static String getWindowName(X11 x11, X11.Display dpy, X11.Window win, X11.Atom aName) {
		final X11.AtomByReference actualType = new X11.AtomByReference();
		final com.sun.jna.ptr.IntByReference actualFormat = new com.sun.jna.ptr.IntByReference();
		final com.sun.jna.ptr.NativeLongByReference nItems = new com.sun.jna.ptr.NativeLongByReference();
		final com.sun.jna.ptr.NativeLongByReference bytesAfter = new com.sun.jna.ptr.NativeLongByReference();
		final com.sun.jna.ptr.PointerByReference prop = new com.sun.jna.ptr.PointerByReference();

		// requested type 0 = any property type
		final int status = x11.XGetWindowProperty(dpy, win, aName, new NativeLong(0), new NativeLong(1024), false, new X11.Atom(0), actualType, actualFormat, nItems, bytesAfter, prop);
		if (status != 0 || prop.getValue() == null)
			return "";

		try {
			final int n = nItems.getValue().intValue();
			if (n <= 0)
				return "";
			// Here nItems is taken as a byte count, which holds for 8-bit property formats; the
			// bytes are decoded as UTF-8 with no terminator.
			final byte[] b = prop.getValue().getByteArray(0, n);
			return new String(b, java.nio.charset.StandardCharsets.UTF_8);
		} finally {
			x11.XFree(prop.getValue());
		}
	}

	private static void sendClientMessage(X11 x11, X11.Display dpy, X11.Window root, X11.Window win, X11.Atom messageType, long[] data) {
		final X11.XClientMessageEvent cme = new X11.XClientMessageEvent();
		cme.type = CLIENT_MESSAGE;
		cme.serial = new NativeLong(0);
		cme.send_event = 1;
		cme.display = dpy;
		cme.window = win;
		cme.message_type = messageType;
		// Format 32 makes the receiver read the data as five longs.
		cme.format = 32;

		// JNA Unions: nastaviarray cez prvok "l"
		cme.data = new X11.XClientMessageEvent.Data();
		for (int i = 0; i < 5; i++) {
			// Missing entries are padded with zero, and entries past the fifth are dropped.
			cme.data.l[i] = new NativeLong(i < data.length ? data[i] : 0);
		}
		// Selecting the l member makes write emit the long array rather than another view of the
		// union.
		cme.data.setType("l");

		final X11.XEvent ev = new X11.XEvent();
		// This picks xclient as the active union member, and write copies every Java field to
		// native memory before the send.
		ev.setType(X11.XClientMessageEvent.class);
		ev.xclient = cme;
		ev.write();

		// Propagate is false, so only the mask decides which clients on the root receive the
		// event.
		x11.XSendEvent(dpy, root, 0, ROOT_EVENT_MASK, ev);
	}
}
