/*
 * Exercises the JPEG helpers against small DICOM files under src/test/resources: when
 * attemptToConvertStream2Jpg converts and when it returns the very input object, what dicom2Jpg
 * refuses, how its output size depends on the object's size, and which pairs pruning keeps. Each
 * test builds fresh streams through dicomStream and decodes JPEG results with ImageIO so that
 * pixel values can be checked.
 */
package gov.va.med.imaging.router.util;

import static gov.va.med.imaging.exchange.enums.ImageFormat.*;
import static gov.va.med.imaging.exchange.enums.ImageQuality.*;
import static org.junit.Assert.*;

import gov.va.med.imaging.exchange.business.ImageFormatQuality;
import gov.va.med.imaging.exchange.business.ImageFormatQualityList;
import gov.va.med.imaging.exchange.conversion.exceptions.ImageConversionCompressionException;
import gov.va.med.imaging.exchange.storage.ByteBufferBackedImageInputStream;
import gov.va.med.imaging.exchange.storage.ByteBufferBackedObject;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ConvertDicomStreamToJpegTest
{
	/**
	 * A heap buffer sized exactly to the file keeps getBuffer().array() usable and equal to the
	 * file's bytes; the position left at the end after put does not matter to reads.
	 */
	private static ByteBufferBackedImageInputStream dicomStream(String name) throws Exception
	{
		byte[] bytes = Files.readAllBytes(Paths.get("src/test/resources", name));
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		buffer.put(bytes);
		return new ByteBufferBackedImageInputStream(buffer, bytes.length);
	}

	/**
	 * Keeps argument order, which matters because list equality compares element by element.
	 */
	private static ImageFormatQualityList list(ImageFormatQuality... pairs)
	{
		ImageFormatQualityList list = new ImageFormatQualityList();
		list.addAll(Arrays.asList(pairs));
		return list;
	}

	// The test images hold a horizontal gradient of x * 16 in 8 bits (x * 256 + y in 12 bits).
	private static void assertGradient(BufferedImage image)
	{
		assertEquals(16, image.getWidth());
		assertEquals(16, image.getHeight());
		// An 8-bit component size means a 12-bit source must have been reduced rather than passed
		// through.
		assertEquals(8, image.getColorModel().getComponentSize(0));
		// Only row 8 is sampled, with 8 levels of tolerance for JPEG loss: column 15 must read 240
		// give or take 8.
		for (int x = 0; x < 16; x++)
			assertEquals(x * 16, image.getRaster().getSample(x, 8, 0), 8);
	}

	@Test
	public void convertsToJpegWhenJpegAloneIsAsked() throws Exception
	{
		ImageFormatQualityList jpegAlone = list(new ImageFormatQuality(JPEG, DIAGNOSTIC));
		// Converts even though the request asks DIAGNOSTIC and the stream is REFERENCE, so
		// differing qualities alone do not prevent conversion.
		assertGradient(ImageIO.read(ConvertDicomStreamToJpeg.attemptToConvertStream2Jpg("grey8", jpegAlone, REFERENCE, DICOM, dicomStream("grey8.dcm"))));
	}

	@Test
	public void forwardsStreamAsItIsOtherwise() throws Exception
	{
		ImageFormatQualityList jpegAlone = list(new ImageFormatQuality(JPEG, REFERENCE));
		ByteBufferBackedImageInputStream in = dicomStream("grey8.dcm");
		// Each call changes one condition from the converting case and expects the same object
		// back: two requested pairs, a THUMBNAIL request, a THUMBNAIL stream, and a stream that is
		// not DICOM.
		assertSame(in, ConvertDicomStreamToJpeg.attemptToConvertStream2Jpg("several", list(new ImageFormatQuality(JPEG, REFERENCE), new ImageFormatQuality(DICOM, REFERENCE)), REFERENCE, DICOM, in));
		assertSame(in, ConvertDicomStreamToJpeg.attemptToConvertStream2Jpg("thumbnail asked", list(new ImageFormatQuality(JPEG, THUMBNAIL)), REFERENCE, DICOM, in));
		assertSame(in, ConvertDicomStreamToJpeg.attemptToConvertStream2Jpg("thumbnail stream", jpegAlone, THUMBNAIL, DICOM, in));
		assertSame(in, ConvertDicomStreamToJpeg.attemptToConvertStream2Jpg("not dicom", jpegAlone, REFERENCE, JPEG, in));
		ByteBufferBackedImageInputStream noPixels = dicomStream("nopixel.dcm");
		// Without pixel data the conversion cannot succeed, yet the call must return the input
		// rather than throw.
		assertSame(noPixels, ConvertDicomStreamToJpeg.attemptToConvertStream2Jpg("failing", jpegAlone, REFERENCE, DICOMJPEG, noPixels));
	}

	@Test
	public void dicom2JpgReducesTwelveBitsToEight() throws Exception
	{
		// The 12-bit samples are x*256+y, so column 3 holds 768 to 783; expecting about 48 means
		// keeping the top 8 of the 12 bits.
		assertGradient(ImageIO.read(ConvertDicomStreamToJpeg.dicom2Jpg(dicomStream("grey12.dcm").toBufferedObject(), DIAGNOSTICUNCOMPRESSED)));
	}

	@Test
	public void dicom2JpgRefusesThumbnailAndMissingPixelData() throws Exception
	{
		ByteBufferBackedObject grey8 = dicomStream("grey8.dcm").toBufferedObject();
		// THUMBNAIL is refused even for a readable 8-bit image.
		assertThrows(ImageConversionCompressionException.class, () -> ConvertDicomStreamToJpeg.dicom2Jpg(grey8, THUMBNAIL));
		ByteBufferBackedObject noPixels = dicomStream("nopixel.dcm").toBufferedObject();
		// A missing Pixel Data element must surface as this exception type, with the phrase in its
		// message.
		ImageConversionCompressionException e = assertThrows(ImageConversionCompressionException.class, () -> ConvertDicomStreamToJpeg.dicom2Jpg(noPixels, DIAGNOSTIC));
		assertTrue(e.getMessage(), e.getMessage().contains("Invalid modality, no pixel data"));
	}

	@Test
	public void referenceQualityDropsAboveOneMegabyte() throws Exception
	{
		ByteBufferBackedObject small = dicomStream("grey8.dcm").toBufferedObject();
		// Zeros after the data set read as empty elements of 8 bytes each.
		ByteBuffer padded = ByteBuffer.allocate(small.getSize() + 1048576);
		// Copies all of the small array, leaving 1048576 zero bytes after it and pushing the
		// object past 1 MB.
		padded.put(small.getBuffer().array());
		int smallJpeg = ConvertDicomStreamToJpeg.dicom2Jpg(small, REFERENCE).toBufferedObject().getSize();
		int bigJpeg = ConvertDicomStreamToJpeg.dicom2Jpg(new ByteBufferBackedObject(padded, padded.capacity()), REFERENCE).toBufferedObject().getSize();
		// The pixels are the same in both objects, so the smaller JPEG for the padded object shows
		// that a lower quality was used for the same REFERENCE request.
		assertTrue(bigJpeg < smallJpeg);
	}

	@Test
	public void pruneKeepsFirstAcceptablePairPerMime()
	{
		ImageFormatQualityList requested = list(new ImageFormatQuality(JPEG, THUMBNAIL), new ImageFormatQuality(DICOM, THUMBNAIL),
				new ImageFormatQuality(JPEG, REFERENCE), new ImageFormatQuality(DICOMJPEG, REFERENCE), new ImageFormatQuality(DICOM, DIAGNOSTIC));
		// Traced in request order: JPEG/THUMBNAIL is kept as the first image/jpeg pair;
		// DICOM/THUMBNAIL is dropped, so it counts as unacceptable; JPEG/REFERENCE repeats
		// image/jpeg; DICOMJPEG/REFERENCE is the first kept application/dicom pair;
		// DICOM/DIAGNOSTIC repeats that MIME type.
		assertEquals(list(new ImageFormatQuality(JPEG, THUMBNAIL), new ImageFormatQuality(DICOMJPEG, REFERENCE)),
				ConvertDicomStreamToJpeg.pruneRequestListToAcceptableFormats(requested));
	}
}
