/*
 * Parses a shoutcast status page into six counters and an optional title. parse builds a fresh
 * instance or returns null, while empty() always returns the same shared instance.
 */
package com.mivorio.dev662530.app850641;

/**
 * The status line of a shoutcast server (its 7.html page):
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String streamTitle = "";

	/** The one instance that stands for "no status known"; callers compare with ==. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}

	/** Null when the page is not the seven-field line. */
	static ShoutcastInfo parse(String page) {
		// Tags are stripped first; the limit 7 keeps commas in the title, so "3,1,5,100,2,128,A,
		// B" gives the title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Six numeric fields are needed; exactly six leaves the title empty.
		if (fields.length < 6)
			return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// One non-numeric field rejects the whole line.
			return null;
		}
		if (fields.length == 7)
			info.streamTitle = fields[6].trim();
		return info;
	}
}
