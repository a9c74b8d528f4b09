/*
 * Holds one conversation with a single contact: its id, the contact's number and name, an unread
 * flag, the last-message time and the messages added to it. The five-argument constructor creates
 * an empty ArrayList for the messages, and addMessageToList appends to that list.
 */
package com.lanmeno.im.DataModels;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConversationModel {

    private long mID;
    private String mNumberTo;
    private String mNameTo;
    private List<MessageModel> ListMessages;
    private boolean mUnReadOpen;// Hay Mensajes no leidos y/o abiertos
    private long mDateLastMessage;

    public String getmNameTo() {
        return mNameTo;
    }

    public void setmNameTo(String mNameTo) {
        this.mNameTo = mNameTo;
    }

    public List<MessageModel> getListMessages() {
        return ListMessages;
    }

    public void setListMessages(List<MessageModel> listMessages) {
        ListMessages = listMessages;
    }

    /**
     * Appends to the end of whatever list ListMessages holds, so messages keep the order they were
     * added in; after setListMessages, messages go straight into the supplied list.
     */
    public void addMessageToList(MessageModel messageObject){

        this.ListMessages.add(messageObject);

    }

    public boolean ismUnReadOpen() {
        return mUnReadOpen;
    }

    public void setmUnReadOpen(boolean mUnReadOpen) {
        this.mUnReadOpen = mUnReadOpen;
    }

    public long getmID() {
        return mID;
    }

    public String getmNumberTo() {
        return mNumberTo;
    }

    /**
     * Returns the DateLastMessage value given to the constructor unchanged, with no unit
     * conversion.
     */
    public long getmDateLastMessageMilliSeconds() {
        return mDateLastMessage;
    }

    /**
     * Builds a conversation with an empty, growable message list, so addMessageToList can be
     * called on it at once.
     */
    public ConversationModel(long ID, String NumberTo, String NameTo,boolean unReadMessage,long DateLastMessage) {

        mID = ID;

        Log.d("Tomas","Create ConverstionModel: "+NumberTo);

        mNumberTo = NumberTo;
        mNameTo = NameTo;
        ListMessages = new ArrayList<MessageModel>();
        mUnReadOpen = unReadMessage;
        mDateLastMessage = DateLastMessage;
    }

    public ConversationModel(long ID, String NumberTo, String NameTo) {

        mID = -1;

        mNumberTo = NumberTo;
        mNameTo = NameTo;

    }
}
