// Stands in for Umeng share (com.umeng.socialize), an outside service like sign-in or ads that is not rebuilt.
package com.umeng.socialize.controller;

/** Holds the text the app would share. */
public class UMSocialService {
	private String shareContent;

	public void setShareContent(String text) {
		shareContent = text;
	}
}
