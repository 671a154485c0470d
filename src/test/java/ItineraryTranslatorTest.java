/*
 * Drives an ItineraryTranslator panel through its Swing components, as a user would. setUp builds
 * a fresh panel before each test and locates its editor pane and text area by walking the
 * component tree. translate puts text in the editor pane, clicks Translate and reads back the text
 * area. The tests check the translated text, clearing, the clipboard contents, the window opened
 * by main, and codes that stay untranslated.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class ItineraryTranslatorTest {
	/**
	 * Three segment lines plus an OPERATED BY continuation line; the expected output has only
	 * three rows, one per segment.
	 */
	private static final String ITINERARY =
			" 1 BA 117 Y 15MAR LHRJFK HK1  1120A  210P  *SU  E\n"
			+ "     OPERATED BY BRITISH AIRWAYS\n"
			+ " 2 AA  33 Y 15MAR JFKLAX HK1   600P  915P  *SU  E\n"
			+ " 3 NH   5 Y 16MAR LAXHND HK1  1150A  420P+ *MO  E\n";

	private ItineraryTranslator panel;
	private JEditorPane editorPane;
	private JTextArea textArea;


	@Before
	public void setUp() {
		panel = new ItineraryTranslator();
		editorPane = find(panel, JEditorPane.class, null);
		textArea = find(panel, JTextArea.class, null);
	}


	/**
	 * Depth-first search that returns the first match in child order, or null if none. When text
	 * is given, the match is cast to JButton, so text is only passed together with JButton.class.
	 */
	private <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((JButton)component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container)component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}


	/**
	 * Relies on setUp having set editorPane and textArea.
	 */
	private String translate(String itinerary) {
		editorPane.setText(itinerary);
		find(panel, JButton.class, "Translate").doClick();
		return textArea.getText();
	}


	@Test
	public void translateShowsAirlineNamesAndCities() {
		// The header names the airlines in code order AA, BA, NH.
		assertEquals("American Airlines, British Airways & ANA All Nippon Airways\n"
				+ "BA  117 15MAR London/LHR - New York/JFK           1120A  210P  SU   \n"
				+ "AA   33 15MAR New York/JFK - Los Angeles           600P  915P  SU   \n"
				+ "NH    5 16MAR Los Angeles - Tokyo/HND             1150A  420P+ MO   \n", translate(ITINERARY));
	}


	@Test
	public void clearEmptiesBothPanes() {
		translate(ITINERARY);
		find(panel, JButton.class, "Clear").doClick();
		assertEquals("", editorPane.getText());
		assertEquals("", textArea.getText());
	}


	@Test
	public void copyPutsTextAndHtmlOnClipboard() throws Exception {
		String text = translate(ITINERARY);
		find(panel, JButton.class, "Copy to clipboard").doClick();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		assertEquals(text, clipboard.getData(DataFlavor.stringFlavor));
		String html = (String)clipboard.getData(DataFlavor.selectionHtmlFlavor);
		assertTrue(html.startsWith("<p>American Airlines, British Airways & ANA All Nippon Airways</p>\n<table>\n"));
		// Splitting on three tags yields four pieces, so subtracting one gives the row count, 3.
		assertEquals(3, html.split("<tr>").length - 1);
		assertTrue(html.contains("<td>Los Angeles</td>\n<td>Tokyo/HND</td>"));
	}


	@Test
	public void mainOpensWindow() throws Exception {
		ItineraryTranslator.main(new String[0]);
		// Waits until any work main queued on the event dispatch thread has run, so its frame
		// exists before the search.
		SwingUtilities.invokeAndWait(() -> {});
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().equals("Itinerary Translator v1.5") && frame.isVisible()) {
				assertTrue(((JFrame)frame).getContentPane() instanceof ItineraryTranslator);
				// Disposed so the window does not outlive the test.
				frame.dispose();
				return;
			}
		}
		throw new AssertionError("no window opened");
	}


	@Test
	public void codesNotInTheDataStayAsCodes() {
		// KEF is not in the data, ZZ neither, PA only as inactive, Sembawang has no IATA code
		assertEquals("ZZ  100 15MAR LHRKEF                               900A 1100A  SU   \n"
				+ "PA    1 16MAR Singapore - Hong Kong                800A 1200P  MO   \n",
				translate(" 1 ZZ 100 Y 15MAR LHRKEF HK1   900A 1100A  *SU  E\n"
						+ " 2 PA   1 Y 16MAR SINHKG HK1   800A 1200P  *MO  E\n"));
	}


	@Test
	public void inputWithoutSegmentsTranslatesToNothing() {
		// Neither empty input nor prose without segment lines produces any output, not even the
		// header line.
		assertEquals("", translate(""));
		assertEquals("", translate("Flight to London, Monday 15 March\n"));
	}
}
