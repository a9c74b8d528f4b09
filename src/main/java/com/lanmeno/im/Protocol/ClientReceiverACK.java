/*
 * Builds the JSON acknowledgement for a received message, with fixed values: transaction_id -1, id
 * 1, type ack, operation message, and a data object whose event is received.
 */
package com.lanmeno.im.Protocol;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientReceiverACK implements IMProtocolJSON {

    //CONSTRUCTOR
    public ClientReceiverACK(){

    }

    public JSONObject CreateJsonObjectReceiverACK(String from_value, String date_value) {

        JSONObject receiverACKObject = new JSONObject();

        try {

            receiverACKObject.put("transaction_id",-1);

            receiverACKObject.put("id",1);

            receiverACKObject.put("type","ack");

            receiverACKObject.put("operation","message");

            // The date is stored as Date.toString text, not as the epoch milliseconds used in
            // outgoing messages.
            receiverACKObject.put("date",new Date().toString());

            JSONObject dataObject = new JSONObject();

            dataObject.put("event","received");

            receiverACKObject.put("data",dataObject);

        } catch (JSONException e) {
            // On failure it logs and returns null, so the result must be checked before it is
            // sent.
            Log.e("IM_ERROR", "Error create ReceiverACK object (CreateJsonObjectReceiverACK):"+e);
            e.printStackTrace();
            return null;
        }

        return receiverACKObject;
    }
}
