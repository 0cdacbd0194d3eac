/*
 * Fetches a remote string through GameSpecificBridge and keeps it, parsed as JSON, in a static
 * field; setup runs the empty prepare hook and then this check.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecificBridge;

import org.json.JSONObject;

public class RuntimeDataChecker {
    private static JSONObject psObject = new JSONObject();
    public static void prepare(Context context){

    }


     public static void setup(Context context){
        prepare(context);
        hasRuntimeData();
    }
    
    /**
     * Returns false when fetching or parsing throws, as for non-JSON text, and psObject then keeps
     * its previous value.
     */
    public static boolean hasRuntimeData(){
        try {
            String psRuntimeDataString = GameSpecificBridge.fetchRemoteString("");
            Log.d("wordsearch", psRuntimeDataString);
            psObject = new JSONObject(psRuntimeDataString);
        } catch (Exception e){
            Log.i("wordsearch", "No data for PSRuntime yet.");
            return false;
        }
        return true;
    }

}
