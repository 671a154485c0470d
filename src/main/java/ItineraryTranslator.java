/*
 * Reads pasted reservation-system flight lines, rewrites each as a fixed-width text row and an
 * HTML table row with airport codes replaced by city names, and heads both with the airlines
 * involved. The constructor builds the Swing panel, then loads two bundled CSV resources into maps
 * keyed by IATA code, which translation later consults; a failed read ends the process. Translate
 * fills the right-hand text area and the htmlOutput field. Clear empties both panes. Copy puts a
 * Transferable on the system clipboard that serves those two results as HTML or plain text.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * GUI tool to translate itineraries from the cryptic reservation system format to something
 * that is a little more human-readable and suitable for sharing with others.
 * <p>
 * Airport and airline information is loaded from bundled data files; only airports and active
 * airlines with IATA codes are used for translation.
 */

public class ItineraryTranslator extends JPanel {
	private static final String VERSION = "1.5";
	private static final String AIRLINE_DATA = "airlines.dat";
	private static final String AIRPORT_DATA = "airports-extended.dat";

	private JEditorPane editorPane;
	private JTextArea textArea;

	/**
	 * Only active airlines with a non-null IATA code are stored; a later row with the same code
	 * replaces an earlier one.
	 */
	private Map<String, Airline> airlineMap;
	/**
	 * Holds every parsed airport with a non-null IATA code, with later duplicates overwriting
	 * earlier ones; after loading, isMultiAirportCity is set on each entry.
	 */
	private Map<String, Airport> airportMap;

	/**
	 * HTML result of the last translation, served by the clipboard's HTML flavor; it stays null
	 * until Translate is first pressed and is not reset by Clear.
	 */
	private String htmlOutput;


	private class Airport {
		int id;
		String name;
		String city;
		boolean isMultiAirportCity;
		String country;
		String iataCode;
		String icaoCode;
		double lat;
		double lon;
		int altitude;
		double timezoneOffset;
		String daylightSavings;
		String timezone;
		String type;
		String source;
	}


	private class Airline {
		int id;
		String name;
		String alias;
		String iataCode;
		String icaoCode;
		String callsign;
		String country;
		boolean isActive;
	}


	/**
	 * Splits on commas that lie outside double quotes by toggling a flag at each quote, so "A,B",C
	 * gives two words with the quotes still attached. The final character is never tested and
	 * always ends up in the last word.
	 */
	private String[] getCommaSeparatedWords(String str) {
		List<String> list = new ArrayList<>();
		boolean outsideQuotes = true;
		int w0 = 0;

		for (int i = 0; i < str.length() - 1; i++) {
			if (str.charAt(i) == ',' && outsideQuotes) {
				list.add(str.substring(w0, i));
				w0 = i + 1;
			} else if (str.charAt(i) == '"') {
				outsideQuotes = !outsideQuotes;
			}
		}
		list.add(str.substring(w0));

		return list.toArray(new String[0]);
	}


	/**
	 * Converts each word by the file's conventions: \N becomes null, a quoted word loses all its
	 * quote marks, and anything else is parsed as an Integer first, then as a Double. For example
	 * 1,"Name",\N,3.5 gives [1, "Name", null, 3.5]. An unquoted word that is not a number throws.
	 */
	private Object[] getCommaSeparatedValues(String str) {
		String[] words = getCommaSeparatedWords(str);
		Object[] list = new Object[words.length];

		for (int i = 0; i < words.length; i++) {
			if (words[i].equals("\\N")) {
				list[i] = null;
			} else if (words[i].startsWith("\"")) {
				list[i] = words[i].replaceAll("\"", "");
			} else {
				Number number = null;

				try {
					number = Integer.parseInt(words[i]);
				} catch (NumberFormatException e) {
				}

				if (number == null) {
					try {
						number = Double.parseDouble(words[i]);
					} catch (NumberFormatException e) {
					}
				}

				if (number == null) {
					throw new RuntimeException("Illegal CSV value: " + words[i]);
				}

				list[i] = number;
			}
		}

		return list;
	}


	/**
	 * Returns null unless the row has exactly eight fields, which lets the loader skip malformed
	 * lines. Field order follows the data file's columns, and only "Y" in the last column counts
	 * as active.
	 */
	private Airline createAirline(String str) {
		Airline airline = null;
		Object[] data = getCommaSeparatedValues(str);

		if (data.length == 8) {
			airline = new Airline();

			int n = 0;
			airline.id = ((Number)data[n++]).intValue();
			airline.name = (String)data[n++];
			airline.alias = (String)data[n++];
			airline.iataCode = (String)data[n++];
			airline.icaoCode = (String)data[n++];
			airline.callsign = (String)data[n++];
			airline.country = (String)data[n++];
			airline.isActive = ((String)data[n++]).equals("Y");
		}

		return airline;
	}


	/**
	 * Needs exactly fourteen fields, otherwise returns null. Numeric columns are read through
	 * Number, so either Integer or Double values work. The timezone offset alone tolerates a \N
	 * value and stays 0.0 in that case, while n is still advanced so the following columns stay
	 * aligned.
	 */
	private Airport createAirport(String str) {
		Airport airport = null;
		Object[] data = getCommaSeparatedValues(str);

		if (data.length == 14) {
			airport = new Airport();

			int n = 0;
			airport.id = ((Number)data[n++]).intValue();
			airport.name = (String)data[n++];
			airport.city = (String)data[n++];
			airport.country = (String)data[n++];
			airport.iataCode = (String)data[n++];
			airport.icaoCode = (String)data[n++];
			airport.lat = ((Number)data[n++]).doubleValue();
			airport.lon = ((Number)data[n++]).doubleValue();
			airport.altitude = ((Number)data[n++]).intValue();
			if (data[n] != null)
				airport.timezoneOffset = ((Number)data[n]).doubleValue();
			n++;
			airport.daylightSavings = (String)data[n++];
			airport.timezone = (String)data[n++];
			airport.type = (String)data[n++];
			airport.source = (String)data[n++];
		}

		return airport;
	}


	/**
	 * Hands each line, without its terminator, to the consumer in file order, using the platform
	 * default charset.
	 */
	private void readDataFile(InputStream stream, Consumer<String> consumer) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		String line;

		while ((line = in.readLine()) != null) {
			consumer.accept(line);
		}
	}


	public ItineraryTranslator() {
		super(new BorderLayout());

		int width = 1000;
		int height = 400;
		setPreferredSize(new Dimension(width, height));

		editorPane = new JEditorPane();
		textArea = new JTextArea();
		textArea.setEditable(false);

		Font font0 = textArea.getFont();
		Font font1 = new Font(Font.MONOSPACED, font0.getStyle(), font0.getSize() - 1);
		editorPane.setFont(font1);
		textArea.setFont(font1);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				new JScrollPane(editorPane), new JScrollPane(textArea));
		// The divider starts 50 pixels left of the middle of the preferred 1000-pixel width, so
		// the input pane on the left is slightly narrower.
		splitPane.setDividerLocation(width / 2 - 50);
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(splitPane, BorderLayout.CENTER);

		JButton translateButton = new JButton("Translate");
		translateButton.addActionListener(ev -> performTranslation());
		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(ev -> clearTranslation());
		JButton copyButton = new JButton("Copy to clipboard");
		copyButton.addActionListener(ev -> copyTranslation());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(translateButton);
		buttons.add(clearButton);
		buttons.add(copyButton);
		add(buttons, BorderLayout.SOUTH);

		/*
		 * Routine housekeeping -- load the airport and airline information.
		 */

		airportMap = new HashMap<>();

		try {
			// The resource name is resolved relative to this class's package, so the data files
			// must be packaged beside the class.
			readDataFile(getClass().getResourceAsStream(AIRPORT_DATA), line -> {
				Airport airport = createAirport(line);
				if (airport != null && airport.iataCode != null) {
					airportMap.put(airport.iataCode, airport);
				}
			});
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		System.out.println("Found " + airportMap.size() + " IATA airport codes to use");

		// Are there multiple airports in the same city?

		HashMap<String, Integer> map = new HashMap<>();

		for (Airport airport : airportMap.values()) {
			// Airports count as one city only if city, country and timezone all match. The key is
			// a plain concatenation, so two entries such as London, United Kingdom, Europe/London
			// share a key and both get flagged.
			String city = airport.city + airport.country + airport.timezone;
			Integer count = map.get(city);
			if (count == null) {
				map.put(city, 1);
			} else {
				map.put(city, count + 1);
			}
		}

		for (Airport airport : airportMap.values()) {
			String city = airport.city + airport.country + airport.timezone;
			if (map.get(city) > 1) {
				airport.isMultiAirportCity = true;
			}
		}

		// Counts the keys that map to more than one airport; this count is only printed.
		long n = map.entrySet().stream().filter(ent -> ent.getValue() > 1).count();
		System.out.println("Found " + n + " cities with multiple airports");

		// Now do the airlines

		airlineMap = new HashMap<>();

		try {
			readDataFile(getClass().getResourceAsStream(AIRLINE_DATA), line -> {
				Airline airline = createAirline(line);
				// Inactive airlines and those without an IATA code are skipped, so their codes
				// stay untranslated in the heading.
				if (airline != null && airline.isActive && airline.iataCode != null) {
					airlineMap.put(airline.iataCode, airline);
				}
			});
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		System.out.println("Found " + airlineMap.size() + " IATA airline codes to use");
	}


	/**
	 * Clipboard payload offering HTML and plain text. Each getTransferData call reads htmlOutput
	 * and the text area as they are at that moment; any other flavor yields null.
	 */
	private class TranslatedOutput implements Transferable {

		private DataFlavor[] flavors = { DataFlavor.selectionHtmlFlavor, DataFlavor.stringFlavor };

		@Override
		public Object getTransferData(DataFlavor flavor) {
			String data = null;

			if (flavor.equals(DataFlavor.selectionHtmlFlavor)) {
				data = htmlOutput;
			} else if (flavor.equals(DataFlavor.stringFlavor)) {
				data = textArea.getText();
			}

			return data;
		}


		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}


		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			boolean found = false;

			for (DataFlavor flav : flavors) {
				if (flavor.equals(flav)) {
					found = true;
					break;
				}
			}

			return found;
		}

	}



	private void copyTranslation() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Clipboard clip = tk.getSystemClipboard();

		clip.setContents(new TranslatedOutput(), null);
	}


	private void clearTranslation() {
		editorPane.setText(null);
		textArea.setText(null);
	}


	/**
	 * Appends the IATA code only when the city has several airports, e.g. London/LHR rather than
	 * London, so rows stay unambiguous.
	 */
	private String getAirportLocation(Airport airport) {
		String location = airport.city;

		if (airport.isMultiAirportCity) {
			location += "/" + airport.iataCode;
		}

		return location;
	}


	private void performTranslation() {
		String itinerary = editorPane.getText();
		StringBuffer sb = new StringBuffer();
		Formatter fmt = new Formatter(sb);
		StringBuffer html = new StringBuffer();
		Formatter hfmt = new Formatter(html);

		html.append("<table>\n");

		// Expects a numbered segment line, e.g. " 1 UA 123 Y 15MAR SFOJFK HK1  800A  420P  E MO":
		// airline UA, flight 123, date 15MAR, airports SFOJFK, start 800A, end 420P, plus a space,
		// days MO. Lines that do not match are dropped from the output.
		Pattern ptn = Pattern.compile(
				"^[ 0-9.]+(?<airline>[A-Z0-9]{2})[ ]+(?<flight>[0-9]+)[ ]*[A-Z][ ]+(?<date>[0-9]{2}[A-Z]{3})[ ]+(?<airports>[A-Z]{6})[ ]+[A-Z0-9]+[ ]+(?<start>[0-9]+[AP])[ ]+(?<end>[0-9]+[AP])(?<plus>[ +])[ *E]+(?<days>[A-Z/]+).*$");

		for (String line : itinerary.split("\n")) {
			if (line.indexOf("OPERATED BY") == -1) { // skip "OPERATED BY" lines
				Matcher m = ptn.matcher(line);

				if (m.find()) {
					String airline = m.group("airline");
					String flight = m.group("flight");
					String date = m.group("date");
					String airports = m.group("airports");
					String start = m.group("start");
					String end = m.group("end");
					String plus = m.group("plus");
					String days = m.group("days");

					String orig = airports.substring(0, 3);
					String dest = airports.substring(3, 6);

					Airport ori = airportMap.get(orig);
					Airport des = airportMap.get(dest);

					String origin = orig;
					String destination = dest;

					// Unless both codes are known, the text row keeps the six-letter pair such as
					// SFOJFK unsplit, while the HTML row still shows the two codes in separate
					// cells.
					if (ori != null && des != null) {
						origin = getAirportLocation(ori);
						destination = getAirportLocation(des);
						airports = origin + " - " + destination;
					}

					// The plus character is printed directly after the end time with no space
					// between them.
					fmt.format("%2s %4s %5s %-35s %5s %5s%s %-5s\n", airline, flight, date, airports,
							start, end, plus, days);

					hfmt.format("<tr>\n" + "<td>%s</td>\n" + "<td style=\"text-align: right; whitespace: nowrap;\">%s</td>\n"
							+ "<td>%s</td>\n" + "<td>%s</td>\n" + "<td>%s</td>\n"
							+ "<td style=\"text-align: right; whitespace: nowrap;\">%s</td>\n"
							+ "<td style=\"text-align: right; whitespace: nowrap;\">%s</td>\n" + "<td>%s</td>\n"
							+ "<td>%s</td>\n" + "</tr>\n",
							airline, flight, date, origin, destination, start, end, plus, days);
				}
			}
		}

		html.append("</table>\n");

		// Get a list of airlines, but sorted by iata code so it will be consistent

		Pattern codePtn = Pattern.compile("^[A-Z0-9]{2}", Pattern.MULTILINE);
		Matcher codeMatcher = codePtn.matcher(sb);

		Set<String> codes = new TreeSet<>();
		while (codeMatcher.find()) {
			codes.add(codeMatcher.group().trim());
		}

		List<Airline> airlines = new ArrayList<>();

		for (String code : codes) { // retrieve in correct order
			Airline airline = airlineMap.get(code);
			if (airline != null) {
				airlines.add(airline);
			}
		}

		// Joins names with commas and an ampersand before the last, e.g. three airlines give "A, B
		// & C", two give "A & B" and one gives just "A". The alias is preferred over the full
		// name.
		StringBuffer names = new StringBuffer();

		for (int i = 0; i < airlines.size(); i++) {
			Airline airline = airlines.get(i);

			if (i > 0) {
				if (i == airlines.size() - 1) {
					names.append(" & ");
				} else {
					names.append(", ");
				}
			}

			names.append(airline.alias != null ? airline.alias : airline.name);
		}

		// The heading is inserted only after the code scan above, so its own first characters are
		// never mistaken for an airline code; when no airline is known, neither output gets a
		// heading.
		if (names.length() != 0) {
			html.insert(0, "<p>" + names + "</p>\n");

			names.append("\n");
			sb.insert(0, names);
		}

		textArea.setText(sb.toString());

		htmlOutput = html.toString();
	}


	public static void main(String[] args) {
		// The frame is built on the calling thread, and only setVisible is handed to the event
		// dispatch thread; closing the window ends the process.
		JFrame frame = new JFrame("Itinerary Translator v" + VERSION);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				System.exit(0);
			}
		});

		frame.setContentPane(new ItineraryTranslator());

		frame.pack();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.setVisible(true);
			}
		});
	}
}
