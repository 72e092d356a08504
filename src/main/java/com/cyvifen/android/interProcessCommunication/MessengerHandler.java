/*
 * Receives messages from another process and dispatches each one by its what code. Codes 1 and 2
 * record or clear the peer's reply Messenger and the main-process-ready flag. Other codes apply a
 * settings update, forward command lists, report a finished page, request a permission, record an
 * agreed replacement app, set the permanent block, call a method by reflection, or relay a log
 * line. Each code reads its payload from the Bundle under its own fixed keys. Any throwable from a
 * case is reported, and afterwards a code-6 acknowledgment is sent whenever the sender set arg2 to
 * 6.
 */
package com.cyvifen.android.interProcessCommunication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;

public class MessengerHandler extends Handler {
	
	/**
	 * Looks up the named class and the method it declares itself with exactly these parameter
	 * types, so inherited methods are not found. It makes that method accessible and invokes it
	 * with the given values. The Class object is passed as the receiver argument, which
	 * Method.invoke ignores when the method is static. Returns the method's result, or null after
	 * logging when the lookup or the call fails.
	 */
	public static Object invokeReflection(String classPath, String methodName, Class[] parameterTypes, Object[] parameterValues) {
		Object result = null;
		LogWorker.debug("ServiceHandler", "reflectionCall called - classname: " + classPath + ", methodName: " + methodName + ", parameterTypes: " + Arrays.toString(parameterTypes) + ",parameters: " + Arrays.toString(parameterValues));

		try {
			Class theClass = Class.forName(classPath);
			final Method func = theClass.getDeclaredMethod(methodName, parameterTypes);
			// setAccessible runs inside doPrivileged so that, if a security manager is installed,
			// the permission is checked against this code's protection domain rather than its
			// callers'.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					func.setAccessible(true);
					return null;
				}
			});

			result = func.invoke(theClass, parameterValues);
			LogWorker.debug("ServiceHandler", "handleMessage - REFLECT_FUNC - " + classPath + "." + methodName + " returned: " + result);
		} catch (InvocationTargetException e) {
			Log.e("mk_d : ServiceHandler", "reflectionCall got InvocationTargetException: " + Log.getStackTraceString(e));
		} catch (NoSuchMethodException e) {
			Log.e("mk_d : ServiceHandler", "reflectionCall got NoSuchMethodException: " + Log.getStackTraceString(e));
		} catch (IllegalAccessException e) {
			Log.e("mk_d : ServiceHandler", "reflectionCall got IllegalAccessException: " + Log.getStackTraceString(e));
		} catch (ClassNotFoundException e) {
			Log.e("mk_d : ServiceHandler", "reflectionCall got ClassNotFoundException: " + Log.getStackTraceString(e));
		} catch (Throwable e) {
			Log.e("mk_d : ServiceHandler", "reflectionCall got error: " + Log.getStackTraceString(e));
		}
		return result;
	}
	
	/**
	 * Static, so every handler instance shares it. It is set from the sender on code 1 and set
	 * back to null on code 2.
	 */
	static Messenger replyMessenger;

	@Override
	public void handleMessage(Message msg) {
		try {
			Bundle b = msg.getData();

			switch (msg.what) {

				case 1: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					// The sender's replyTo is kept as given and can be null if the sender did not
					// set one.
					replyMessenger = msg.replyTo;
                    InterProcessSettings.setMainProcessReady(true);
					break;
				}
				case 2: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					InterProcessSettings.setMainProcessReady(false);
                    replyMessenger = null;
					break;
				}
				case 4: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					// The payload is cast to InterProcessSettings, so any other payload type
					// throws ClassCastException, which the outer catch reports.
					SettingsPool.updateSetting((InterProcessSettings)MessengerService.getMessageData(msg));
					break;
				}

				case 5: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					ArrayList list = null;
					String packageToSendTo = null;

					// This inner try keeps a failed command send away from the outer reporter: it
					// is logged at level 2 with the list and target package instead, and the
					// acknowledgment in finally still runs.
					try {
                            list = (ArrayList) b.getSerializable("commands");
                            packageToSendTo = b.getString("packageToSendTo");
                            SendCommands.sendCommands(list, packageToSendTo);
                    } catch (Throwable e) {
						Utils.logWithLevel("ServiceHandler", "handleMessage " + MessengerService.getMessageName(msg.what) + " (" + list +
                                "," + packageToSendTo + ") got error: " + e, 2);
					}
					break;
				}

				case 7: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					// The payload holds two integers: the first is compared with 1 to give a flag
					// and the second is passed on as is, so [1, 42] calls
					// onWebSitePageFinished(true, 42). A missing list, or one with fewer than two
					// entries, throws, and the outer catch reports it.
					ArrayList<Integer> dataList = (ArrayList<Integer>) msg.getData().getSerializable("data");
					if (dataList == null)
						throw new Exception("ServiceHandler-handleMessage: no data");

					BlockerPopupService.onWebSitePageFinished(dataList.get(0) == 1, dataList.get(1));
					break;
				}

				case 8: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					String permission = b.getString("permission");
					boolean takeByAccessibility = b.getBoolean("takeByAccessibility");
					Utils.requestPermissionMainProcess(permission, takeByAccessibility);
					break;
				}

				case 9: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					String newReplacedApp = b.getString("appBlocked");
					AppsDetector.addReplacementAgreed(newReplacedApp);
					break;
				}

				case 10: {
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					String classPath = b.getString("class");
					String methodName = b.getString("method");
					// The type array and the value array arrive as separate serialized entries and
					// must line up position by position.
					Class[] parameterTypes = (Class[])b.getSerializable("parameterTypes");
					Serializable[] parameters = (Serializable[])b.getSerializable("parameters");
					invokeReflection(classPath, methodName, parameterTypes, parameters);
					break;
				}

				case 11: {
					// Relays a log line from the sub-process without first calling
					// logReceivedMessage; getInt yields 0 when logPriority is absent.
					String logTag = b.getString("logTag");
					String logMsg = b.getString("logMsg");
					int logPriority = b.getInt("logPriority");
					LogWorker.logFromSubProcess(logTag, logMsg, logPriority);
					break;
				}

				case 12: {
					// The block flag comes first, with reboot demand, prevention and blocking
					// reason all false and no command intent. A missing isActivePermanentBlock
					// reads as false and clears the block before the agreed app is recorded.
					AdminActivity.PermanentBlock.setPermanentBlock(b.getBoolean("isActivePermanentBlock"), false, false, false, null);
					MessengerService.logReceivedMessage("ServiceHandler", msg);
					String newReplacedApp = b.getString("appBlocked");
					AppsDetector.addReplacementAgreed(newReplacedApp);
					break;
				}
					
				default:
					// Handler's own handleMessage does nothing, so unknown codes are only
					// acknowledged.
					super.handleMessage(msg);

					break;

			}

		} catch (Throwable e) {
			// Steps of the failing case that come after the throw are skipped; the error is
			// reported at level 3 together with the message's Bundle.
			Utils.logAndReport(e, "ServiceHandler", "handleMessage " + MessengerService.getMessageName(msg.what) + " (" + msg.getData() +
                    ") got error: " + e, 3);

		} finally {
			// The acknowledgment is sent even when handling failed, and any error while sending it
			// is swallowed, so handleMessage itself never throws.
			try {
				// acknowledge the message when the sender asked for it
				if (msg.arg2 == 6) {
					Message ackMsg = MessengerService.obtainMessage(6);
					// Carrying the handled code in arg2 lets the sender match the acknowledgment
					// to the message it sent.
					ackMsg.arg2 = msg.what;
					MessengerService.sendMessage(ackMsg, false);
				}
			} catch (Throwable e) {
			}
		}

	}

}
