// Example of the library's use: answers one image request for a DICOM file and writes what comes back.
import gov.va.med.imaging.exchange.business.ImageFormatQuality;
import gov.va.med.imaging.exchange.business.ImageFormatQualityList;
import gov.va.med.imaging.exchange.enums.ImageFormat;
import gov.va.med.imaging.exchange.enums.ImageQuality;
import gov.va.med.imaging.exchange.storage.ByteBufferBackedImageInputStream;
import gov.va.med.imaging.router.util.ConvertDicomStreamToJpeg;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class ConvertExample
{
	/**
	 * Reads the whole DICOM file into a heap buffer, asks for a conversion accepting every format
	 * named from the fifth argument on, and copies whichever stream comes back to the output file,
	 * replacing any file already there.
	 */
	public static void main(String[] args) throws Exception
	{
		// At least one accepted format must follow the four fixed arguments; names must match the
		// enum constants exactly, since valueOf throws IllegalArgumentException for, say, jpeg in
		// lower case.
		if (args.length < 5) {
			System.out.println("usage: ConvertExample <DICOM file> <stream ImageFormat> <ImageQuality> <output file> <accepted ImageFormat>...");
			return;
		}
		byte[] dicom = Files.readAllBytes(Paths.get(args[0]));
		ByteBuffer buffer = ByteBuffer.allocate(dicom.length);
		buffer.put(dicom);
		ByteBufferBackedImageInputStream in = new ByteBufferBackedImageInputStream(buffer, dicom.length);

		// This one quality is used both for the stream and for every accepted pair.
		ImageQuality quality = ImageQuality.valueOf(args[2]);
		ImageFormatQualityList acceptList = new ImageFormatQualityList();
		for (int i = 4; i < args.length; i++)
			acceptList.add(new ImageFormatQuality(ImageFormat.valueOf(args[i]), quality));
		String kept = "";
		for (ImageFormatQuality pair : ConvertDicomStreamToJpeg.pruneRequestListToAcceptableFormats(acceptList))
			kept += " " + pair.getImageFormat() + "/" + pair.getImageQuality();
		System.out.println("Pairs that may be answered:" + (kept.isEmpty() ? " none" : kept));

		// The full list goes in; the pruned one above is only printed.
		ByteBufferBackedImageInputStream out = ConvertDicomStreamToJpeg.attemptToConvertStream2Jpg(args[0], acceptList, quality, ImageFormat.valueOf(args[1]), in);
		long size = Files.copy(out, Paths.get(args[3]), StandardCopyOption.REPLACE_EXISTING);
		// out == in holds when the input comes back unconverted, and since nothing has read from
		// it, the copy starts at byte 0.
		System.out.println((out == in ? "Forwarded as it was: " : "Converted to JPEG: ") + args[3] + " (" + size + " bytes)");
	}
}
