/*
 * Builds the login request sent to the server: a new random UUID as transaction id, type register,
 * and the username and password as given.
 */
package com.lanmeno.im.Protocol;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterJson implements IMProtocolJSON{

    //CONSTRUCTOR
    public RegisterJson(){
    }

    public JSONObject CreateJsonObjectRegister(String Username,String Password){

        JSONObject registerObject = new JSONObject();

        try {

            //WE CREATE AUTOMATICAL THIS FIRST TRANSACTION ID
            String uniqueTransationID =  UUID.randomUUID().toString();

            registerObject.put("transaction_id",uniqueTransationID);

            registerObject.put("type","register");

            registerObject.put("username",Username);

            registerObject.put("password",Password);

        } catch (JSONException e) {
            Log.e("IM_ERROR", "Error create register object (CreateJsonObjectRegister):"+e);
            e.printStackTrace();
            // Returns null rather than a partial object when a put fails, and
            // ProcessJsonRegisterObjectSend passes that null on to its caller.
            return null;
        }

        return registerObject;

    }

}
