/*
 * Builds the unregister request: a fresh UUID as transaction id, the username and password, an
 * unregister field that is always true, and the ToLogout choice as logout.
 */
package com.lanmeno.im.Protocol;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UnregisterJson{

    //CONSTRUCTOR
    public UnregisterJson(){

    }

    public JSONObject CreateJsonObjectUnregister(String Username,String Password,boolean ToLogout){

        JSONObject unregisterObject = new JSONObject();

        try {

            //WE CREATE AUTOMATICAL THIS FIRST TRANSACTION ID
            String uniqueTransactionID =  UUID.randomUUID().toString();

            unregisterObject.put("transaction_id",uniqueTransactionID);

            unregisterObject.put("type","unregister");

            unregisterObject.put("username",Username);

            unregisterObject.put("password",Password);

            unregisterObject.put("unregister",true);

            // ToLogout is sent as a JSON boolean, separate from the fixed unregister field.
            unregisterObject.put("logout",ToLogout);

        } catch (JSONException e) {
            // Returns null when building fails.
            Log.e("IM_ERROR", "Error create unregister object (CreateJsonObjectUnregister):"+e);
            e.printStackTrace();
            return null;
        }

        return unregisterObject;

    }

}
