/*
 * Routes JSON text from the web socket server to the matching parser and builds the JSON sent back
 * to it. ProcessJsonObjectReceive reads type and, for an ack, operation. It returns a
 * RegisterJsonACK for a register ack and a ClientReceiverJson for a message. Handling a register
 * ack also sets the shared register flag on IMController's model. Each send method creates a fresh
 * protocol object and returns its JSON, or null if building it failed.
 */
package com.lanmeno.im.Protocol;

import com.lanmeno.im.Controllers.IMController;

import org.json.JSONException;
import org.json.JSONObject;

/*
*
* THIS CLASS FOR IDENTIFY WHAT TYPE OF JSON OBJECT IS RECEIVE FROM WEBSOCKET CLIENTSERVER
*
* */
public class ManagerProtocolCommunication {

    //CONSTRUCTOR
    public ManagerProtocolCommunication(){
    }

    /**
     * Returns null for malformed JSON, a missing type, an ack whose operation is missing or not
     * register, and any other type; {"type":"ack","operation":"unregister"}, for example, yields
     * null.
     */
    public IMProtocolJSON ProcessJsonObjectReceive(String ObjectResponse){

        IMProtocolJSON jsonProtocolObject = null;

        try {

            JSONObject ObjectResponseJSON = new JSONObject(ObjectResponse);
            String type = ObjectResponseJSON.getString("type");

            if(type.equalsIgnoreCase("ack")){

                String operation = ObjectResponseJSON.getString("operation");

                if(operation.equalsIgnoreCase("register")){

                    jsonProtocolObject = ProcessJsonObjectReceiveACK(ObjectResponseJSON);
                }

            }else if(type.equals("message")){

                // Unlike the ack check, this type comparison is case-sensitive, so "Message"
                // yields null.
                jsonProtocolObject = ProcessJsonObjectReceiveMessage(ObjectResponseJSON);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonProtocolObject;
    }

    private ClientReceiverJson ProcessJsonObjectReceiveMessage(JSONObject ObjectJsonResponseMessage){

        ClientReceiverJson clientReceiverJson = new ClientReceiverJson();
        clientReceiverJson.ReadJSONObjectMessageReceive(ObjectJsonResponseMessage);
        return clientReceiverJson;

    }

    /**
     * Declared to throw JSONException, which lands in ProcessJsonObjectReceive's catch and makes
     * it return null.
     */
    private RegisterJsonACK ProcessJsonObjectReceiveACK(JSONObject ObjectJsonResponseACK) throws JSONException {

        String operation = ObjectJsonResponseACK.getString("operation");

        if(operation.equalsIgnoreCase("register")){
            //Set register to true
            IMController.shareIMController.imModelObject.setWebSocketRegister(true);

        }else if(operation.equalsIgnoreCase("unregister")){
            //Set register to false
            IMController.shareIMController.imModelObject.setWebSocketRegister(false);

        }

        // Parsing in RegisterJsonACK sets the register flag to true again once its data has been
        // read.
        RegisterJsonACK clientRegisterJsonObject = new RegisterJsonACK();
        clientRegisterJsonObject.ReadJSONObjectRegisterACK(ObjectJsonResponseACK);
        return  clientRegisterJsonObject;

    }

    public JSONObject ProcessJsonRegisterObjectSend(String Username, String Password){

        RegisterJson registerJSONObject = new RegisterJson();
        return registerJSONObject.CreateJsonObjectRegister(Username,Password);

    }

    public JSONObject ProcessJsonRegisterForNotificationObjectSend(String Username, String DeviceTokenPush,String AppId,int AppType){

        RegisterForReceiveNotificationJson registerForNotificationJSONObject = new RegisterForReceiveNotificationJson();
        return registerForNotificationJSONObject.CreateJsonObjectRegisterForReceiveNotificationJson(Username,DeviceTokenPush,AppId,AppType);

    }

    public JSONObject ProcessJsonMessageObjectSend(String to,String data){
        SenderServerJson senderServerJson = new SenderServerJson();
        return senderServerJson.CreateJsonObjectSendMessage(to,data);
    }
}
