package app.imagefilter;

import com.cyvifen.android.apps.AppsDetector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PictureData implements Serializable
{
	long pictureId;
	String label;
	HashMap properties;

	public PictureData(HashMap picProperties) throws Exception
	{
		String idStr = (String)picProperties.get("_id");

		if (idStr == null)
		{
			throw new Exception("-PictureData: picProperties not contains '_id' key (or his value is null)");
		}

		pictureId = Long.valueOf(idStr);

		label = AppsDetector.currentApp.packageName;

		properties = picProperties;
	}

	@Override
	public String toString()
	{
		String res = "[PictureData:";

		for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)properties.entrySet())
		{
			res += entry.getKey() + ":" + entry.getValue() + ", ";
		}

		return res + "]";
	}
}
