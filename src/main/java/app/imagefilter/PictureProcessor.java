package app.imagefilter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.cyvifen.android.design.BitmapLoader;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.ImageClassifier;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import cyvifen.media.BackgroundLocationHelper;
import cyvifen.media.MediaGate;
import app.media.scan.MediaStoreDetector;
import app.screenfilter.ClassifierInit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class PictureProcessor
{
	private static File picturesDir;
	private static File analysisDir;
	private static ImageClassifier classifier;

	public static void releaseClassifier()
	{
		ImageClassifier.close(classifier);

		classifier = null;
	}

	public static File getAnalysisDir()
	{
		try
		{
			if (analysisDir == null)
			{
				File storage = Environment.getExternalStorageDirectory();
				analysisDir = new File(storage, ".analysis");
			}

			if (!analysisDir.exists())
			{
				if (!analysisDir.mkdir())
				{
					throw new Exception("fail to create .analysis dir");
				}
			}

			return analysisDir;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	static File getPicturesDir() throws Exception
	{
		if (picturesDir == null)
		{
			File analysisDir = getAnalysisDir();

			picturesDir = new File(analysisDir, "pictures");

			if (!picturesDir.exists())
			{
				if (!picturesDir.mkdir())
				{
					throw new Exception("fail to create " + picturesDir + " dir");
				}
			}
		}

		return picturesDir;
	}

	static Bitmap getThumbnail(long pictureId)
	{
		try
		{
			byte[] bytes = readPictureBytes(pictureId);
			Bitmap bitmap = BitmapLoader.decodeBitmap(bytes);

			return bitmap;
		}
		catch (Throwable er)
		{
		}

		return null;
	}

	private static byte[] readPictureBytes(long pictureId) throws Exception
	{
		File picFil = getPictureFile(pictureId);

		if (picFil == null) { return null; }

		byte[] bytes = Utils.readFileBytes(picFil, false);

		if (bytes == null)
		{
			throw new Exception("getBytesFromFile: get null from file (" + pictureId + ")");
		}

		bytes = PictureEncryption.xorBytes(bytes);

		return bytes;
	}

	public static class ScaledSize
	{
		int height = 0;
		int width = 0;
		int scaledHeight = 0;
		int scaledWidth = 0;

		ScaledSize(int height, int width)
		{
			this.height = height;
			this.width = width;

			computeScale();
		}

		// Scales the smaller side down to 256, keeping the aspect ratio
		void computeScale()
		{
			if ((height < 256) || (width < 256))
			{
				scaledHeight = height;
				scaledWidth = width;
				return;
			}

			if (height > width)
			{
				scaledWidth = 256;
				scaledHeight = (256 * height) / width;
			}
			else
			{
				scaledHeight = 256;
				scaledWidth = (256 * width) / height;
			}
		}
	}

	public static byte[] compressBitmap(Bitmap bitmap)
	{
		ScaledSize scaledSize = null;

		try
		{
			scaledSize = new ScaledSize(bitmap.getHeight(), bitmap.getWidth());
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledSize.scaledWidth, scaledSize.scaledHeight, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

			return baos.toByteArray();
		}
		catch (Throwable th)
		{
		}

		return null;
	}

	public static Boolean compressAndUpload(File picFile, PictureIdStore.PictureEntry cachedPictureEntry, String onEventTime)
	{
		try
		{
			if ((picFile == null) || (!picFile.exists() && !cachedPictureEntry.hasExceededTrials()))
			{
				return Boolean.FALSE;
			}

			if (picFile.length() == 0)
			{
				SystemClock.sleep(100);
			}

			cachedPictureEntry.incrementTrials();

			Bitmap mPhotobitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());
			PictureData pictureData = new PictureData(cachedPictureEntry.toMap());
			HashMap mediaData = null;

			if (MediaGate.enabled)
			{
				mediaData = new HashMap();
				mediaData.put("time_onEventTime", onEventTime);
			}

			if (ClassifierInit.isEnabled())
			{
				try
				{
					initClassifier();

					if (classifier.isReady())
					{
						long before = -1;
						long after = -1;

						if (MediaGate.enabled)
						{
							before = SystemClock.elapsedRealtime();
						}

						ImageClassifier.ImgAns res = classifier.classify(mPhotobitmap, -1);

						if (MediaGate.enabled)
						{
							after = SystemClock.elapsedRealtime();
						}

						if (res.detected)
						{
							PictureIdStore.removePicture(cachedPictureEntry.getPath().hashCode());

							return Boolean.TRUE;
						}
						else
						{
							if (MediaGate.enabled && (mediaData != null))
							{
								mediaData.put("time_modelStart", String.valueOf(before));
								mediaData.put("time_modelEnd", String.valueOf(after));
								mediaData.put("model_data", res.toString());
							}

							if (!ClassifierInit.isFinalFilter(classifier.getName()))
							{
								LogWorker.debug("ProccessVideo", "CompressAndUpload - model block image,but server is final filter");
							}
							else
							{
								LogWorker.debug("ProccessVideo", "CompressAndUpload - model block image");

								JSONObject json = null;

								try
								{
									json = ClassifierInit.getBlockDetails();

									if (MediaGate.enabled && (mediaData != null))
									{
										mediaData.put("filtered_by", "model");
									}

									ImagesTools.onImageShouldBlocking(pictureData, picFile.getAbsolutePath(), json, mediaData);

									return Boolean.TRUE;
								}
								catch (Exception ex)
								{
									LogWorker.debug("ProccessVideo", "CompressAndUpload - block image by model get error (json: " + json + ". go to server): " + ex);
								}
							}
						}
					}
				}
				catch (Exception er)
				{
					if (classifier != null)
					{
						LogWorker.debug("ProccessVideo", "CompressAndUpload - analyze image by model get error (go to server): " + er);
						ClassifierInit.disable();
					}
					else
					{
						LogWorker.debug("ProccessVideo", "CompressAndUpload -get ImageClassifier instance get error: " + er);
					}
				}
			}

			byte[] imageBytes = compressBitmap(mPhotobitmap);

			if ((imageBytes != null) && (imageBytes.length != 0))
			{
				return ImagesTools.checkImage(pictureData, imageBytes, picFile.getAbsolutePath(), mediaData);
			}
		}
		catch (SecurityException e)
		{
			BackgroundLocationHelper.onFailure(null, true, true);
			return Boolean.FALSE;
		}
		catch (Throwable th)
		{
			LogWorker.debug("ProccessVideo", "CompressAndUpload got error: " + th);
		}

		return Boolean.FALSE;
	}

	private static void initClassifier() throws Exception
	{
		if (classifier == null)
		{
			classifier = new ImageClassifier("images", ClassifierInit.modelConfig, null, ClassifierInit.modelOptions)
			{
				@Override
				public void onDetected(ImageClassifier.ImgAns result)
				{
				}

				@Override
				public boolean checkBlock(ImageClassifier.ImgAns result)
				{
					return false;
				}
			};
		}
		else
		{
			classifier.imgThreshold = ClassifierInit.modelConfig;
		}
	}

	static File getPictureFile(long pictureId)
	{
		try
		{
			File dir = getPicturesDir();
			File picFil = new File(dir, "." + pictureId);

			if (!picFil.exists())
			{
				picFil = new File(dir, "" + pictureId);
			}

			return picFil;
		}
		catch (Throwable er)
		{
		}

		return null;
	}

	static boolean removeFile(long pictureId)
	{
		LogWorker.debug("ProccessVideo", "removeFile - id: " + pictureId);

		File picFile = getPictureFile(pictureId);

		return (picFile == null) || (!picFile.exists()) || picFile.delete();
	}

	static File createFile(String path) throws Exception
	{
		if (Utils.isNullOrEmpty(path))
		{
			throw new Exception("got empty or null path");
		}

		int index = path.lastIndexOf(File.separatorChar);
		File d = new File(path.substring(0, index));
		File file;

		if (!d.exists())
		{
			if (d.mkdirs())
			{
				file = new File(d, path.substring(index));
			}
			else
			{
				throw new Exception("fail to found or create " + d.getAbsolutePath() + " dirs");
			}
		}
		else
		{
			file = new File(d, path.substring(index));
		}

		return file;
	}

	public abstract static class PictureEncryption
	{
		private static String xorKey = null;

		public static boolean deleteMediaStoreEntry(long pictureId, File file)
		{
			boolean res = false;

			try
			{
				Uri uriTargetImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

				String selection = MediaStore.Images.Media.DATA + "=?";
				String[] selectionArgs = new String[] { file.getAbsolutePath() };

				// delete from media store
				if (MediaStoreDetector.getResolver().delete(uriTargetImage, selection, selectionArgs) > 0)
				{
					res = true;
				}
			}
			catch (Throwable er)
			{
			}

			return res;
		}

		static byte[] xorBytes(byte[] inputBytes) throws Exception
		{
			int xorProtectionSize = 1000;

			byte[] xorKey = getXorKey();

			int bytesCount = Math.min(inputBytes.length, xorProtectionSize);
			int keyCount = xorKey.length;

			for (int a = 0; a < bytesCount; a++)
			{
				inputBytes[a] ^= xorKey[a % keyCount];
			}

			return inputBytes;
		}

		static int encryptFile(File sourceFile, File targetFile, long pictureId, boolean isScreenFile)
		{
			int result = 0;

			try
			{
				byte[] bytes = Utils.readFileBytes(sourceFile, false);

				if (bytes == null)
				{
					LogWorker.debug("EncryptFiles", "on EncryptFiles, doXorOnFileAndUpdateDB cannot get bytes from file " + sourceFile.getAbsolutePath());

					return 0;
				}

				bytes = xorBytes(bytes);

				if (targetFile != null)
				{
					targetFile.delete();
				}

				if (Utils.writeBytesToFile(targetFile, bytes))
				{
					result = 1;

					try
					{
						if (deleteMediaStoreEntry(pictureId, sourceFile)) { result = 2; }
					}
					catch (Throwable th)
					{
					}
				}

				if (isScreenFile) { result += 5; }
			}
			catch (Throwable th)
			{
				LogWorker.debug("EncryptFiles", "on EncryptFiles doXorOnFileAndUpdateDB: got error " + th);
			}

			return result;
		}

		private static void saveXorKey(File hidden_folder, File sec_key_file) throws Exception
		{
			try
			{
				Preferences.getInstance().putString("XOR_KEY", xorKey);
			}
			catch (Exception e)
			{
				LogWorker.debug("EncryptFiles", "saveXorKey - fail to save xorKey in a SharedPrefrence: " + e);
			}

			if (!hidden_folder.exists())
			{
				if (!hidden_folder.mkdir())
				{
					throw new Exception("fail to create " + hidden_folder.getName() + " dir");
				}
			}

			if (!sec_key_file.exists())
			{
				if (!sec_key_file.createNewFile())
				{
					throw new Exception("fail to create " + sec_key_file.getName() + " file");
				}
			}

			Utils.writeStringToFile(sec_key_file, xorKey);
		}

		private static byte[] getXorKey() throws Exception
		{
			try
			{
				if (xorKey == null)
				{
					xorKey = Preferences.getString("XOR_KEY", null);

					if (Utils.isNullOrEmpty(xorKey))
					{
						File hidden_folder = new File(Environment.getExternalStorageDirectory(), ".appdata");
						File sec_key_file = new File(hidden_folder, "secKey.nsxbn");
						xorKey = Utils.readFileText(sec_key_file);

						if (Utils.isNullOrEmpty(xorKey))
						{
							xorKey = Utils.digestHex(DeviceInfo.getHardwareId() + "SALT_PLACEHOLDER", "SHA-256");
							saveXorKey(hidden_folder, sec_key_file);
						}
					}

					xorKey = xorKey + "SALT_PLACEHOLDER";
				}

				return xorKey.getBytes();
			}
			catch (Exception e)
			{
				xorKey = null;

				throw e;
			}
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		throw (T)t;
	}
}
