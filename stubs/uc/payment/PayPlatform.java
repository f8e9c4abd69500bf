/*
 * Stand-in for the operator's billing service (uc.payment). There is no billing here: every
 * payment request is answered unpaid.
 */
package uc.payment;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PayPlatform {
	public static boolean launchPay(MIDlet midlet, Displayable back, String title, String appId1, String appId2, String appId3, String appId4, int price) {
		return false;
	}
}
