/*
 * Callbacks the UI side implements to hear of incoming messages, the conversation screen starting,
 * the registration result, and view updates for new or existing conversations.
 */
package com.lanmeno.im.ListenersInterface;

import com.lanmeno.im.DataModels.MessageModel;

public interface ControllerUIListeners {

    void OnReceiveMessageListener(final MessageModel MessageObject,long ID, boolean first);

    void OnStartActivityConversationActivity(boolean first);

    void OnRegisterListener(boolean register);

    void OnUpdateViewWithNewMessage(boolean isNewConversation,String cNumber,String cName, String cLastMessage, String cMessageID);
}
