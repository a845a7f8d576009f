package classes;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

final class TextUtil {
	// A UTF-8 text resource, lines split at '\n'.
	static String[] readText(final String resource) throws Exception {
		final InputStream in = TextUtil.class.getResourceAsStream(resource);
		final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		final StringBuffer text = new StringBuffer();
		int c;
		while((c = reader.read()) != -1) {
			if(c != '\r') text.append((char)c);
		}
		reader.close();
		return split(text.toString(), '\n');
	}

	// A text resource wrapped to the width of the screen.
	static String[] readLines(final String resource, final BitmapFont font) throws Exception {
		final String[] text = readText(resource);
		final Vector lines = new Vector();
		for(int i = 0; i < text.length; i++) {
			final String[] wrapped = wrap(text[i], 118, font);
			for(int k = 0; k < wrapped.length; k++) lines.addElement(wrapped[k]);
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static String[] wrap(final String text, final int width, final BitmapFont font) {
		final Vector lines = new Vector();
		final String[] words = split(text, ' ');
		String line = "";
		for(int i = 0; i < words.length; i++) {
			final String longer = line.length() == 0 ? words[i] : line + " " + words[i];
			if(line.length() > 0 && font.stringWidth(longer) > width) {
				lines.addElement(line);
				line = words[i];
			} else {
				line = longer;
			}
		}
		lines.addElement(line);
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static boolean inRange(final short value, final short low, final short high) {
		return value >= low && value <= high;
	}

	private static String[] split(final String text, final char separator) {
		final Vector parts = new Vector();
		int start = 0, end;
		while((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
