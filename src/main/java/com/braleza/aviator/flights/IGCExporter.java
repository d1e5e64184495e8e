package com.braleza.aviator.flights;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a flight in the IGC text format: the A record, H records and one B record per fix. No G
 * record is written.
 */
public class IGCExporter {
	private static final String CRLF = "\r\n";

	/**
	 * Returns null when the flight has no fix.
	 */
	public static String export(Flight flight) {
		Position start = flight.getStart();
		if (start == null) return null;

		SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		int index = flight instanceof Flight2 ? ((Flight2) flight).index : 1;
		Config cfg = Aviator.instance.cfg;

		StringBuilder igc = new StringBuilder();
		igc.append("AXXX000").append(CRLF);
		igc.append("HFDTEDATE:").append(date.format(start.time))
				.append(String.format(Locale.US, ",%02d", index)).append(CRLF);
		igc.append("HFPLTPILOTINCHARGE:").append(cfg.pilotName).append(CRLF);
		igc.append("HFGTYGLIDERTYPE:").append(cfg.gliderType).append(CRLF);
		igc.append("HFCCLCOMPETITIONCLASS:").append(cfg.faiClass).append(CRLF);
		for (Segment segment : flight.getSegments()) {
			for (Position p : segment.getPath()) {
				igc.append('B').append(time.format(p.time))
						.append(coordinate(p.pos.latitude, 2, 'N', 'S'))
						.append(coordinate(p.pos.longitude, 3, 'E', 'W'))
						.append('A')
						.append(String.format(Locale.US, "%05d%05d", Aviator.instance.pressureSensorAvailable() ? Math.round(p.getPressAlt()) : 0, Math.round(p.alt)))
						.append(CRLF);
			}
		}
		return igc.toString();
	}

	/**
	 * Returns false when the flight has no fix or the file cannot be written.
	 */
	public static boolean export(File file, Flight flight) {
		String igc = export(flight);
		if (igc == null) return false;
		try (FileWriter w = new FileWriter(file)) {
			w.write(igc);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Degrees, then minutes with three decimals without the point, then the hemisphere: 49.5 with
	 * 2 digits gives "4930000N".
	 */
	private static String coordinate(double value, int degreeDigits, char positive, char negative) {
		char hemisphere = value < 0 ? negative : positive;
		long thousandths = Math.round(Math.abs(value) * 60000);
		return String.format(Locale.US, "%0" + degreeDigits + "d%05d%c",
				thousandths / 60000, thousandths % 60000, hemisphere);
	}
}
