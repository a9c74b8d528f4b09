/*
 * Parses an incoming chat-message JSON into string fields for the transaction id, the sender and
 * the text, and normalizes line endings in the text. ManagerProtocolCommunication creates it for
 * type message.
 */
package com.lanmeno.im.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientReceiverJson implements IMProtocolJSON {

    //TRANSATION_ID VALUE
    private String transaction_id_value;
    public String getTransaction_id_value() { return transaction_id_value; }

    private String id_value= "id";
    public String getId_value() { return id_value; }

    private String from_value;
    public String getFrom_value() { return from_value; }

    private String message_value;
    public String getMessage_value() { return message_value; }

    private String date_value;
    public String getDate_value() { return date_value; }

    //CONSTRUCTOR
    public ClientReceiverJson(){

    }

    public void ReadJSONObjectMessageReceive(JSONObject JsonObjectMessageReceive){
        try {

            // getString throws when a key is missing; the exception is only printed, so fields
            // read before the failure keep their values and the rest stay null.
            this.transaction_id_value = JsonObjectMessageReceive.getString("transaction_id");

            this.from_value = JsonObjectMessageReceive.getString("from");

            this.message_value = JsonObjectMessageReceive.getString("data");

            // Each CR-LF or lone carriage return becomes a newline, so "a\r\nb" turns into "a\nb".
            message_value = message_value.replaceAll("\r\n?", "\n");

            // date_value is always set to an empty string; the incoming date is not read.
            this.date_value = new String();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
