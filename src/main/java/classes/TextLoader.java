package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextLoader {
	private static final Random random = new Random();

	// An .fpi pack: byte set count; per set: byte image count; per image: short width, short height, int colour.
	// Only the images whose numbers are in indices are made; the art is a flat placeholder colour.
	static Image[][] loadImageSets(final String path, final short[] indices) throws IOException {
		final DataInputStream in = new DataInputStream(TextLoader.class.getResourceAsStream(path));
		final Image[][] sets = new Image[in.readByte()][];
		for(int s = 0; s < sets.length; s++) {
			sets[s] = new Image[in.readByte()];
			for(int i = 0; i < sets[s].length; i++) {
				final short w = in.readShort(), h = in.readShort();
				final int colour = in.readInt();
				for(int k = 0; k < indices.length; k++) {
					if(indices[k] == i) {
						sets[s][i] = Image.createImage(w, h);
						final Graphics g = sets[s][i].getGraphics();
						g.setColor(colour);
						g.fillRect(0, 0, w, h);
					}
				}
			}
		}
		in.close();
		return sets;
	}

	static int randomInRange(final int low, final int highExclusive) {
		return low + randomBelow(highExclusive - low);
	}

	static int randomBelow(final int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}
}
