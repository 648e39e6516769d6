package app.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a Bitmap as an uncompressed 24-bit BMP. A 14-byte file header and a 40-byte info header
 * come first, then the pixel rows from the bottom up.
 */
public class BitmapWriter {

	//Row alignment used when computing the padding of a row.
	private final int rowAlignment = 4;
	//Number of bytes per Pixel, being RGB, and being 3.
	private final int bytesPerPixel = 3;

	private boolean isRowEnd(final int width, final int pixelIndex) {
		return (pixelIndex + 1) % width == 0;
	}

	private boolean needsPadding(final int width) {
		return width % rowAlignment > 0;
	}

	/**
	 * Writes the low three bytes little-endian and drops alpha. For an ARGB int this gives blue,
	 * green, red, the byte order BMP stores.
	 */
	private byte[] int24ToBytes(final int i) {
		byte[] b = new byte[3];
		b[0] = (byte) (i & 0xFF);
		b[1] = (byte) ((i & 0xFF00) >> 8 );
		b[2] = (byte) ((i & 0xFF0000) >> 16 );
		return b;
	}

	/**
	 * Writes the value little-endian, as the BMP header fields require.
	 */
	private byte[] intToBytes(final int i) {
		byte[] b = new byte[4];
		b[0] = (byte) (i & 0xFF);
		b[1] = (byte) ((i & 0xFF00) >> 8);
		b[2] = (byte) ((i & 0xFF0000) >> 16);
		b[3] = (byte) ((i & 0xFF000000) >> 24 );
		return b;
	}

	private byte[] shortToBytes(short i) {
		byte[] b = new byte[2];
		b[0] = (byte) (i & 0xff);
		b[1] = (byte) ((i & 0xff00) >> 8);
		return b;
	}

	/**
	 * Returns false for a null bitmap, a null path or an IOException, and true once the file is
	 * written.
	 */
	public boolean saveAsBmp(Bitmap bitmap, String filePath) {
		if(bitmap == null) {
			return false;
		}
		if(filePath == null) {
			return false;
		}

		//  --  Calculate the parameters used in bmp
		final int width = bitmap.getWidth(), height = bitmap.getHeight();
		boolean hasPadding = false;
		int paddingBytesPerRow = 0;
		byte[] paddingByteBlock = null;
		if (needsPadding(width)) {
			hasPadding = true;
			paddingBytesPerRow = rowAlignment - (width * bytesPerPixel) % rowAlignment;
			paddingByteBlock = new byte[paddingBytesPerRow];
			for(int i = 0; i < paddingByteBlock.length; i ++) {
				paddingByteBlock[i] = (byte)0xff;
			}
		}

		final int pixelLength = width * height;
		int[] rgbArray = new int[pixelLength];
		final int byteImageSize = pixelLength * bytesPerPixel + (paddingBytesPerRow * height);

		/* fileSize = <size of bitmap file header> + <size of bitmap info header> + <size of image pixel> */
		final int byteFileSize =  54 + byteImageSize;

		//  --  Read pixels of the currently reading bitmap to the buffer.
		bitmap.getPixels(rgbArray, 0, width, 0, 0, width, height);

		// The whole file is built in one in-memory buffer before anything is written.
		ByteBuffer byteBuffer = ByteBuffer.allocate(byteFileSize);

		//  -- Write Bitmap file header to the file header in the beginning of the file.
		byteBuffer.put((byte) 66);                      //'B'
		byteBuffer.put((byte) 77);                      //'M'
		byteBuffer.put(intToBytes(byteFileSize));       //File size
		byteBuffer.put(shortToBytes((short) 0));        //Reserved
		byteBuffer.put(shortToBytes((short) 0));        //Reserved
		byteBuffer.put(intToBytes(54));                 //Offset of the pixel data

		//  --  Write Bitmap information in the file header.
		byteBuffer.put(intToBytes(40));                 //Header size
		byteBuffer.put(intToBytes(width));              //Width
		// A positive height marks the rows as stored bottom-up, which is why the loop below runs
		// from the last row to the first.
		byteBuffer.put(intToBytes(height));             //Height
		byteBuffer.put(shortToBytes((short) 1));        //Color planes
		byteBuffer.put(shortToBytes((short) 24));       //Bits per pixel
		byteBuffer.put(intToBytes(0));                  //Compression type (none)
		byteBuffer.put(intToBytes(byteImageSize));      //Image size
		byteBuffer.put(intToBytes(0));                  //Horizontal resolution
		byteBuffer.put(intToBytes(0));                  //Vertical resolution
		byteBuffer.put(intToBytes(0));                  //Colors used
		byteBuffer.put(intToBytes(0));                  //Important colors
		//  --  Write pixels to the BMP File, bottom row first.

		for(int i = height; i > 0; i --) {
			// Row i-1 spans rgbArray[(i-1)*width, i*width). With width 4 and height 2, indices
			// 4..7 are written first, then 0..3.
			final int rowBeginIndex = (i - 1) * width, rowEndIndex = i * width;//Pointers of the begin/end of a row.
			for(int j = rowBeginIndex; j < rowEndIndex; j ++) {
				byteBuffer.put(int24ToBytes(rgbArray[j]));
				if(hasPadding) {
					if(isRowEnd(width, j)) {
						byteBuffer.put(paddingByteBlock);
					}
				}

			}
		}

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(filePath);
			fileOutputStream.write(byteBuffer.array());
			fileOutputStream.close();
			// Nulling after a successful close keeps the finally block from closing the stream
			// twice. The finally block only closes it when writing failed.
			fileOutputStream = null;

		} catch (IOException e) {
			e.printStackTrace();
			return false;

		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
			}
		}

		return true;
	}

}
