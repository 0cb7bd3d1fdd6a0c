// Stand-in for com.amap.api.services.help.InputtipsQuery (AMap search SDK): the city is not used by the stand-in.
package com.amap.api.services.help;

public class InputtipsQuery {
	final String keyword;

	public InputtipsQuery(String keyword, String city) {
		this.keyword = keyword;
	}
}
