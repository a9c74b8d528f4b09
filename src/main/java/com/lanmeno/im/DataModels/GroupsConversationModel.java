/*
 * Collects conversations in an ArrayList that starts empty; addConversationToList appends them in
 * call order and keeps duplicates.
 */
package com.lanmeno.im.DataModels;

import java.util.ArrayList;
import java.util.List;

public class GroupsConversationModel {

    private List<ConversationModel> ListConversations=new ArrayList<ConversationModel>();

    public List<ConversationModel> getListConversations() {
        return ListConversations;
    }

    public void addConversationToList(ConversationModel conversationObjetc){

        this.ListConversations.add(conversationObjetc);

    }

    /**
     * Replaces the list as a whole, so later adds go into the supplied list and not the one used
     * before.
     */
    public void setListConversations(List<ConversationModel> listConversationsObjects) {
        ListConversations = listConversationsObjects;
    }

}
