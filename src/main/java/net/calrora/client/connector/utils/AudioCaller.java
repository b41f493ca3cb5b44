/*
 * Static helpers that drive the telephony client connector: they place, answer, drop, activate,
 * transfer and conference calls, toggle mute, send SMS and MMS, and query the connector's lines.
 * Each helper gets the connector from ClientSingleton and does nothing when it is absent. Many
 * helpers hand the connector call to TimerExecutor or MyThreadPoolManager, so it runs later and
 * off the caller's thread. When a number has several trunks, a MyTrunksMenu opens on the UI thread
 * through runLater, and a contact with several numbers gets a blocking MyPhonesMenu first. The
 * shared state is the attended transfer map and outboundTrunk. Line queries pick lines from
 * getLines() by numeric state codes.
 */
package net.calrora.client.connector.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyActionWithParameter;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.phonesmenu.MyPhonesMenu;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class AudioCaller {

	/**
	 * Pairs a line with a number for attended transfer. Lookups go by number, not by key: a key
	 * matches when its party number equals the query, and a value matches when it equals the
	 * query. Because this is a HashMap keyed by LineInfo, add and remove depend on LineInfo's
	 * equals and hashCode.
	 */
	private static final Map<LineInfo, String> attendedTransfer = new HashMap<>();
	private final static String TAG = "AudioCaller";
	/**
	 * Trunk of the latest outgoing call. Every call and transfer entry point resets it to null,
	 * and only makeCall(String, String) stores a trunk. Paths that dial a single trunk directly,
	 * such as makeCall(String, List) with one trunk, therefore leave it null.
	 */
	private static String outboundTrunk;

	/**
	 * A second add for the same line replaces the stored number. The whole map is logged after
	 * each change.
	 */
	public static void addToAttendedTransfer(LineInfo lineInfo, String number) {
		attendedTransfer.put(lineInfo, number);
		ClientSingleton.toLog(TAG, "addToAttendedTransfer attendedTransfer = " + attendedTransfer);
	}

	public static void removeFromAttendedTransfer(LineInfo lineInfo) {
		attendedTransfer.remove(lineInfo);
		ClientSingleton.toLog(TAG, "removeFromAttendedTransfer attendedTransfer = " + attendedTransfer);
	}

	public static void clearAttendedTransferList() {
		attendedTransfer.clear();
	}

	/**
	 * Matches by the line's party number, not by the line itself. For a key match the result is
	 * true only when a current connector line carries the paired number.
	 */
	public static boolean isNumberInAttendedTransferList(LineInfo lineInfo) {
		return getLineInfoFromAttendedTransferList(lineInfo.getPartyNumber()) != null;
	}

	/**
	 * Visits every entry. If the key's party number equals number, it returns the connector line
	 * whose party number equals the paired value. If the value equals number, it returns the key
	 * line. Later matches overwrite earlier ones, so HashMap order decides among several matches.
	 * Example: for {lineA(party "100") -> "200"}, querying "100" returns the connector line with
	 * party "200", and querying "200" returns lineA. Returns null when nothing matches, or when
	 * only a key matched and there is no connector.
	 */
	public static LineInfo getLineInfoFromAttendedTransferList(String number) {
		// Holder object, because the lambdas below can only capture effectively final locals.
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		attendedTransfer.forEach((k, v) -> {
			if (k.getPartyNumber().equals(number)) {
				ClientSingleton
						.getInstance()
						.getClientConnector()
						.ifPresent(clientConnector -> {
							// If several connector lines carry the paired number, the last one in
							// getLines() order wins.
							for (LineInfo lineInfo: clientConnector.getLines()) {
								if (lineInfo.getPartyNumber() != null &&
										lineInfo.getPartyNumber().equals(v)) {
									atomicReference.set(lineInfo);
								}
							}
						});
			} else if (v.equals(number)) {
				atomicReference.set(k);
			}
		});
		return atomicReference.get();
	}

	public static String getOutboundTrunk() {
		return outboundTrunk;
	}

	/**
	 * After the connector changes mute, the LINE_INFO_MUTE_LINE notification lets listeners
	 * refresh. Nothing happens, and no notification is sent, when there is no connector.
	 */
	public static void setMute(boolean isMute) {
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					clientConnector.setMute(isMute);
					ClientSingleton.toLog(TAG,
							" isMute=" + isMute + " clientConnector.getMute()=" + clientConnector.getMute());
                    ClientSingleton.getInstance().doNotify(IntentConstants.LINE_INFO_MUTE_LINE);
				});
	}

    /**
     * Toggle: reads the current mute state and passes its inverse to setMute(boolean), so the same
     * notification fires.
     */
    public static void setMute() {
        ClientSingleton
                .getInstance()
                .getClientConnector()
                .ifPresent(clientConnector -> {
                    setMute(!clientConnector.getMute());
                });
    }
	
	/**
	 * Same toggle as setMute(), but it sends MUTE_LINE_WITHOUT_USB_NOTIFICATION instead of
	 * LINE_INFO_MUTE_LINE.
	 */
	public static void setMuteFromUSBDevice() {
		Optional<ClientConnector> oClientConnector = ClientSingleton.getInstance().getClientConnector();

		if (oClientConnector.isPresent()) {
			ClientConnector clientConnector = oClientConnector.get();
			boolean isMute = !clientConnector.getMute();

			clientConnector.setMute(isMute);
			ClientSingleton.toLog(TAG,
					" isMute=" + isMute + " clientConnector.getMute()=" + clientConnector.getMute());
			ClientSingleton.getInstance().doNotify(IntentConstants.MUTE_LINE_WITHOUT_USB_NOTIFICATION);
		}
	}
	
	/**
	 * Returns false when there is no connector, because a new AtomicBoolean starts false.
	 */
	public static boolean isMute() {
		AtomicBoolean isMute = new AtomicBoolean();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			isMute.set(clientConnector.getMute());
		});
		return isMute.get();
	}
	
	/**
	 * Calls setMute(false) only when currently muted, so no notification is sent if already
	 * unmuted.
	 */
	public static void unMute() {
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			if (clientConnector.getMute()) {
				setMute(false);
			}
		});
	}

	/**
	 * Hang-up sequence. It records another line in state 3, makes this line active if it is in
	 * state 4, stops video capture and video, and clears mute. After 500 ms, or 1500 ms for video
	 * on macOS, it drops the call on the timer. A null line is ignored.
	 */
	public static void dropCall(LineInfo lineInfo) {

		if (lineInfo == null) {
			return;
		}
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					// Read before setActiveLine can change any state, so it reflects the other
					// state-3 line as it was when the hang-up was requested.
					LineInfo connectedLine = getConnectedLine(lineInfo);
					// Snapshot of the state at request time. The delayed steps below use this
					// value, not the line's later state.
					boolean wasInHold = lineInfo.getState() == 4;
					if (wasInHold) {
						setActiveLine(clientConnector, lineInfo);
					}

					// Video also counts as on when the per-line flag that answerCall stores in
					// ClientSingleton is set, even if the line reports no video.
					boolean isVideo = lineInfo.isVideoEnabled() || ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo);

					ClientSingleton.toLog("CallLineUtil", "getHangupCallImageButton LineInfo = " + lineInfo + " isVideo=" + isVideo);
					if (isVideo) {
						ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().setCapturing(false);
						clientConnector.stopVideo();
					}
					// Mute is reset through setMute before the drop, so the mute notification
					// still fires.
					if (isMute()) {
						setMute(false);
					}
					TimerExecutor
							.getInstance()
							.setMyAction(() -> {
								ClientSingleton.toLog("CallLineUtil", "getHangupCallImageButton LineInfo = " + lineInfo + " dropCall. connectedLine = " +
										connectedLine + " state = " + (connectedLine != null ? connectedLine.getState() : -1));
								clientConnector.dropCall(lineInfo);
								// After dropping a line that was in state 4, the line recorded
								// earlier becomes active again 1000 ms later. This is skipped if
								// it reports state 3 when the first timer runs.
								if (wasInHold
										&& connectedLine != null
										&& connectedLine.getState() != 3) {
									TimerExecutor
											.getInstance()
											.setMyAction(() -> {
												setActiveLine(clientConnector, connectedLine);
											})
											.startWithDelay(1000L);
								}
							})
							.startWithDelay(isVideo
									&& ClientUtil.getOS() == ClientUtil.OS.MAC ? 1500L : 500L);
				});

	}

	/**
	 * Routing. An audio call to one approved party goes through makeCall(ContactInfo). With a
	 * connector, a session with no id and one party goes through call(contact, true) with phone
	 * and trunk menus, and isVideoEnabled is not passed on there. Any other session goes to
	 * connector.makeCall(sessionInfo, isVideoEnabled) on TimerExecutor. Example: video, one party,
	 * no session id leads to call(contact, true).
	 */
	public static void makeCall(SessionInfo sessionInfo, boolean isVideoEnabled) {
		outboundTrunk = null;
		ClientSingleton.toLog(TAG, "makeCall" + " (" + sessionInfo.hashCode() + ")" + " sessionInfo=" + sessionInfo
				+ " id=" + sessionInfo.getSessionId()
				+ " isVideoEnabled=" + isVideoEnabled
				+ " sessionInfo.getParties().size()=" + sessionInfo.getParties().size()
				+ " getPartyNumbers = " + sessionInfo.getPartyNumbers());
		if (!isVideoEnabled &&
				sessionInfo.getParties().size() == 1) {
			ContactInfo contactInfo = sessionInfo.getParties().get(0);
			ClientSingleton.toLog(TAG, "makeCall contactInfo=" + contactInfo
					+ " isContactInfoApproved=" + ClientSingleton.getInstance().isContactInfoApproved(contactInfo));
			if (ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
				makeCall(contactInfo);
				return;
			}
		}

		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
				{
					if (sessionInfo.getSessionId() == null
							&& sessionInfo.getParties().size() == 1) {
						ContactInfo contactInfo = sessionInfo.getParties().get(0);

						call(contactInfo, true);
						return;
					}
					TimerExecutor
							.getInstance()
							.start(() -> {
									clientConnector.makeCall(sessionInfo, isVideoEnabled);
							});
						});
	}

	/**
	 * Always uses the menu path: candidate numbers come from getPhonesListForMenu, not only the
	 * primary number.
	 */
	public static void makeCallFromDialogGroup(ContactInfo contactInfo) {
		outboundTrunk = null;
		call(contactInfo, true);
	}

	/**
	 * Unapproved contacts are dialled by primary number through call(contact, false), which may
	 * show the trunk menu. Approved contacts go whole to connector.makeCall(ContactInfo) on the
	 * timer, with no number or trunk chosen here.
	 */
	public static void makeCall(ContactInfo contactInfo) {
		outboundTrunk = null;
		if (!ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
			call(contactInfo, false);
		} else {
			ClientSingleton
					.getInstance()
					.getClientConnector()
					.ifPresent(clientConnector ->
							TimerExecutor.getInstance().start(() -> {
								clientConnector.makeCall(contactInfo);
							}));
		}
	}

	/**
	 * Resolves a contact to one number and one trunk. With isWithMenu the candidates come from
	 * getPhonesListForMenu, otherwise only the primary number is used. An empty candidate list
	 * places no call.
	 */
	private static void call(ContactInfo contactInfo, boolean isWithMenu) {

		List<String> numbers = isWithMenu ?
				ClientSingleton.getInstance().getPhonesListForMenu(contactInfo) : List.of(contactInfo.getPrimaryPhoneNumber());

		ClientSingleton.toLog(TAG, "makeCall numbers=" + numbers
				+ " isWithMenu=" + isWithMenu
				+ " getPrimaryPhoneNumber = " + contactInfo.getPrimaryPhoneNumber());
		if (!numbers.isEmpty()) {
			if (numbers.size() == 1) {

				String number = numbers.get(0);
				List<String> trunks = getPBXTrunks(Collections.singletonList(number));
				// When the number has no trunks, this branch places no call at all.
				if (!trunks.isEmpty()) {
					if (trunks.size() > 1) {
						ClientSingleton.getInstance().runLater(() -> {
							MyTrunksMenu myTrunksMenu = new MyTrunksMenu(
									ClientSingleton.getInstance().getString("action_call_action")
							);
							myTrunksMenu.showAndWait(number,
									trunks,
									trunk -> makeCall(number, trunk));
						});
					} else {
						makeCall(number, trunks.get(0));
					}
				}
			} else {


				// showAndWait blocks until the user picks from several numbers. makeCall(String)
				// returns early on a null or empty pick.
				String number = MyPhonesMenu
						.getInstance()
						.showAndWait(numbers);
				ClientSingleton.toLog(TAG, "makeCall number=" + number);

				if (isWithMenu) {
					List<String> trunks = getPBXTrunks(Collections.singletonList(number));

					ClientSingleton.toLog(TAG, "makeCall trunks=" + trunks);
					if (!trunks.isEmpty()) {
						if (trunks.size() == 1) {
							makeCall(number, trunks.get(0));
						} else {
							// With several trunks, makeCall(String) reads trunks again through
							// getTrunks(null) and routes with that list, not the number-specific
							// list found here.
							makeCall(number);
						}
					}
				} else {
					makeCall(number);
				}
			}
		}
	}

	/**
	 * With more than one trunk, the user picks one on the UI thread and the transfer uses it. With
	 * zero or one trunk, the connector transfer without a trunk argument is used.
	 */
	public static void transferCall(String number, LineInfo lineInfo) {
		outboundTrunk = null;
		List<String> trunks = getPBXTrunks(Collections.singletonList(number));
		ClientSingleton.toLog(TAG, "transferCallTo number=" + number +
				" lineInfo =" + lineInfo + " trunks=" + trunks);
		if (trunks.size() > 1) {
			ClientSingleton.getInstance().runLater(() -> {
				MyTrunksMenu myTrunksMenu = new MyTrunksMenu(
						ClientSingleton.getInstance().getString("action_transfer_action")
				);
				myTrunksMenu.showAndWait(number,
						trunks,
						trunk -> ClientSingleton
								.getInstance()
								.getClientConnector()
								.ifPresent(clientConnector ->
										clientConnector.transferCall(number, lineInfo, trunk)
								));
			});
		} else {
			ClientSingleton
					.getInstance()
					.getClientConnector()
					.ifPresent(clientConnector ->
							clientConnector.transferCall(number, lineInfo)
					);
		}
	}

	/**
	 * Approved contacts are transferred to their primary number at once. Unapproved contacts use
	 * the menu number list. A single number is transferred without any trunk lookup. With several
	 * numbers the user picks one, and trunk handling then follows transferCall(String, LineInfo).
	 * An empty list does nothing.
	 */
	public static void transferCall(ContactInfo contactInfo, LineInfo lineInfo) {
		outboundTrunk = null;
		ClientSingleton.toLog(TAG, "makeCall contactInfo = " + contactInfo
				+ " lineInfo =" + lineInfo);
		if (!ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
			List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu(contactInfo);

			ClientSingleton.toLog(TAG, "makeCall numbers=" + numbers);
			if (!numbers.isEmpty()) {
				if (numbers.size() == 1) {
					ClientSingleton
							.getInstance()
							.getClientConnector()
							.ifPresent(clientConnector ->
									clientConnector.transferCall(numbers.get(0), lineInfo)
							);
				} else {
					String number = MyPhonesMenu
							.getInstance()
							.showAndWait(numbers);
					ClientSingleton.toLog(TAG, "makeCall number=" + number);
					List<String> trunks = getPBXTrunks(Collections.singletonList(number));
					ClientSingleton.toLog(TAG, "makeCall number=" + number + " trunks=" + trunks);
					if (trunks.size() > 1) {
						ClientSingleton.getInstance().runLater(() -> {
							MyTrunksMenu myTrunksMenu = new MyTrunksMenu(
									ClientSingleton.getInstance().getString("action_transfer_action")
							);
							myTrunksMenu.showAndWait(number,
									trunks,
									trunk -> ClientSingleton
											.getInstance()
											.getClientConnector()
											.ifPresent(clientConnector ->
													clientConnector.transferCall(number, lineInfo, trunk)
											)
							);
						});
					} else {
						ClientSingleton
								.getInstance()
								.getClientConnector()
								.ifPresent(clientConnector ->
										clientConnector.transferCall(number, lineInfo)
								);
					}
				}
			}
		} else {
			ClientSingleton.toLog(TAG, "makeCall contactInfo = " + contactInfo
					+ " number =" + contactInfo.getPrimaryPhoneNumber());
			ClientSingleton
					.getInstance()
					.getClientConnector()
					.ifPresent(clientConnector ->
							clientConnector.transferCall(contactInfo.getPrimaryPhoneNumber(), lineInfo)
					);
		}
	}

	/**
	 * Sets ClientSingleton's USB hold flag before asking the connector to hold, even when there is
	 * no connector. setActiveLine clears the flag, so it follows the last hold or activate made
	 * through this class.
	 */
	public static void setHoldLine(LineInfo lineInfo) {
		ClientSingleton.getInstance().setUsbHold(true);
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> clientConnector.holdCall(lineInfo));
	}

	public static void setActiveLine(LineInfo lineInfo) {
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> setActiveLine(clientConnector, lineInfo));
	}

	/**
	 * Overload for callers that already hold the connector, as dropCall and joinToConference do.
	 * It clears the USB hold flag before activating.
	 */
	public static void setActiveLine(ClientConnector clientConnector, LineInfo lineInfo) {
		ClientSingleton.getInstance().setUsbHold(false);
		clientConnector.setActiveLine(lineInfo);
	}

	/**
	 * Groups go to makeCall(SessionInfo, false). Otherwise, without withAllNumbersAndTrunks and
	 * with party numbers present, the first party number is dialled through makeCall(String,
	 * false), which silently takes the first trunk. In the other cases the first party's menu
	 * numbers are offered, the user picks when there are several, and makeCall(number,
	 * withAllNumbersAndTrunks) follows; with true it shows the trunk menu for several trunks.
	 */
	public static void makeAudioCallToExternal(SessionInfo sessionInfo, boolean withAllNumbersAndTrunks) {

		if (sessionInfo.isGroup()) {
			makeCall(sessionInfo, false);
		} else {
			List<String> numbers = new ArrayList<>();

			if (!withAllNumbersAndTrunks) {
				numbers.addAll(sessionInfo.getPartyNumbers());
				if (!numbers.isEmpty()) {
					makeCall(numbers.get(0), withAllNumbersAndTrunks);
					return;
				}
			}

			ContactInfo contactInfo = sessionInfo.getParties().get(0);
			numbers.addAll(
					ClientSingleton.getInstance().getPhonesListForMenu(contactInfo)
			);
			// Expects at least one number, since get(0) runs before the size check.
			AtomicReference<String> atomicReference = new AtomicReference<>(numbers.get(0));
			if (numbers.size() > 1) {
				atomicReference
						.set(MyPhonesMenu
								.getInstance()
								.setTitle(
										sessionInfo.toString()
								)
								.showAndWait(numbers));
			} else {
				atomicReference.set(numbers.get(0));
			}
			ClientSingleton.toLog(TAG, "makeAudioCallToExternal number=" + atomicReference);
			// A null or empty pick from the phones menu places no call.
			if (atomicReference.get() != null && !atomicReference.get().isEmpty()) {
				makeCall(atomicReference.get(), withAllNumbersAndTrunks);
			}
		}
	}

	/**
	 * Same selection as the session overload, but with caller-supplied numbers and trunks. Trunks
	 * are not looked up for the chosen number. Expects a non-empty numbers list.
	 */
	public static void makeAudioCallToExternal(String title, List<String> numbers, List<String> trunks) {
		AtomicReference<String> atomicReference = new AtomicReference<>(numbers.get(0));
		if (numbers.size() > 1) {
			atomicReference
					.set(MyPhonesMenu
							.getInstance()
							.setTitle(title)
							.showAndWait(numbers));
		} else {
			atomicReference.set(numbers.get(0));
		}
		ClientSingleton.toLog(TAG, "makeAudioCallToExternal number=" + atomicReference);
		if (atomicReference.get() != null && !atomicReference.get().isEmpty()) {
			makeCall(atomicReference.get(), trunks);
		}
	}

	/**
	 * Routes by trunk count. For more than one trunk, a menu opens on the UI thread with an extra
	 * true argument, and a pick goes to makeCall(number, trunk), which records outboundTrunk. With
	 * one trunk it dials that trunk after 200 ms without recording it, and with none it dials
	 * without a trunk. A null or empty number returns after only resetting outboundTrunk.
	 */
	public static void makeCall(String number, List<String> trunks) {
		outboundTrunk = null;
		if (number == null
				|| number.isEmpty()) {
			return;
		}
		ClientSingleton.toLog(TAG, "makeCall number=" + number + " trunks=" + trunks);
		if (trunks.size() > 1) {
			ClientSingleton.getInstance().runLater(() -> {
				MyTrunksMenu myTrunksMenu = new MyTrunksMenu(
						ClientSingleton.getInstance().getString("action_call_action")
				);
				myTrunksMenu.showAndWait(number,
						trunks,
						trunk -> makeCall(number, trunk),
						true);
			});
		} else if (trunks.size() == 1) {
			ClientSingleton
					.getInstance()
					.getClientConnector()
					.ifPresent(clientConnector ->
							makeCall(clientConnector, number, trunks.get(0)));
		} else {
			ClientSingleton
					.getInstance()
					.getClientConnector()
					.ifPresent(clientConnector ->
							makeCall(clientConnector, number));
		}
	}

	/**
	 * Uses the list connector.getTrunks(null) returns, not a lookup for this number, then routes
	 * as makeCall(String, List).
	 */
	public static void makeCall(String number) {
		outboundTrunk = null;
		if (number == null
				|| number.isEmpty()) {
			return;
		}
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					List<String> trunks = clientConnector.getTrunks(null);
					makeCall(number, trunks);
				});
	}

	/**
	 * Looks up trunks for this number. With isWithTrunks it routes as makeCall(String, List),
	 * without the extra menu flag. Without it, the first trunk is used silently if any exist.
	 * Example: trunks ["A","B"] show a menu when true and dial via "A" when false.
	 */
	public static void makeCall(String number, boolean isWithTrunks) {
		outboundTrunk = null;
		if (number == null
				|| number.isEmpty()) {
			return;
		}
		List<String> trunks = getPBXTrunks(List.of(number));

		ClientSingleton.toLog(TAG, "makeCall number=" + number + " trunks=" + trunks);
		if (isWithTrunks) {
			if (trunks.size() > 1) {
				ClientSingleton.getInstance().runLater(() -> {
					MyTrunksMenu myTrunksMenu = new MyTrunksMenu(
							ClientSingleton.getInstance().getString("action_call_action")
					);
					myTrunksMenu.showAndWait(number,
							trunks,
							trunk -> makeCall(number, trunk));
				});
			} else if (trunks.size() == 1) {
				ClientSingleton
						.getInstance()
						.getClientConnector()
						.ifPresent(clientConnector ->
								makeCall(clientConnector, number, trunks.get(0)));
			} else {
				ClientSingleton
						.getInstance()
						.getClientConnector()
						.ifPresent(clientConnector ->
								makeCall(clientConnector, number));
			}
		} else if (!trunks.isEmpty()) {
			ClientSingleton
					.getInstance()
					.getClientConnector()
					.ifPresent(clientConnector ->
							makeCall(clientConnector, number, trunks.get(0)));
		} else {
			ClientSingleton
					.getInstance()
					.getClientConnector()
					.ifPresent(clientConnector ->
							makeCall(clientConnector, number));
		}
	}

	/**
	 * Both private dial overloads wait 200 ms on TimerExecutor before calling the connector.
	 */
	private static void makeCall(ClientConnector clientConnector, String number) {
		TimerExecutor
				.getInstance()
				.setMyAction(() -> clientConnector.makeCall(number))
				.startWithDelay(200L);
	}

	private static void makeCall(ClientConnector clientConnector, String number, String trunk) {
		TimerExecutor
				.getInstance()
				.setMyAction(() -> clientConnector.makeCall(number, trunk))
				.startWithDelay(200L);
	}

	/**
	 * Only place that records outboundTrunk, and the trunk menus in this class call it with the
	 * picked trunk. The trunk is stored before the connector check, so it is kept even when there
	 * is no connector.
	 */
	public static void makeCall(String number, String trunk) {
		outboundTrunk = trunk;
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
						makeCall(clientConnector, number, trunk));
	}

	/**
	 * Chooses a number and trunk, then sends. A String value means SMS. Any other value is cast to
	 * File and sent as MMS. Trunks are all SMS or MMS trunks when isWithAllTrunkList is set,
	 * otherwise the ones for this session. More than one candidate number opens MyPhonesMenu
	 * first.
	 */
	public static void sendSmsMms(SessionInfo sessionInfo, Object value, boolean isWithAllTrunkList) {
		List<String> numbers = new ArrayList<>();

		// The cast expects the property to be a String or absent. It is used only for sessions
		// without an id, and is then removed from the map getProperties returns.
		String firstSmsNumber = (String) sessionInfo.getProperty("firstSmsNumber");
		if (firstSmsNumber != null
				&& !firstSmsNumber.isEmpty()
				&& sessionInfo.getSessionId() == null
		) {
			ClientSingleton.toLog(TAG, "sendShellSmsMms firstSmsNumber = " + firstSmsNumber);
			numbers.add(firstSmsNumber);
			Map map = sessionInfo.getProperties();
			if (map != null) {
				map.remove("firstSmsNumber");
			}
		} else {
			ClientSingleton.toLog(TAG, "sendShellSmsMms sessionInfo.getPartyNumbers() = " +
					sessionInfo.getPartyNumbers());
			if (isWithAllTrunkList
					|| sessionInfo.getSessionId() == null) {
				numbers.addAll(sessionInfo.getPartyNumbers());
			}
			// Reached when the session has an id and isWithAllTrunkList is false, or when there
			// were no party numbers. Only one number is then offered, the first party number, or
			// the session's toString as a last resort, so no phones menu appears.
			if (numbers.isEmpty()) {
				List<String> nmbrs = sessionInfo.getPartyNumbers();
				if (!nmbrs.isEmpty()) {
					numbers.add(nmbrs.get(0));
				} else {
					numbers.add(sessionInfo.toString());
				}
			}
			ClientSingleton.toLog(TAG, "sendSmsMms numbers = " + numbers);
		}
		// Title for the phones menu only. The trunk menu gets the "from" title set further down.
		String title = ClientSingleton.getInstance().getString(
				value instanceof String ? "action_sms_to_action" : "action_mms_to_action");
		AtomicReference<String> atomicReference = new AtomicReference<>(numbers.get(0));

		ClientSingleton.toLog(TAG, "sendSmsMms first number = " + atomicReference);
		if (numbers.size() > 1) {
			atomicReference
					.set(MyPhonesMenu
							.getInstance()
							.setTitle(title)
							.showAndWait(numbers));
		}
		if (atomicReference.get() != null && !atomicReference.get().isEmpty()) {

			Optional<ClientConnector> oClientConnector = ClientSingleton.getInstance().getClientConnector();
			if (oClientConnector.isPresent()) {
				List<String> trunks;
				if (isWithAllTrunkList) {
					trunks = value instanceof String ?
							oClientConnector.get().getSIPTrunksForSMS() : oClientConnector.get().getSIPTrunksForMMS();
				} else {
					trunks = value instanceof String ?
							oClientConnector.get().getSIPTrunksForSMS(sessionInfo) :
							oClientConnector.get().getSIPTrunksForMMS(sessionInfo);
				}
				MyActionWithParameter<String> myActionWithParameter;

				ClientSingleton.toLog(TAG, "sendSmsMms trunks=" + trunks);
				ClientSingleton.toLog(TAG, "sendSmsMms trunks=" + trunks
						+ " value.getClass() = " + value.getClass());
				if (value instanceof String) {
					// Runs once a trunk is chosen, or at once when there is only one. It clears
					// the chat message pane on the current thread, then sends on TimerExecutor,
					// reading the number from atomicReference when the send runs.
					myActionWithParameter = trunk -> {
						clearChatMessagePane();
						TimerExecutor.getInstance().start(() -> {
							ClientSingleton.toLog(TAG, "sendSmsMms sessionInfo="
									+ sessionInfo
									+ " number = " + atomicReference.get()
									+ " trunk = " + trunk);
							oClientConnector.get().sendSMS(sessionInfo, atomicReference.get(), (String) value, trunk);
						});
					};
				} else {
					// Any value that is not a String takes this branch and is cast to File.
					myActionWithParameter = trunk -> {
						clearChatMessagePane();
						ClientSingleton.toLog(TAG, "sendSmsMms exec");
						TimerExecutor.getInstance().start(() -> {
							ClientSingleton.toLog(TAG, "sendSmsMms value=" + value);
							oClientConnector.get().sendMMS(sessionInfo, atomicReference.get(), (File) value, trunk);
						});
					};
				}
				title = ClientSingleton.getInstance().getString(
						value instanceof String ? "action_sms_from_action" : "action_mms_from_action");
				sendSmsMms(title, atomicReference.get(), trunks, myActionWithParameter);
			}
		}
	}

	private static void clearChatMessagePane() {
		ClientSingleton.getInstance().getMainViewModel().clearChatMessagePane();
	}

	/**
	 * An empty trunk list sends nothing and leaves the chat pane untouched. Several trunks open
	 * the menu on the UI thread. A single trunk runs the action on the current thread.
	 */
	private static void sendSmsMms(String title, String number, List<String> trunks,
									 MyActionWithParameter<String> myActionWithParameter) {
		if (trunks.isEmpty()) {
			return;
		}
		if (trunks.size() > 1) {
			ClientSingleton.getInstance().runLater(() -> {
				MyTrunksMenu myTrunksMenu = new MyTrunksMenu(
						title
				);
				myTrunksMenu.showAndWait(number,
						trunks,
						myActionWithParameter);
			});
		} else {
			myActionWithParameter.execute(trunks.get(0));
		}
	}


	/**
	 * Answers only the first state-2 line in getLines() order, audio only.
	 */
	public static void answerCall() {
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					for (LineInfo lineInfo : clientConnector.getLines()) {
						if (lineInfo.getState() == 2) {
							answerCall(lineInfo, false);
							return;
						}
					}
				});
	}

	public static void answerCall(LineInfo lineInfo) {
		answerCall(lineInfo, false);
	}

	/**
	 * Ignores null lines and lines in state 0 or 8, only logging them. It stores the video choice
	 * per line in ClientSingleton before answering, and dropCall reads that flag later. The answer
	 * runs on TimerExecutor, and connector exceptions are printed, not rethrown, so the caller
	 * never sees a failure.
	 */
	public static void answerCall(LineInfo lineInfo, boolean isVideo) {
		if (lineInfo == null
				|| lineInfo.getState() == 8
				|| lineInfo.getState() == 0) {
			ClientSingleton.toLog(TAG, "answerCall lineInfo : " +
					(lineInfo == null ? "null" :
							" state = " + lineInfo.getState()));
			return;
		}

		ClientSingleton.getInstance().setMyVideoEnabledFlag(lineInfo, isVideo);

		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
						TimerExecutor
								.getInstance()
								.start(() -> {
									try {
										clientConnector.answerCall(lineInfo, isVideo);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}));
	}

	/**
	 * Returns a line whose session id equals sessionId, skipping states 0, 18, 8 and 5. A null
	 * sessionId, or no connector, gives null.
	 */
	public static LineInfo getLineInfo(String sessionId) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
								clientConnector
										.getLines()
										.stream()
										.filter(lineInfo ->
												lineInfo.getState() != 0
														&& lineInfo.getState() != 18
														&& lineInfo.getState() != 8
														&& lineInfo.getState() != 5
														&& sessionId != null
														&& lineInfo.getSessionInfo() != null
														&& lineInfo.getSessionInfo().getSessionId() != null
														&& sessionId.equals(lineInfo.getSessionInfo().getSessionId()))
										.findAny()
										.ifPresent(atomicReference::set));
		return atomicReference.get();
	}

	/**
	 * When more than one line is outside states 0, 18 and 8, a line in state 2 or 1 is preferred.
	 * Otherwise, or if none is found, any line outside those three states is returned. Example:
	 * lines in states 3 and 2 give the state-2 line, and a single state-3 line is found by the
	 * second search.
	 */
	public static LineInfo getActiveLine() {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					if (getWorkingLinesCount() > 1) {
						clientConnector
								.getLines()
								.stream()
								.filter(lineInfo ->
										lineInfo.getState() == 2
												|| lineInfo.getState() == 1)
								.findAny()
								.ifPresent(atomicReference::set);
					}
					if (atomicReference.get() == null) {
						clientConnector
								.getLines()
								.stream()
								.filter(lineInfo ->
										lineInfo.getState() != 0
												&& lineInfo.getState() != 18
												&& lineInfo.getState() != 8
								)
								.findAny()
								.ifPresent(atomicReference::set);
					}
				});
		return atomicReference.get();
	}

	/**
	 * Without a connector this returns an empty ArrayList. It filters like getWorkingLinesCount,
	 * so both agree when read at the same moment.
	 */
	public static List<LineInfo> getActiveLines() {
		AtomicReference<List<LineInfo>> atomicReference = new AtomicReference<>(new ArrayList<>());
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
						atomicReference.set(
								clientConnector
										.getLines()
										.stream()
										.filter(lineInfo ->
												lineInfo.getState() != 0
														&& lineInfo.getState() != 18
														&& lineInfo.getState() != 8
										)
										.collect(Collectors.toList())
						)
				);
		return atomicReference.get();
	}


	/**
	 * Matches on hashCode alone, so lines with equal hash codes cannot be told apart and any of
	 * them may be returned.
	 */
	public static LineInfo getLineInfo(int hashCode) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
								clientConnector
										.getLines()
										.stream()
										.filter(lineInfo ->
												lineInfo.hashCode() == hashCode)
										.findAny()
										.ifPresent(atomicReference::set));
		return atomicReference.get();
	}

	public static LineInfo getIncomingCallLine() {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
						clientConnector
								.getLines()
								.stream()
								.filter(lineInfo ->
										lineInfo.getState() == 2)
								.findAny()
								.ifPresent(atomicReference::set));
		return atomicReference.get();
	}

	/**
	 * Runs on the thread pool and first marks this client as conference owner. If another line is
	 * in state 3, curLineInfo is joined. Otherwise the first other line outside states 0, 18 and 8
	 * is taken. If that line is in state 4, it is activated and joined after 250 ms; if not,
	 * curLineInfo is joined at once. Expects such a line to exist when none is in state 3.
	 */
	public static void joinToConference(LineInfo curLineInfo) {
		MyThreadPoolManager
				.getInstance()
				.execute(() -> ClientSingleton
						.getInstance()
						.getClientConnector()
						.ifPresent(clientConnector -> {
							ClientSingleton.getInstance().setConferenceOwner(true);
							LineInfo connectedLineInfo = getConnectedLine(curLineInfo);
							if (connectedLineInfo == null) {
								LineInfo firstActiveLine = getFirstActiveLine(curLineInfo);
								if (firstActiveLine.getState() == 4) {
									setActiveLine(clientConnector, firstActiveLine);
									TimerExecutor
											.getInstance()
											.setMyAction(() ->
												clientConnector.joinToConference(firstActiveLine))
											.startWithDelay(250L);
								} else {
									clientConnector.joinToConference(curLineInfo);
								}
							} else {
								clientConnector.joinToConference(curLineInfo);
							}
						}));
	}

	public static void transferAttendedCallTo(LineInfo curLineInfo) {
		// The transfer goes ahead only when the attended transfer map pairs this line with another
		// one. The pairing is then removed, whichever of the two lines it is keyed by.
		final LineInfo curLineWith = getLineInfoFromAttendedTransferList(curLineInfo.getPartyNumber());

		ClientSingleton.toLog(TAG, "transferAttendedCallTo transferredLineInfo = " + curLineInfo
				+ " transferredLineInfoWith = " +
				curLineWith);
		if (curLineWith != null) {
			transferCallTo(curLineInfo, curLineWith);
			removeFromAttendedTransfer(curLineWith);
			removeFromAttendedTransfer(curLineInfo);
		}
	}

	/**
	 * If the first argument is in state 4, the two arguments swap. If neither is, the given order
	 * is kept. The connector transfer runs on the thread pool.
	 */
	public static void transferCallTo(LineInfo curLineInfo, LineInfo curLineInfoWith) {
		LineInfo temp;
		// the held line is always passed as the second argument
		if (curLineInfo.getState() == 4) {
			temp = curLineInfoWith;
			curLineInfoWith = curLineInfo;
			curLineInfo = temp;
		}
		final LineInfo activeLine = curLineInfo;
		final LineInfo holdLine = curLineInfoWith;
		MyThreadPoolManager
				.getInstance()
				.execute(() -> {
					ClientSingleton
							.getInstance()
							.getClientConnector()
							.ifPresent(clientConnector ->
									clientConnector.transferCall(activeLine, holdLine));
				});
	}

	/**
	 * Skips lines with the same getName as curLineInfo and returns the first remaining line
	 * outside states 0, 18 and 8, in getLines() order.
	 */
	public static LineInfo getFirstActiveLine(LineInfo curLineInfo) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					for (LineInfo lineInfo : clientConnector.getLines()) {
						if (!curLineInfo.getName().equals(lineInfo.getName()) &&
								(lineInfo.getState() != 0
										&& lineInfo.getState() != 18
										&& lineInfo.getState() != 8)) {
							atomicReference.set(lineInfo);
							break;
						}
					}
				});

		return atomicReference.get();
	}

	public static LineInfo getConnectedLine() {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					for (LineInfo lineInfo : clientConnector.getLines()) {
						if (lineInfo.getState() == 3) {
							atomicReference.set(lineInfo);
							break;
						}
					}
				});

		return atomicReference.get();
	}

	/**
	 * Excludes curLineInfo by hashCode, while getFirstActiveLine and getLineOnHold exclude it by
	 * name.
	 */
	public static LineInfo getConnectedLine(LineInfo curLineInfo) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					for (LineInfo lineInfo : clientConnector.getLines()) {
						if (curLineInfo.hashCode() != lineInfo.hashCode() &&
								(lineInfo.getState() == 3)) {
							atomicReference.set(lineInfo);
							break;
						}
					}
				});

		return atomicReference.get();
	}

	/**
	 * Checks states 3, 10 and 5, the same set getConnectedLinesCount counts. Returns false without
	 * a connector.
	 */
	public static boolean hasConnectedOrConferenceLine() {
		AtomicBoolean atomicBoolean = new AtomicBoolean();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector ->
						atomicBoolean.set(clientConnector
								.getLines()
								.stream()
								.anyMatch(lineInfo ->
										lineInfo.getState() == 3 ||
												lineInfo.getState() == 10 ||
												lineInfo.getState() == 5
								)));
		return atomicBoolean.get();
	}

	/**
	 * First line in state 4 whose name differs from curLineInfo's, or null.
	 */
	public static LineInfo getLineOnHold(LineInfo curLineInfo) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					for (LineInfo lineInfo : clientConnector.getLines()) {
						if (!curLineInfo.getName().equals(lineInfo.getName()) &&
								(lineInfo.getState() == 4)) {
							atomicReference.set(lineInfo);
							break;
						}
					}
				});

		return atomicReference.get();
	}

	/**
	 * Counts lines outside states 0, 18 and 8. Returns 0 when there is no connector.
	 */
	public static int getWorkingLinesCount() {
		AtomicInteger count = new AtomicInteger(0);
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					for (LineInfo lineInfo : clientConnector.getLines()) {
						if (lineInfo.getState() != 0
								&& lineInfo.getState() != 18
								&& lineInfo.getState() != 8) {
							count.incrementAndGet();
						}
					}
				});
		return count.get();
	}

	public static int getConnectedLinesCount() {
		AtomicInteger count = new AtomicInteger(0);
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					for (LineInfo lineInfo : clientConnector.getLines()) {
						if ((lineInfo.getState() == 3
								|| lineInfo.getState() == 10
								|| lineInfo.getState() == 5)) {
							count.incrementAndGet();
						}
					}
				});
		return count.get();
	}

	/**
	 * Concatenates connector trunks for each number in order, skipping null or empty results and
	 * keeping duplicates. Example: ["100","200"] mapping to ["A"] and ["A","B"] gives
	 * ["A","A","B"]. Without a connector the result is an empty list, the same as having no
	 * trunks.
	 */
	public static List<String> getPBXTrunks(List<String> numbers) {

		AtomicReference<List<String>> atomicReference = new AtomicReference<>(new ArrayList<>());
		ClientSingleton
				.getInstance()
				.getClientConnector()
				.ifPresent(clientConnector -> {
					List<String> trunks = new ArrayList<>();
					for (String number : numbers) {
						List<String> trs = clientConnector.getTrunks(number);
						if (trs != null && !trs.isEmpty()) {
							trunks.addAll(trs);
						}
					}
					atomicReference.set(trunks);
				});
		return atomicReference.get();
	}

	/**
	 * Keeps the pane in step with the trunk text. A null line or empty text removes the label,
	 * otherwise the label's text is set and it is added only if missing. A null label with
	 * non-empty text changes nothing.
	 */
	public static void addTrunkLabel(LineInfo lineInfo, Label label, Pane pane) {
		if (lineInfo == null) {
			pane.getChildren().remove(label);
			return;
		}
		String text = getTrunkLabel(lineInfo);
		if (!text.isEmpty()) {
			if (label != null) {
				label.setText(text);
				if (!pane.getChildren().contains((label))) {
					pane.getChildren().add(label);
				}
			}
		} else {
			pane.getChildren().remove(label);
		}
	}

	/**
	 * Returns "" when the line or its called name is null, or when the trunk name is null, empty
	 * or equal to the party name. Otherwise outbound lines get the call_from_with_trunk prefix and
	 * inbound lines the call_to_with_trunk prefix. Example: outbound with trunk "Office" gives the
	 * prefix text, a space, then "Office". Expects a connector to be present, since get() is
	 * called without a check.
	 */
	public static String getTrunkLabel(LineInfo lineInfo) {
		if (lineInfo == null ||
				lineInfo.getCalledName() == null) return "";
		String trunk = ClientSingleton.getInstance().getClientConnector().get()
				.getTrunkName(lineInfo.getCalledName(), true);
		if (ClientSingleton.IS_DEBUG_MODE()) {
			ClientSingleton.toLog(TAG, "getTrunkLabel " +
					"getCalledName = " + lineInfo.getCalledName() + " trunk=" + trunk);
		}
		if (trunk != null
				&& !trunk.isEmpty()
				&& !trunk.equals(lineInfo.getPartyName())) {
			if (!lineInfo.isInbound()) {
				trunk = ClientSingleton.getInstance().getString("call_from_with_trunk") + " " + trunk;
			} else {
				trunk = ClientSingleton.getInstance().getString("call_to_with_trunk") + " " + trunk;
			}
		} else {
			trunk = "";
		}

		return trunk;
	}
}
