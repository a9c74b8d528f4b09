/*
 * Parses the server's reply to a register request. It reads the transaction id and, from
 * data.user_contacts, the contact number, short number and domain. After reading them it sets the
 * shared register flag on IMController's model to true.
 */
package com.lanmeno.im.Protocol;

import com.lanmeno.im.Controllers.IMController;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterJsonACK implements IMProtocolJSON{

    // TRANSACTION_ID VALUES
    private String transaction_id_value;
    public String getTransaction_id_value() { return transaction_id_value; }

    private String data_user_number_value;
    public String getData_user_number_value() { return data_user_number_value; }

    private String data_user_domain_value;
    public String getData_user_domain_value() { return data_user_domain_value; }

    private String data_user_contactnumber_value;
    public String getData_user_contactnumber_value() { return data_user_contactnumber_value; }

    //CONSTRUCTOR
    public RegisterJsonACK(){

    }

    public void ReadJSONObjectRegisterACK(JSONObject JsonObjectRegisterACK){
        try {

            this.transaction_id_value = JsonObjectRegisterACK.getString("transaction_id");

            JSONObject ObjectDataUser = JsonObjectRegisterACK.getJSONObject("data");

            if(ObjectDataUser!=null){
                JSONObject ObjectUserContact = ObjectDataUser.getJSONObject("user_contacts");

                // isNull is true both for a missing key and for a JSON null, so such fields stay
                // null rather than holding the text "null".
                if(ObjectUserContact.isNull("contact_number") == false)
                this.data_user_contactnumber_value = ObjectUserContact.getString("contact_number");

                if(ObjectUserContact.isNull("short_number") == false) {
                    this.data_user_number_value = ObjectUserContact.getString("short_number");
                }

                if(ObjectUserContact.isNull("domain") == false){
                    this.data_user_domain_value = ObjectUserContact.getString("domain");
                }

                //Set register
                IMController.shareIMController.imModelObject.setWebSocketRegister(true);
            }

        } catch (JSONException e) {
            // A missing data or user_contacts object throws before the register flag is set, which
            // leaves the flag as it was; fields read earlier keep their values.
            e.printStackTrace();
        }
    }

}
