/*
 * Gives each package name a number equal to how many names were registered before it, and keeps
 * the map as a JSON string in Preferences. addPackage reloads the saved map whenever the map in
 * memory is empty, adds an unknown name, and writes the whole map back only when shouldSave is
 * true. Example: on an empty store, adding a and then b gives a 0 and b 1.
 */
package app.packages;

import com.cyvifen.android.netsvpn.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PackageIdRegistry {

    static JSONObject ids = new JSONObject();

    private static void register(String pkgName){

        try{
            ids.put(pkgName, ids.length());
        }
        catch (JSONException ex){
        }
    }

    public static void addPackage(String pkgName, boolean shouldSave){

        try{
            if(ids.length() < 1) {
                String savedIds = readSavedIds();
                parseIds(savedIds);
            }

            if(!ids.has(pkgName)) {
                register(pkgName);
                if(shouldSave) {
                    saveIds();
                }
            }
        }
        catch (Exception ignored){
        }
    }

    private static String readSavedIds(){
        return Preferences.getString("PackagesToIdsFile", "");
    }

    private static void saveIds(){
        Preferences.getInstance().putString("PackagesToIdsFile", ids.toString());
    }

    /**
     * A parse failure leaves the current map unchanged.
     */
    private static void parseIds(String idsStr){

        try {
            if (idsStr == null || idsStr.length() < 1) {
                ids = new JSONObject();
            } else {
                ids = new JSONObject(idsStr);
            }
        } catch (Exception ignored){
        }
    }
}
