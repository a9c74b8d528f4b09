/*
 * Builds the request that registers a device token for push notifications, tagged with a fresh
 * random UUID as transaction id and the type "register devicetoken".
 */
package com.lanmeno.im.Protocol;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterForReceiveNotificationJson implements IMProtocolJSON{

    //CONSTRUCTOR
    public RegisterForReceiveNotificationJson(){
    }

    public JSONObject CreateJsonObjectRegisterForReceiveNotificationJson(String Username,String DeviceToken,String AppID,int AppType){

        JSONObject registerObject = new JSONObject();

        try {

            String UniqueTransactionID =  UUID.randomUUID().toString();

            registerObject.put("transaction_id",UniqueTransactionID);

            registerObject.put("type","register devicetoken");

            registerObject.put("username",Username);

            registerObject.put("devicetoken",DeviceToken);

            registerObject.put("appid",AppID);

            // AppType is stored as a JSON number, unlike the string fields around it.
            registerObject.put("apptype",AppType);

        } catch (JSONException e) {
            // On failure it logs and returns null instead of a partly filled object.
            Log.e("IM_ERROR", "Error create register devicetoken object (CreateJsonObjectRegisterForReceiveNotificationJson):"+e);
            e.printStackTrace();
            return null;
        }

        return registerObject;

    }

}
