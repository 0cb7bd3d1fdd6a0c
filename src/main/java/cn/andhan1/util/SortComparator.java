package cn.andhan1.util;

import java.util.Comparator;
import java.util.HashMap;

/** Orders bike rows by their "dist", nearest first. */
public class SortComparator implements Comparator<HashMap<String, String>> {
	public int compare(HashMap<String, String> a, HashMap<String, String> b) {
		return Double.compare(Double.parseDouble(a.get("dist")), Double.parseDouble(b.get("dist")));
	}
}
