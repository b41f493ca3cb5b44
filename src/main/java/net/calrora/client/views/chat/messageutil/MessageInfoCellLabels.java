/*
 * Turns a MessageInfo into the label text, CSS style strings, colors and icon paths a chat cell
 * shows. It has only static methods and one constant. The methods read the message's type, status,
 * code and content, which is often JSON parsed through JsonMessageParser or JSONObject. Localized
 * strings, style values and the contact list come from ClientSingleton. setContentLabel is the
 * main entry: it splits into a branch for type 8 messages, a text branch and a file-name branch,
 * and uses the private getSender and checkFileContent helpers to turn user IDs into contact names
 * or to strip sender prefixes from file names. The style and arrow helpers share
 * isISendTheMessage, which decides ownership from the status alone.
 */
package net.calrora.client.views.chat.messageutil;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;

/**
 * This class provides functionality to calculate labels for MessageInfoCell. 
 *
 */
public class MessageInfoCellLabels {
	/**
	 * Compared case-insensitively with the parsed caller; on a match setContentLabel returns the
	 * caller text as it came, with no contact lookup.
	 */
	private final static String CONFERENCE = "conference";
	/**
	 * Set MessageInfo cell content label 
	 * @param messageInfo
	 * @return
	 */
	public static String setContentLabel(MessageInfo messageInfo) {
		// Delegates with isNotification false, so the trunk label can apply.
		return setContentLabel(messageInfo, false);
	}
	
	/**
	 * Set MessageInfo cell content label with boolean check if string is from Notification
	 * @param messageInfo
	 * @param isNotification 
	 * @return
	 */
	public static String setContentLabel(MessageInfo messageInfo, boolean isNotification) {
		String contentLabelStr = null;
		// Type 8 is the value that getCallTypeLabel, isLostCall and getCallPair also key on; its
		// label starts from the caller parsed out of the JSON content.
		if (messageInfo.getType() == 8) {
			String sender = "";
			try {
				// On a parse failure the exception is only printed and sender stays "", which
				// makes getCallTypeLabel return an empty label later.
				sender = JsonMessageParser.getCaller(messageInfo.getContent(), messageInfo.getStatus());
				if (sender != null && CONFERENCE.equalsIgnoreCase(sender)) {
					return sender;
				}
				// Swaps the raw caller for the first contact whose user ID matches; with no match
				// the raw caller is kept.
				String contactName = getSender(sender);
				if (contactName != null)
					sender = contactName;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A cheap substring check runs before the full JSON parse; only cause 26 selects the
			// AnsweredElsewhere text, and any other cause leaves the label null so the branches
			// below run.
			if (messageInfo.getContent().contains("cause")) {			
				JSONObject jo = null;
				try {
					jo = new JSONObject(messageInfo.getContent());
					int cause = (jo.has("cause")) ? jo.getInt("cause") : 0; 
					contentLabelStr = cause == 26 ? ClientSingleton.getInstance().getString("AnsweredElsewhere") : null;
				} catch (JSONException e) {
					e.printStackTrace();
				}  
			}
			// no answeredElsewhere case
			if (contentLabelStr == null) {
				// trunks case
				if (ClientSingleton.getInstance().isChatWithTrunks() && !isNotification) {
					// Trunk mode builds the label from the caller/called pair; notifications skip
					// it and get the standard label.
					Pair<String, String> pair = null;
					try {
						pair = JsonMessageParser.getCallerCalled(messageInfo.getContent(), messageInfo.getStatus());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A null pair, or one left null by a parse failure, falls back to the standard
					// label built from the caller.
					if (pair == null) {
						contentLabelStr = getCallTypeLabel(messageInfo, sender);
					} else {
						// The pair's value is shown as a contact name when one matches, else raw;
						// e.g. a value "200" with no matching contact gives the call_to_with_trunk
						// text plus " 200", and an empty value gives "".
						String callerTrunk = getSender(pair.getValue());
						if (callerTrunk == null)
							callerTrunk = pair.getValue();
						contentLabelStr = callerTrunk !=null && !callerTrunk.isEmpty() ? ClientSingleton.getInstance().getString("call_to_with_trunk")+ " " + callerTrunk : "";
					}

				// standard case
				} else {
					contentLabelStr = getCallTypeLabel(messageInfo, sender);
				}				
			}
		} else if (messageInfo.getType() != 2
				&& (messageInfo.getType() != 20 || !messageInfo.getContent().contains("content\":\""))) {
			// Reached for every type except 2, and for type 20 only when the content lacks a
			// "content":" tag; those cases go to the file-name branch below.
			contentLabelStr = messageInfo.getContent();
			// JSON holding number and text fields, or any type-20 content reaching here, is
			// reduced to its text field: hasTag chooses the parser's extractor, otherwise
			// JSONObject is tried, with the parser as fallback when that throws.
			if ((contentLabelStr.contains("number\":\"") && contentLabelStr.contains("text\":\"")) || (messageInfo.getType() == 20 && !contentLabelStr.contains("content\":\""))) {
				// json content here. we should check it
				String text = "";
				if (JsonMessageParser.hasTag(contentLabelStr, "text\":\"")) {
					text = JsonMessageParser.getJsonText(contentLabelStr);
				} else {
					try {
						JSONObject json = new JSONObject(contentLabelStr);
						text = json.getString("text");
					} catch (JSONException e) {
						ClientSingleton.toLog("MessageInfoCellLabels", "ERROR: message id " + messageInfo.getId() + " message : " + e.getLocalizedMessage());
						text = JsonMessageParser.getJsonText(contentLabelStr);
					}
				}
				contentLabelStr = text;
			} else if (messageInfo.getType() == 10) {
				// Type 10 cuts everything from the first '<' on and then adds a localized prefix;
				// status 9 selects the phone keys, and in the info keys status 1 or 2 selects the
				// key without the trailing underscore.
				if (contentLabelStr.contains("<")) {
					// remove xml end
					contentLabelStr = contentLabelStr.substring(0, contentLabelStr.indexOf("<")).trim();
				}
				if (messageInfo.getStatus() == 9) {
					contentLabelStr = ClientSingleton.getInstance().getString(messageInfo.getStatus() != 1 && messageInfo.getStatus() != 2 
							? "chat_contact_phone_" : "chat_contact_phone") + ": " + contentLabelStr;
				} else {
					contentLabelStr = ClientSingleton.getInstance().getString(messageInfo.getStatus() != 1 && messageInfo.getStatus() != 2 
							? "chat_contact_info_" : "chat_contact_info") + ": " + contentLabelStr;
				}
			} else if (messageInfo.getType() == 3 || messageInfo.getType() == 4) {
				// Type 3 prefixes the added text; type 4 gives only the left text when the content
				// is empty, and the removed text followed by the content otherwise.
				if (messageInfo.getType() == 3) {
					contentLabelStr = ClientSingleton.getInstance().getString("chat_user_added") + " " + contentLabelStr;
				}else if (messageInfo.getType() == 4) {
					if (contentLabelStr.isEmpty()) {
						contentLabelStr = ClientSingleton.getInstance().getString("chat_user_left");
					} else {
						contentLabelStr = ClientSingleton.getInstance().getString("chat_user_removed")+ " " + contentLabelStr;
					}
				}
			} else {
				// Any other type is shown exactly as stored.
				contentLabelStr = messageInfo.getContent();
			}
		} else {
			// removing the sender prefix from the start of the file name
			AtomicReference<String> aString = new AtomicReference<String>(messageInfo.getContent());
			// The name sits in an AtomicReference because the lambdas below must reassign it. For
			// type 20 the JSON content field replaces the raw content, and unparsable JSON falls
			// back to the parser's own extractor.
			if (messageInfo.getType() == 20) {
				try {
					JSONObject jo = new JSONObject(messageInfo.getContent());
					if (jo.has("content"))
						aString.set(jo.getString("content"));
				} catch (JSONException e1) {
					e1.printStackTrace();
					aString.set(JsonMessageParser.getJsonContent(messageInfo.getContent()));
				}
			}
			// Without a client connector the name comes back unstripped. If it contains the user's
			// own ID or display name, only the user's prefixes are tried, the name form first and
			// then the ID form; otherwise every contact is tried the same way.
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->{
				if((clientConnector.getUserId() != null && aString.get().contains(clientConnector.getUserId())) || aString.get().contains(clientConnector.getUserInfo(false).toString())) {
					if (!checkFileContent(aString, clientConnector.getUserInfo(false), true)) {
						checkFileContent(aString, clientConnector.getUserInfo(false), false);
					}
				} else {
					// Each checkFileContent call may also strip a leading numeric segment, so
					// several such segments can go across the loop; an exception for one contact
					// is logged and the loop moves on.
					ClientSingleton.getInstance().getContactInfoStream().forEach(ci -> {
						try {
							if (!checkFileContent(aString, ci, true)) {
								checkFileContent(aString, ci, false);
							}
						} catch (Exception e) {
							ClientSingleton.toLog("MessageInfoCellLabel", "Error setContentLabel: " + e.getMessage());
						}
					});
				}
			});
			contentLabelStr = aString.get();
		} 
		return contentLabelStr;
	} 
	
	/**
	 * Get dedicated call type content String
	 * @param messageInfo
	 * @param sender
	 * @return
	 */
	private static String getCallTypeLabel(MessageInfo messageInfo, String sender) {
		String contentLabelStr;
		// Status 5 or 12 gives the call_from text, or call_missed plus sms_from when isLostCall
		// holds; any other status gives call_to. A null or empty sender gives "" in every case,
		// e.g. status 6 with sender "X" gives the call_to text plus " X".
		if (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 12) {
			boolean lostCall = messageInfo.getType() == 8 && isLostCall(messageInfo);
			contentLabelStr = sender !=null && !sender.isEmpty() ? (lostCall ? ClientSingleton.getInstance().getString("call_missed") + " " + ClientSingleton.getInstance().getString("sms_from"): ClientSingleton.getInstance().getString("call_from")) + " " + sender : "";
		} else {
			contentLabelStr = sender !=null && !sender.isEmpty() ? ClientSingleton.getInstance().getString("call_to") + " " + sender : "";
		}
		return contentLabelStr;
	}
	
	/**
	 * Search and replace sender inside file name (string) if contain any information about: contact, sender / reciver, contact mail
	 * @param aString
	 * @param ci
	 * @param checkName
	 * @return
	 */
	private static boolean checkFileContent(AtomicReference<String> aString, ContactInfo ci, boolean checkName) {
		// A contact without a user ID returns false before any change, so the numeric fallback
		// below does not run for it either.
		if (ClientSingleton.getInstance().getUserID(ci) == null) {
			return false;
		}
		StringBuilder build = new StringBuilder();
		// Builds "<display name>-" when checkName is true, or "<user id>-" otherwise; replace
		// removes every occurrence, not only a leading one.
		build.append(checkName ? ci.toString() : ClientSingleton.getInstance().getUserID(ci)).append("-");
		if (aString.get().contains(build.toString())) {
			aString.set(aString.get().replace(build.toString(), ""));
			return true;
		} else {
			// Fallback: if the text before the first '-' is at least 20 characters and parses as a
			// float, it and the dash are dropped, e.g. "12345678901234567890-a.pdf" becomes
			// "a.pdf". The method returns true only when it changed the string.
			int indexOf = -1;
			if ((indexOf = aString.get().indexOf("-")) != -1) {
				String sub = aString.get().substring(0, indexOf);
				if (sub.length() >= 20) {
					try {
						Float.parseFloat(sub);
						aString.set(aString.get().substring(indexOf + 1));
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Get sender name and its call duration - for CALL content
	 * @param cellData
	 * @return
	 */
	public static Pair<String, Integer> getSenderName(MessageInfo cellData) {
		// Type 8 goes to getCallPair, which can return null; other types pair the sender name with
		// a duration of 0.
		Pair<String, Integer> pair = null;
		if (cellData.getType() == 8)
			pair = getCallPair(cellData);
		else {
			pair = new Pair<String, Integer>(getSender(cellData), 0);
		}
		return pair;
	}
	
	/**
	 * Get sender name for non CALL content
	 * @param messageInfo
	 * @return
	 */
	public static String getSender(MessageInfo messageInfo) {
		String name = "";
		// Own messages, judged by status, get the my_message text; others are looked up by sender
		// ID, which yields null when no contact matches and "" when there is no connector.
		if (isISendTheMessage(messageInfo)) {
			name = ClientSingleton.getInstance().getString("my_message");
		} else {
			Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
			if (clientConnector.isPresent()) {
				name = getSender(messageInfo.getSenderId());
			}
		}
		return name;
	}
	
	/**
	 * Get message sender  
	 * @param senderId
	 * @return
	 */
	private static String getSender(String senderId) {
		// Returns the display name of the first contact whose user ID equals senderId, or null
		// when none matches or there is no connector; the AtomicReference carries the result out
		// of the lambda.
		AtomicReference<String> name = new AtomicReference<String>();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			List<ContactInfo> contacts  = ClientSingleton.getInstance().getContactInfoStream()
				.filter(ci -> senderId.equals(ClientSingleton.getInstance().getUserID(ci)))
				.collect(Collectors.toList());
			if (!contacts.isEmpty()) {
				name.set(contacts.get(0).toString());
			}
		});
		return name.get();
	}
	
	/**
	 * Get call duration by pair - called party and call duration
	 * @param messageInfo
	 * @return
	 */
	private  static Pair<String, Integer> getCallPair(MessageInfo messageInfo) {
		Pair<String, Integer> pair = null;
		int duration = 0;
		// A null pair from the parser raises a NullPointerException that is caught here, which
		// leaves pair null and duration 0.
		try {
			pair = JsonMessageParser.getMessageString(messageInfo.getContent(), messageInfo.getStatus(), true);
			duration = pair.getValue();
		} catch (NullPointerException | JSONException e) {
			e.printStackTrace();
		}
		if (!ClientSingleton.getInstance().isChatWithTrunks()) {
			// && binds before ||: without trunks, status 5 always gets the call_incoming label and
			// status 6 gets call_outgoing only with a nonzero duration; any other status keeps the
			// parser's pair.
			if (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 6 && duration != 0) {
				pair = new Pair<String, Integer>(ClientSingleton.getInstance().getString(messageInfo.getStatus() == 5
						? "call_incoming" : "call_outgoing"), duration);
			}
		} else {
			Pair<String, String> pr = null;

			try {
				pr = JsonMessageParser.getCallerCalled(messageInfo.getContent(), messageInfo.getStatus());
				// With trunks and no caller/called pair, the label is incoming for status 5 and
				// outgoing for any other status; otherwise the pair's key is named through the
				// contacts, or shown raw. A JSONException keeps the parser's pair.
				if (pr == null) {
					pair = new Pair<String, Integer>(ClientSingleton.getInstance().getString(messageInfo.getStatus() == 5
							? "call_incoming" : "call_outgoing"), duration);	
				} else {
					String sender = getSender(pr.getKey());
					pair = new Pair<String, Integer>(ClientSingleton.getInstance().getString("call_from_with_trunk")+ " " 
							+ (sender == null ? pr.getKey() : sender), duration);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pair;
	}
	
	/**
	 * Get sender background color
	 * @param messageInfo
	 * @return
	 */
	public static String getBaseBackgroundColor(MessageInfo messageInfo) {
		// The values end in ';' so they can be appended straight into a style string; own messages
		// and status 6 get the first value.
		return (isISendTheMessage(messageInfo) || messageInfo.getStatus() == 6) ?  "#dce0ec;" : "white;";
	}

	/**
	 * Get MessageInfo cell background style 
	 * @param cellData
	 * @param lostCall
	 * @return style
	 */
	public static String getCellBackground(MessageInfo cellData, boolean lostCall) {
		return getCellBackground(cellData, lostCall, false);
	}
	
	/**
	 * Get MessageInfo cellBackground style, optionally as comment
	 * @param cellData
	 * @param lostCall
	 * @param isComment
	 * @return
	 */
	public static String getCellBackground(MessageInfo cellData, boolean lostCall, boolean isComment) {
		// Mail-send needs bit 32 set and bit 16 clear: code 32 or 33 qualifies, code 48 does not.
		// Such cells ignore lostCall and isComment.
		boolean isMailSend = (cellData.getCode() & 32) != 0 && (cellData.getCode() & 16) == 0;
		if (isMailSend) {
			return getEmailBackground(cellData);
		}
		String background_style = "";
		if (lostCall) {
			// Lost calls take a themed color filled into the template by formatedString; the
			// top-left radius is 0 in every variant here.
			String lostCallColor = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_MISSED_CALL_BACKGROUND);
			background_style = Theme.getInstance().formatedString("-fx-background-color: %s;"
					+ "-fx-border-radius: 0  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+" "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+"  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+";\n"
					+ "-fx-background-radius: 0 "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+"  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+"  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+";", lostCallColor);
		} else {
			String inBackgroundColor = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_INCOMING_MESSAGE_BACKGROUND);
			String outBackgroundColor = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_OUTGOING_MESSAGE_BACKGROUND);
			String backgroundColor;

			// Type 8 picks its color by status 6 rather than by ownership, comments use a fixed
			// color per theme, and other messages follow isISendTheMessage.
			if (cellData.getType() == 8) {
				backgroundColor = cellData.getStatus() == 6 ? outBackgroundColor : inBackgroundColor;
			} else if (isComment) {
				backgroundColor = Theme.getInstance().isDarkTheme() ? "#a8a285" : "#fff3bd";
			} else {
				backgroundColor = isISendTheMessage(cellData) ? outBackgroundColor : inBackgroundColor;
			}

			background_style = "-fx-background-color: " + backgroundColor + ";-fx-border-radius: 0  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+" "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+"  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+";\n"
					+ "-fx-background-radius: 0 "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+"  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+"  "+Constants.CHAT_MESSAGE_BACKGROUND_RADIUS+";";
		}
		return background_style;
	}
	
	/**
	 * Check if its lost call
	 * @param cellData
	 * @return
	 */
	public static boolean isLostCall(MessageInfo cellData) {
		// && binds before ||: status 12 counts as lost whatever the cause, while status 5 counts
		// only with zero duration and a cause code other than 26.
		return cellData.getType() == 8 
				&& (cellData.getStatus() == 12 || (cellData.getStatus() == 5 && cellData.getCallDuration() == 0)
						&& cellData.getCallCauseCode() != 26);
	}
	
	/**
	 * MessageInfoCell background style - for email notification / change
	 * @param cellData
	 * @return
	 */
	private static String getEmailBackground(MessageInfo cellData) {
		String background_style = "";
		// Code exactly 32, or status 1 with any other code, gets the first style; every other case
		// gets the second.
		if (cellData.getCode() == 32
				|| (cellData.getStatus() == 1 && cellData.getCode() != 32)) {
			background_style = "-fx-background-color: #ffb0b0;-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
		} else {
			background_style = "-fx-background-color: #dce0ec;-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
		}
		return background_style;
	}

	public static String getCellBackgroundColor(MessageInfo cellData, boolean lostCall) {
		// Same choice as getBaseBackgroundColor without the trailing ';', except that lost calls
		// override it.
		String backgroundStyle = "";
		if (lostCall) {
			backgroundStyle = "#ffb0b0";
		} else {
			backgroundStyle =(isISendTheMessage(cellData) || cellData.getStatus() == 6) ? "#dce0ec" : "white";
		}
		return backgroundStyle;
	}

	public static String getCellTextFill(boolean lostCall) {
		return lostCall ? "-fx-text-fill: #e65d5d;" : "-fx-text-fill: #252b40;"; 
	}

	public static Color getCellTextColor(MessageInfo cellData, boolean lostCall) {
		Color color;
		// Lost calls share the incoming-message color; only own messages and status 6 get the
		// other one. getCellTextFill below returns the same choice as a hex string.
		if (lostCall) {
			color = Color.valueOf("#656a7c"); 
		} else {
			color = (isISendTheMessage(cellData) || cellData.getStatus() == 6) ? Color.valueOf("#242b42") : Color.valueOf("#656a7c");
		}
		return color;
	}
	
	public static String getCellTextFill(MessageInfo cellData, boolean lostCall) {
		String color;
		if (lostCall) {
			color = "#656a7c"; 
		} else {
			color = (isISendTheMessage(cellData) || cellData.getStatus() == 6) ? "#242b42" : "#656a7c";
		}
		return color;
	}
	
	public static String getArrowPngPath(MessageInfo cellData, boolean lostCall) {
		String arrowPngPath = "";
		// For type 8, status 12 or lostCall gives the missed arrow; otherwise status 5 is inbound
		// and anything else outbound. Other types follow ownership. Every result is under
		// tab/calls/.
		if (cellData.getType() == 8) {
			if (cellData.getStatus() == 12 || lostCall) {// lost call
				arrowPngPath = "arrow_missed.png";
			} else {
				arrowPngPath = cellData.getStatus() == 5 ?  "arrow_inc.png" : "arrow_out.png";
			}
		} else {
			arrowPngPath = isISendTheMessage(cellData) ? "arrow_out.png" : "arrow_inc.png";
		}
		return "tab/calls/" + arrowPngPath;
	}

	public static String getArrowPngPath(LineInfo cellData) {
		String arrowPngPath = "";
		// A null line yields "" rather than a path.
		if (cellData != null) {
			arrowPngPath = cellData.isInbound() ? "arrow_inc.png" : "arrow_out.png";
			arrowPngPath = "tab/calls/" + arrowPngPath;
		}
		return arrowPngPath;
	}
	
	public static boolean hasRecordFile(MessageInfo messageInfo) {
		// True only when the content parses as JSON with a string "file" entry; parse or type
		// errors are printed and give false.
		JSONObject json = null;
		String file = null;
		try {
			json = new JSONObject(messageInfo.getContent());
			if(json.has("file"))
				file = json.getString("file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return file != null ;
	}
	
	public static int getCallCause(MessageInfo messageInfo) {
		JSONObject json = null;
		// -1 stands for content with no cause key or content that does not parse.
		int callCause = -1;
		try {
			json = new JSONObject(messageInfo.getContent());
			if(json.has("cause"))
				callCause = json.getInt("cause");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return callCause;
	}

	public static boolean isLink(MessageInfo msgInfo) {
		// File messages never count as links, whatever their content.
		if (msgInfo instanceof FileInfo) {
			return false;
		}
		return isLink(msgInfo.getContent());
	}
	
	public static boolean isLink(String content) {
		return !content.startsWith("{\"number\":") && (content.contains("http://") || content.contains("https://") || (content.contains("www.") && !content.contains("=www.") && !content.contains("-www.")));
	}

	public static boolean isISendTheMessage(MessageInfo cellData) {
		// Ownership comes from the status alone: -1, -3, 0, 3 and 4 count as sent by the user.
		boolean sendByMe =  cellData.getStatus() == -1 || cellData.getStatus() == -3 ||
				cellData.getStatus() == 0 || cellData.getStatus() == 3 || cellData.getStatus() == 4;
		return sendByMe;
	}

	// remove leading underscores and 20 digit uid prefixes from file name
	public static String checkFileName(String name) {
		// Null, names without '-' and names of 21 characters or fewer come back unchanged.
		if (name != null && name.contains("-") && name.length() > 21) {
			String retVal = name;
			// Leading underscores go only while more than 5 characters remain.
			while (retVal.startsWith("_") && retVal.length() > 5) {
				retVal = retVal.startsWith("_") ? retVal.substring(1) : retVal;
			}
			// Each pass drops 20 digits plus the character after them; e.g.
			// "12345678901234567890-12345678901234567890-a_report.pdf" loses both prefixes to give
			// "a_report.pdf". The loop stops at the first prefix that is not all digits, or once
			// the name is 21 characters or shorter.
			while (retVal.contains("-") && retVal.length() > 21) {
				String uidPrefix = retVal.substring(0, 20);
				if (!uidPrefix.matches("\\d*")) {
					break;
				} else {
					retVal = retVal.substring(21);
				}
			}
			return retVal;
		} else {
			return name;
		}
	}
}
