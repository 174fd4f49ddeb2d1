// Stand-in for ZBar's net.sourceforge.zbar.ImageScanner: decodes the frame's luminance plane with zxing instead of native ZBar.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	// ZBar scan density has no zxing counterpart; zxing always reads the whole frame.
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of symbols found (0 if none). */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (image.data == null || image.width <= 0 || image.height <= 0
				|| image.data.length < image.width * image.height) {
			return 0;
		}
		try {
			PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
					0, 0, image.width, image.height, false);
			Result r = reader.decode(new BinaryBitmap(new HybridBinarizer(src)));
			// At most one symbol is kept, so this returns 0 or 1, unlike ZBar, which reports every
			// code found in the frame.
			results.symbols.add(new Symbol(r.getText()));
		} catch (ReaderException e) {
			// nothing readable in this frame
		} finally {
			reader.reset();
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
