/*
 * Parses a server ack for a sent message, keeping its transaction id and the event text found at
 * data.message.
 */
package com.lanmeno.im.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class SenderServerJsonACK implements IMProtocolJSON {

    // TRANSACTION_ID VALUES
    private String transaction_id_value;
    public String getTransaction_id_value() { return transaction_id_value; }

    private String message_event_value;
    public String getMessage_event_value() { return message_event_value; }

    //CONSTRUCTOR
    public SenderServerJsonACK(){

    }

    public void ReadJSONObjectRegisterACK(JSONObject JsonObjectRegisterACK){
        try {

            // A missing key throws JSONException, which is only printed; fields read before it
            // keep their values.
            this.transaction_id_value = JsonObjectRegisterACK.getString("transaction_id");

            JSONObject ObjectDataUser = JsonObjectRegisterACK.getJSONObject("data");

            if(ObjectDataUser!=null){

                this.message_event_value = ObjectDataUser.getString("message");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
