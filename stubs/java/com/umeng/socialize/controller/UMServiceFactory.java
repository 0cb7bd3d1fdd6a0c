// Stands in for Umeng share (com.umeng.socialize), an outside service like sign-in or ads that is not rebuilt.
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
