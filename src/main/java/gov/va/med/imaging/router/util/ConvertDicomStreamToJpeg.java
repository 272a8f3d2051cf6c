package gov.va.med.imaging.router.util;

import com.aware.j2k.codec.engine.AwJ2k;
import com.aware.j2k.codec.engine.AwJ2kException;
import com.aware.j2k.codec.engine.AwOutputImageValue;

import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.exchange.business.ImageFormatQuality;
import gov.va.med.imaging.exchange.business.ImageFormatQualityList;
import gov.va.med.imaging.exchange.conversion.exceptions.ImageConversionCompressionException;
import gov.va.med.imaging.exchange.conversion.exceptions.ImageConversionIOException;
import gov.va.med.imaging.exchange.conversion.exceptions.ImageConversionInvalidInputException;
import gov.va.med.imaging.exchange.enums.ImageFormat;
import gov.va.med.imaging.exchange.enums.ImageQuality;
import gov.va.med.imaging.exchange.storage.ByteBufferBackedImageInputStream;
import gov.va.med.imaging.exchange.storage.ByteBufferBackedObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConvertDicomStreamToJpeg
{

	private static Logger logger = LogManager.getLogger(ConvertDicomStreamToJpeg.class);

	public final static List<ImageFormat> acceptableThumbnailResponseTypes;  
	public final static List<ImageFormat> acceptableDicomObjectResponseTypes;

	private static int averageImageSize = 1048576;  // 1 megabyte
	private static int smallCompressQuality = 75;   // JPEG reference quality for small images
	private static int bigCompressQuality = 50;     // JPEG reference quality for large images

	public static final int bitDepth8bit = 8;       // Request 8-bit depth
	
	static {
		// Thumbnail requests may only be answered as JPEG; every other quality may be answered in
		// the four DICOM formats.
		acceptableThumbnailResponseTypes = new ArrayList<ImageFormat>(); 
		acceptableThumbnailResponseTypes.add(ImageFormat.JPEG);
		acceptableDicomObjectResponseTypes = new ArrayList<ImageFormat>();
		acceptableDicomObjectResponseTypes.add(ImageFormat.DICOM);
		acceptableDicomObjectResponseTypes.add(ImageFormat.DICOMJPEG);
		acceptableDicomObjectResponseTypes.add(ImageFormat.DICOMJPEG2000);
		acceptableDicomObjectResponseTypes.add(ImageFormat.DICOMPDF);
	}

	/**
	 * Method to convert a DICOM stream to a JPEG stream if the caller requests it
	 * in its List of accepted ImageFormats.  Otherwise the input stream is returned as is.
	 * 
	 * @param imageID
	 * @param webAppRequestAcceptList
	 * @param inputQuality
	 * @param streamFormat
	 * @param bbbInStream
	 * @return
	 * @throws MethodException
	 */
	public static ByteBufferBackedImageInputStream attemptToConvertStream2Jpg(
			String imageID, ImageFormatQualityList webAppRequestAcceptList, 
			ImageQuality inputQuality, ImageFormat streamFormat, 
			ByteBufferBackedImageInputStream bbbInStream) throws MethodException 
	{

		ByteBufferBackedImageInputStream bbbOutStream = null;

		ImageFormatQuality jpegRefFormatQuality = new ImageFormatQuality(ImageFormat.JPEG, ImageQuality.REFERENCE);
		ImageFormatQuality jpegDiagFormatQuality = new ImageFormatQuality(ImageFormat.JPEG, ImageQuality.DIAGNOSTIC);
		ImageFormatQuality jpegDiagUncFormatQuality = new ImageFormatQuality(ImageFormat.JPEG, ImageQuality.DIAGNOSTICUNCOMPRESSED);
		// Any of the three non-thumbnail JPEG qualities counts; a JPEG THUMBNAIL entry does not
		// trigger conversion.
		boolean jpegOnAcceptList = (webAppRequestAcceptList.contains(jpegRefFormatQuality) || 
				webAppRequestAcceptList.contains(jpegDiagFormatQuality) || 
				webAppRequestAcceptList.contains(jpegDiagUncFormatQuality)) ;

		// Only down-convert to JPEG if requested type requires it.
		// Convert a minimum BIT depth of 8 from any inputStream when requested...
		if ((inputQuality != ImageQuality.THUMBNAIL) && 
				(streamFormat == ImageFormat.DICOM || streamFormat == ImageFormat.DICOMJPEG || streamFormat == ImageFormat.DICOMJPEG2000) 
				&& jpegOnAcceptList) {

			// Single requested format + JPEG then we will down-convert to requested JPEG...  Multiple types requested
			// and JPEG included in that mix then we will return the stream in its original format...
			if (webAppRequestAcceptList.size() == 1) {       
				logger.debug("attemptConvert2JpgStream(" + imageID + ") - JPEG compression requested ...");
				ByteBufferBackedImageInputStream bbbJpgStream = null;
				// Starts as failed so that every exception path leaves it set; it is cleared only
				// after dicom2Jpg returns.
				boolean dicom2JpgFailed = true;
				String message = "";

				try {
					ByteBufferBackedObject bbbo = bbbInStream.toBufferedObject();
					bbbJpgStream = ConvertDicomStreamToJpeg.dicom2Jpg(bbbo, inputQuality);
					dicom2JpgFailed = false;
				} catch (IOException e1) {
					// handled below, dicom2JpgFailed stays set
				} catch (ImageConversionCompressionException icce) {
					message = "attemptConvert2JpgStream(" + imageID +") - ... Failed on dicom2Jpg Inputsream conversion -- forwarding stream as is ! < " + icce.getMessage() + " >";
				} finally {
					if (!dicom2JpgFailed){
						bbbOutStream = bbbJpgStream;
						logger.debug("attemptConvert2JpgStream(" + imageID +") - ... JPEG compression successfully Completed");

					} else {
						// A DICOM-family input that fails conversion is forwarded unchanged
						// instead of failing the request.
						if (ImageFormat.isDICOMFormat(streamFormat)) {
							logger.info(message);
							bbbOutStream = bbbInStream;
						} else {
							// An IOException leaves the message empty, so a default one is
							// supplied before throwing.
							if (message.isEmpty())
								message =  "attemptConvert2JpgStream(" + imageID +") - ... Failed on getting input Buffer for dicom2Jpg BBBO conversion ";
							logger.debug(message);
							throw new MethodException(message);
						}
					}
				}

			} else {
				// Multiple requested list types, includes JPEG so return inputStream as is... 
				bbbOutStream  = bbbInStream;
			}
		} else {
			// No dicom2Jpg conversion requested, so just return inputStream as is...
			bbbOutStream = bbbInStream;
		}
		return bbbOutStream;

	}

	/**
	 * DICOM to JPG conversion - calls jpegCompress to do the conversion 
	 * 
	 * Uses AwJ2k compress methods which entail:
	 * 
	 *   Lossless:    JPEG diagnostic and diagnosticuncompressed
	 *   Lossy    :   JPEG Reference
	 *   
	 *   Throws ImageConversionCompressionException if the compression fails,
	 *   any bad params are passed or the quality is THUMBNAIL
	 * @param inputStream
	 * @param inputQuality   //  Will be either JPEG.REFERENCE or .DIAGNOSTIC or .DIAGNOSTICUNCOMPRESSED
	 * @return jpgStream
	 * @throws ImageConversionCompressionException
	 */
	public static ByteBufferBackedImageInputStream dicom2Jpg(ByteBufferBackedObject inputStream, ImageQuality inputQuality) throws ImageConversionCompressionException 
	{
		ByteBufferBackedImageInputStream jpegStream = null;		
		
		// THUMBNAIL is the only quality refused; every other quality goes to jpegCompress.
		if (inputQuality != ImageQuality.THUMBNAIL) {

			// Input and I/O failures are rewrapped so callers only need to handle
			// ImageConversionCompressionException.
			try {
				jpegStream = jpegCompress(inputStream, inputQuality);				
			} catch (ImageConversionInvalidInputException icie) {
				throw new ImageConversionCompressionException("dicom2Jpg - Invalid input(s) to jpegCompress! ");
			} catch (ImageConversionIOException icio) {
				throw new ImageConversionCompressionException("dicom2Jpg - I/O  exception in jpegCompress! ");
			}
			
		} else {
			throw new ImageConversionCompressionException("Thumbnails are not accepted for DICOM to JPG conversion! ");
		}

		return jpegStream;
	}

	/**
	 *
	 * Compress a DICOM image into a JPEG stream.  Throws an
	 * ImageConversionCompressionException if the compression fails.
	 * 
	 */    
	private static ByteBufferBackedImageInputStream jpegCompress(ByteBufferBackedObject imageObject, ImageQuality inputQuality) 
			throws ImageConversionInvalidInputException, ImageConversionIOException, ImageConversionCompressionException 
	{

		if (imageObject == null) 
			throw new ImageConversionInvalidInputException("JpegCompress - Null input stream passed");

		// Buffer to hold the compressed output image
		ByteBuffer output;

		// initialize session for compression
		AwJ2k codec = null;
		String msg = "";
		ByteBufferBackedImageInputStream stream;

		try {
			codec = new AwJ2k();

			AwJ2k.AwJ2kEnableErrorProtectionMode(true);
			codec.AwJ2kSetInputImage(imageObject.getBuffer().array(), imageObject.getSize());
			// DIAGNOSTIC and DIAGNOSTICUNCOMPRESSED keep this default. The lossless/lossy label
			// below is derived by comparing against this same value.
			int jpegQuality = ImageQuality.DIAGNOSTIC.getCanonical();

			if (inputQuality == ImageQuality.REFERENCE) {
				// REFERENCE quality picks lossy settings by size; the boundary belongs to the
				// small case. A 1,048,576-byte object gets 75, a 2,000,000-byte object gets 50.
				jpegQuality = (imageObject.getSize() <= averageImageSize) ? smallCompressQuality : bigCompressQuality;
			} 

			// Query input image for bpp information (if supported).
			// If value is >8 then stipulate output requirement of 8bit BITDEPTH
			int bpp = codec.AwJ2kGetInputChannelBpp(0);
			// Deeper inputs, such as 12 or 16 bits per channel, are reduced to 8 bits for JPEG
			// output; 8-bit or shallower input is left as is.
			if (bpp > bitDepth8bit) {
				codec.AwJ2kSetOutputComBitDepth(-1, bitDepth8bit);
			}

			String lossness = (jpegQuality == ImageQuality.DIAGNOSTIC.getCanonical()) ? "~lossless" : "lossy";
			logger.debug("JPEG " + lossness + " Compress pixel data of Object(" + imageObject.getSize() + ") and stream it ...");

			codec.AwJ2kSetOutputJpegOptions(jpegQuality);
			// JPEG output type
			codec.AwJ2kSetOutputType(71);

			// Stream the converted image out
			AwOutputImageValue valueObj = codec.AwJ2kGetOutputImage();

			// The buffer is sized exactly to the encoded image, and the stream is given that same
			// length explicitly.
			output = ByteBuffer.allocate(valueObj.getImageLength());
			output.put(valueObj.getImage());

			stream =  new ByteBufferBackedImageInputStream(output,  valueObj.getImageLength());

		} catch (AwJ2kException awe) { // NOTE: catch AWJ2K specific exception first
			msg = "Compression Exception: ";
			String awemsg = awe.getMessage();
			// Errors carrying the invalid-image code are reported as having no pixel data; all
			// other codec errors keep the generic prefix.
			if (awemsg.contains("AW_J2K_ERROR_INVALID_IMAGE")){
				msg = "Invalid modality, no pixel data: ";
			}
			logger.error("JpegCompress - " + msg +  awemsg);
			throw new ImageConversionCompressionException("JpegCompress - " + msg +  awemsg);
		} catch (Exception e) {
			logger.error("JpegCompress - generic exception " +  e.getMessage());
			throw new ImageConversionCompressionException ("JpegCompress - Generic Exception",e);
		} finally {
			// The codec is destroyed on success and on failure. A destroy failure throws, which
			// replaces any exception already in flight and discards a stream already built.
			try {
				if (codec != null) codec.AwJ2kDestroy();
			} catch (AwJ2kException ex) {
				logger.error("JpegCompress - AWJ2K Destroy Exception: " + ex.getMessage());
				throw new ImageConversionCompressionException ("JpegCompress - AWJ2K Destroy Exception: ", ex);
			}
		}

		return stream;

	}

	/*
	 * Keeps only the requested format/quality pairs whose format is acceptable for its quality
	 */
	public static ImageFormatQualityList pruneRequestListToAcceptableFormats(ImageFormatQualityList requestList) 
	{

		ImageFormatQualityList prunedList = new ImageFormatQualityList();
		for (ImageFormatQuality iFormatQualityPair : requestList) {
			// THUMBNAIL pairs are checked against the JPEG-only list, and all other pairs against
			// the DICOM list.
			List<ImageFormat> allowableFormats = getAcceptableImageFormatsForQuality(iFormatQualityPair.getImageQuality());
			if ( isQualityFormatAllowed(iFormatQualityPair.getImageFormat(), allowableFormats)) {
				prunedList.addUniqueMime(iFormatQualityPair);
			}
		}

		return prunedList;
	}

	private static List<ImageFormat> getAcceptableImageFormatsForQuality(ImageQuality quality)
	{
		if (quality == ImageQuality.THUMBNAIL) 
			return acceptableThumbnailResponseTypes; 		
		else 
			return acceptableDicomObjectResponseTypes;
	}

	private static boolean isQualityFormatAllowed(ImageFormat format, List<ImageFormat> acceptableFormats)
	{
		for (ImageFormat acceptableFormat : acceptableFormats) {
			// Matching is by MIME type ignoring case, so distinct formats sharing a MIME type are
			// treated as equal. An ANYTHING entry accepts every format.
			if (acceptableFormat == ImageFormat.ANYTHING || acceptableFormat.getMime().equalsIgnoreCase(format.getMime())) 
				return true;			
		}
		// An empty acceptable list rejects every format.
		return false;
	}



}
