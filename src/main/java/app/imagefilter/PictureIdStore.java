package app.imagefilter;

import android.content.Context;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import cyvifen.media.MediaGate;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public abstract class PictureIdStore implements Serializable
{
	private static String storageFileName = "FileForSavingPictureIds";
	private static HashMap<Long, PictureEntry> pictureEntries = new HashMap<Long, PictureEntry>();

	static boolean isReady()
	{
		return MediaGate.getImagesEnabled() && !getPictures().isEmpty();
	}

	static HashMap getPictures()
	{
		return pictureEntries;
	}

	public static boolean addPicture(long pictureId, PictureEntry pictureEntry)
	{
		try
		{
			// flush the stored pictures once there are more than 1000
			if (getPictures().size() > 1000)
			{
				getPictures().clear();
			}

			if (!getPictures().containsKey(pictureId))
			{
				getPictures().put(pictureId, pictureEntry);

				save();
				return true;
			}
		}
		catch (Throwable er)
		{
			LogWorker.debug("SavePictureIds", "on SavePictureIds addNewPicture: got error " + er);
		}

		return false;
	}

	static void removePicture(long pictureId)
	{
		getPictures().remove(pictureId);
		save();
	}

	static void countTrial(long pictureId)
	{
		try
		{
			PictureEntry entry = (PictureEntry)getPictures().get(pictureId);
			int count = entry.incrementTrials();

			if (count > getMaxTrials())
			{
				removePicture(pictureId);
			}
		}
		catch (Throwable er)
		{
			LogWorker.debug("SavePictureIds", "on SavePictureIds increaseTrialsAndRemoveIfNeeded: got error " + er);
		}
	}

	private static int getMaxTrials()
	{
		return 3;
	}

	public static synchronized void load()
	{
		ObjectInputStream objStm = null;

		try
		{
			objStm = new ObjectInputStream(CyviFenApplication.instance.openFileInput(storageFileName));
			pictureEntries = (HashMap) objStm.readObject();
		}
		catch (Throwable er)
		{
		}

		Utils.closeQuietly(objStm);
	}

	public static synchronized void save()
	{
		ObjectOutputStream objStm = null;

		try
		{
			try
			{
				objStm = new ObjectOutputStream(CyviFenApplication.instance.openFileOutput(storageFileName, Context.MODE_PRIVATE));

				objStm.writeObject(getPictures());
			}
			finally
			{
				if (objStm != null)
				{
					objStm.close();
				}
			}
		}
		catch (Throwable th)
		{
			LogWorker.debug("SavePictureIds", "save " + th);
		}
	}

	public static class PictureEntry implements java.io.Serializable
	{
		private int trials = 0;
		private long pictureId;
		private String path;
		private String displayName;

		public PictureEntry(long pictureId, String path, String displayName)
		{
			this.pictureId = pictureId;
			this.path = path;
			this.displayName = displayName;
		}

		HashMap toMap()
		{
			HashMap mapObj = new HashMap();

			mapObj.put("_id", "" + getPictureId());
			mapObj.put("_data", getPath());
			mapObj.put("_display_name", getDisplayName());

			return mapObj;
		}

		public long getPictureId()
		{
			return pictureId;
		}

		public String getPath()
		{
			return path;
		}

		String getDisplayName()
		{
			return displayName;
		}

		int incrementTrials()
		{
			return ++trials;
		}

		boolean hasExceededTrials()
		{
			return trials > getMaxTrials();
		}
	}
}
