/*
 * Builds a GPX 1.1 document as one string from a TripSession. It writes a metadata block first,
 * then one wpt per mark, then a single trkseg holding every trace point. Names and distance text
 * go through escape, while coordinates are formatted by coord.
 */
package com.tortavan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GPX-экспорт записи поездки: метки как {@code wpt} (со временем фиксации, если оно есть),
 * трасса — одним {@code trkseg}.
 */
final class TripGpx {
	private TripGpx() {
	}

	static String toGpx(TripSession s) {
		// The capacity is only a sizing hint: 256 chars for the header plus about 56 per trace
		// point.
		StringBuilder b = new StringBuilder(256 + s.trace().size() * 56);
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		b.append("<gpx version=\"1.1\" creator=\"TortaVan\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		// The name uses the default time zone, while the metadata time is always UTC via isoUtc.
		String name = escape("Заезд " + fileStamp(s.startMs(), TimeZone.getDefault()));
		b.append("  <metadata><name>").append(name).append("</name><time>")
				.append(isoUtc(s.startMs())).append("</time></metadata>\n");
		for (TripSession.Mark m : s.marks()) {
			b.append("  <wpt lat=\"").append(coord(m.lat)).append("\" lon=\"").append(coord(m.lon)).append("\">");
			// A mark with timeMs of zero or less gets no time element.
			if (m.timeMs > 0) b.append("<time>").append(isoUtc(m.timeMs)).append("</time>");
			// Mark number 0 is labelled as the start; other marks use TripSession.shown.
			b.append("<name>").append(escape(m.number == 0 ? "Старт" : "№" + TripSession.shown(m.number))).append("</name>");
			// The distance is in km with three decimals and a decimal comma, from TripFormat.
			b.append("<desc>").append(escape(TripFormat.distance(m.totalAtMarkM, TripFormat.Unit.KM, 3))).append("</desc></wpt>\n");
		}
		List<double[]> trace = s.trace();
		// An empty trace produces no trk element at all.
		if (!trace.isEmpty()) {
			b.append("  <trk><name>").append(name).append("</name><trkseg>\n");
			for (double[] p : trace)
				b.append("    <trkpt lat=\"").append(coord(p[0])).append("\" lon=\"").append(coord(p[1])).append("\"/>\n");
			b.append("  </trkseg></trk>\n");
		}
		b.append("</gpx>\n");
		return b.toString();
	}

	/** Имя файла «trip-ГГГГММДД-ЧЧММ.gpx» по времени старта. */
	static String fileName(TripSession s, TimeZone tz) {
		return "trip-" + fileStamp(s.startMs(), tz) + ".gpx";
	}

	private static String fileStamp(long ms, TimeZone tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US);
		f.setTimeZone(tz);
		return f.format(new Date(ms));
	}

	/** ISO-8601 в UTC, `Z` на конце. */
	static String isoUtc(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	private static String coord(double v) {
		// Locale.US keeps a dot as the decimal separator on any device locale; for example, 55.5
		// becomes 55.5000000.
		return String.format(Locale.US, "%.7f", v);
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other char as is.
	 */
	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<':
					b.append("&lt;");
					break;
				case '>':
					b.append("&gt;");
					break;
				case '&':
					b.append("&amp;");
					break;
				case '"':
					b.append("&quot;");
					break;
				case '\'':
					b.append("&apos;");
					break;
				default:
					b.append(c);
					break;
			}
		}
		return b.toString();
	}
}
