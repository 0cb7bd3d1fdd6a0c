// Stands in for the Alipay payment SDK, a billing service not rebuilt: answers unpaid unless a test sets it paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static boolean paid;

	public PayTask(Activity activity) {
	}

	/** Only tests call this: true makes pay answer paid (9000). */
	public static void setPaidForTest(boolean p) {
		paid = p;
	}

	public String pay(String orderInfo, boolean showLoading) {
		return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
				: "resultStatus={6001};memo={未支付};result={}";
	}
}
