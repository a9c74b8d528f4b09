/*
 * Builds an outgoing text message with a fresh UUID as transaction id. It fills the sender number,
 * app id and name from the shared IMController model, so that model must exist before this runs.
 */
package com.lanmeno.im.Protocol;

import android.util.Log;

import com.lanmeno.im.Controllers.IMController;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SenderServerJson{

    //CONSTRUCTOR
    public SenderServerJson(){

    }

    public JSONObject CreateJsonObjectSendMessage(String to,String data){

        JSONObject registerObject = new JSONObject();

        try {

            //WE CREATE AUTOMATICAL THIS FIRST TRANSACTION ID
            String uniqueTransactionID =  UUID.randomUUID().toString();

            registerObject.put("transaction_id",uniqueTransactionID);

            registerObject.put("id",1);

            registerObject.put("type","message");

            // The sender is the number set through setmUser_Number; if none was set, putting a
            // null value leaves from out of the object.
            registerObject.put("from", IMController.shareIMController.imModelObject.getmUser_Number());

            registerObject.put("to",to);

            registerObject.put("content_type","text/plain");

            // length() counts UTF-16 code units, so a single emoji counts as two; null data throws
            // NullPointerException, which this catch does not handle.
            registerObject.put("content_length",data.length());

            registerObject.put("data",data);

            // Epoch milliseconds at the moment of building.
            registerObject.put("date",(new Date()).getTime());

            registerObject.put("appid",IMController.shareIMController.imModelObject.getmUser_AppID());

            registerObject.put("name",IMController.shareIMController.imModelObject.getmUser_Name());

        } catch (JSONException e) {
            Log.e("IM_ERROR", "Error create sendMessage object (CreateJsonObjectSendMessage):"+e);
            e.printStackTrace();
            return null;
        }

        return registerObject;

    }

}
