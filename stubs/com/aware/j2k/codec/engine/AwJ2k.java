// Stand-in for the proprietary codec, a native library that no registry serves. It reads the pixel data of a
// DICOM Part 10 object (native, or JPEG / JPEG 2000 encapsulated and decoded by ImageIO) and writes it as a
// JPEG with ImageIO. Only the members that the library calls are here.
package com.aware.j2k.codec.engine;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class AwJ2k
{
	private static final int TAG_TRANSFER_SYNTAX = 0x00020010;
	private static final int TAG_SAMPLES_PER_PIXEL = 0x00280002;
	private static final int TAG_ROWS = 0x00280010;
	private static final int TAG_COLUMNS = 0x00280011;
	private static final int TAG_BITS_ALLOCATED = 0x00280100;
	private static final int TAG_BITS_STORED = 0x00280101;
	private static final int TAG_PIXEL_DATA = 0x7FE00010;
	private static final int TAG_ITEM = 0xFFFEE000;
	private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
	// Explicit VRs whose length takes 4 bytes after 2 reserved ones
	private static final List<String> LONG_LENGTH_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
	private static final int JPEG_OUTPUT_TYPE = 71;

	private int width;
	private int height;
	private int bands;
	private int bpp;
	private int[] samples;
	private int outputDepth;
	private int jpegQuality = 75;

	public static void AwJ2kEnableErrorProtectionMode(boolean enable)
	{
		// Nothing to protect here: the stand-in decodes no code stream of its own.
	}

	public void AwJ2kSetInputImage(byte[] image, int length) throws AwJ2kException
	{
		if (length < 132 || !"DICM".equals(new String(image, 128, 4, StandardCharsets.US_ASCII)))
			throw new AwJ2kException("AW_J2K_ERROR_INVALID_IMAGE: not a DICOM Part 10 object");
		try {
			readDataSet(image, ByteBuffer.wrap(image, 0, length).order(ByteOrder.LITTLE_ENDIAN));
		} catch (IOException | RuntimeException e) {
			throw new AwJ2kException("AW_J2K_ERROR_UNREADABLE_IMAGE: " + e);
		}
	}

	/**
	 * Takes the image attributes and Pixel Data from the top level of the data set, after
	 * group 0002 in explicit VR little endian; elements inside sequences are passed over.
	 */
	private void readDataSet(byte[] image, ByteBuffer data) throws AwJ2kException, IOException
	{
		Map<Integer, Integer> values = new HashMap<Integer, Integer>();
		String transferSyntax = "";
		int pixelOffset = -1;
		byte[] fragments = null;
		int depth = 0;  // nesting in undefined-length sequences and items
		int pos = 132;
		while (pos < data.limit() && fragments == null) {
			int tag = tagAt(data, pos);
			int length;
			pos += 4;
			if (tag >>> 16 == 0xFFFE) {
				// item or delimiter: no VR in any transfer syntax
				length = data.getInt(pos);
				pos += 4;
				if (tag == TAG_ITEM && length != -1)
					pos += length;
				else
					depth += (tag == TAG_ITEM) ? 1 : -1;
				continue;
			}
			if (tag >>> 16 == 0x0002 || !IMPLICIT_VR_LITTLE_ENDIAN.equals(transferSyntax)) {
				boolean longLength = LONG_LENGTH_VRS.contains(new String(image, pos, 2, StandardCharsets.US_ASCII));
				length = longLength ? data.getInt(pos + 4) : data.getShort(pos + 2) & 0xffff;
				pos += longLength ? 8 : 4;
			} else {
				length = data.getInt(pos);
				pos += 4;
			}
			if (length == -1) {
				if (tag == TAG_PIXEL_DATA && depth == 0)
					fragments = joinFragments(image, data, pos);
				else
					depth++;
				continue;
			}
			if (depth == 0 && tag == TAG_TRANSFER_SYNTAX)
				transferSyntax = new String(image, pos, length, StandardCharsets.US_ASCII).trim();
			else if (depth == 0 && tag == TAG_PIXEL_DATA)
				pixelOffset = pos;
			else if (depth == 0 && length >= 2)
				values.put(tag, data.getShort(pos) & 0xffff);
			pos += length;
		}

		if (fragments != null) {
			BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(fragments));
			if (decoded == null)
				throw new AwJ2kException("AW_J2K_ERROR_UNSUPPORTED_FORMAT: no decoder for the encapsulated pixel data");
			Raster raster = decoded.getRaster();
			width = raster.getWidth();
			height = raster.getHeight();
			bands = raster.getNumBands();
			samples = raster.getPixels(0, 0, width, height, (int[])null);
			bpp = values.getOrDefault(TAG_BITS_STORED, raster.getSampleModel().getSampleSize(0));
		} else if (pixelOffset >= 0) {
			width = values.get(TAG_COLUMNS);
			height = values.get(TAG_ROWS);
			bands = values.getOrDefault(TAG_SAMPLES_PER_PIXEL, 1);
			int bitsAllocated = values.get(TAG_BITS_ALLOCATED);
			if (bitsAllocated != 8 && bitsAllocated != 16)
				throw new AwJ2kException("AW_J2K_ERROR_UNSUPPORTED_FORMAT: " + bitsAllocated + " bits allocated");
			bpp = values.getOrDefault(TAG_BITS_STORED, bitsAllocated);
			samples = new int[width * height * bands];
			for (int i = 0; i < samples.length; i++) {
				int sample = (bitsAllocated == 8) ? data.get(pixelOffset + i) & 0xff : data.getShort(pixelOffset + 2 * i) & 0xffff;
				samples[i] = sample & ((1 << bpp) - 1);
			}
		} else {
			throw new AwJ2kException("AW_J2K_ERROR_INVALID_IMAGE: the object holds no Pixel Data");
		}
	}

	/**
	 * Joins the fragments of encapsulated pixel data, leaving out the offset table item, up to
	 * the sequence delimiter.
	 */
	private static byte[] joinFragments(byte[] image, ByteBuffer data, int pos)
	{
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		boolean offsetTable = true;
		while (tagAt(data, pos) == TAG_ITEM) {
			int length = data.getInt(pos + 4);
			if (!offsetTable)
				joined.write(image, pos + 8, length);
			offsetTable = false;
			pos += 8 + length;
		}
		return joined.toByteArray();
	}

	private static int tagAt(ByteBuffer data, int pos)
	{
		return (data.getShort(pos) & 0xffff) << 16 | (data.getShort(pos + 2) & 0xffff);
	}

	public int AwJ2kGetInputChannelBpp(int channel)
	{
		return bpp;
	}

	public void AwJ2kSetOutputComBitDepth(int component, int depth)
	{
		// The stand-in keeps one depth for every component (-1), the only form the library asks for.
		outputDepth = depth;
	}

	public void AwJ2kSetOutputJpegOptions(int quality)
	{
		jpegQuality = quality;
	}

	public void AwJ2kSetOutputType(int type) throws AwJ2kException
	{
		if (type != JPEG_OUTPUT_TYPE)
			throw new AwJ2kException("AW_J2K_ERROR_UNSUPPORTED_OUTPUT_TYPE: " + type);
	}

	public AwOutputImageValue AwJ2kGetOutputImage() throws AwJ2kException
	{
		int shift = (outputDepth > 0 && outputDepth < bpp) ? bpp - outputDepth : 0;
		if (bpp - shift > 8)
			throw new AwJ2kException("AW_J2K_ERROR_UNSUPPORTED_BIT_DEPTH: " + (bpp - shift) + " bits per sample for JPEG");
		try {
			BufferedImage output = new BufferedImage(width, height, (bands == 3) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
			int[] pixels = new int[samples.length];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = samples[i] >> shift;
			output.getRaster().setPixels(0, 0, width, height, pixels);

			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(jpegQuality / 100f);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageOutputStream out = ImageIO.createImageOutputStream(jpeg);
			writer.setOutput(out);
			writer.write(null, new IIOImage(output, null, null), param);
			writer.dispose();
			out.close();
			return new AwOutputImageValue(jpeg.toByteArray());
		} catch (IOException | RuntimeException e) {
			throw new AwJ2kException("AW_J2K_ERROR_ENCODE_FAILED: " + e);
		}
	}

	public void AwJ2kDestroy() throws AwJ2kException
	{
		samples = null;
	}
}
