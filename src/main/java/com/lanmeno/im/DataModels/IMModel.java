/*
 * Holds the session state for one signed-in user: credentials, the number, domain and contact
 * number learned from the server, the device token and app id, two web socket flags, the Android
 * context, a database adapter and the registered UI listeners. Protocol classes reach it through
 * IMController.shareIMController.imModelObject. They set the register flag when a register ack is
 * handled, and they read the number, app id and name when building an outgoing message. The
 * constructor creates both the listener list and the database adapter, so neither is null after
 * construction.
 */
package com.lanmeno.im.DataModels;

import android.content.Context;

import com.lanmeno.im.DataBase.DBAdapterIM;
import com.lanmeno.im.ListenersInterface.ControllerUIListeners;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class IMModel {
    private String mUser_Name;
    private String mUser_Username;
    private String mUser_Number;
    private String mUser_Domain;
    private String mUser_ContactNumber;
    private String mUser_Password;
    /**
     * Set to true by the register ack handling in ManagerProtocolCommunication and
     * RegisterJsonACK.
     */
    private boolean webSocketRegister;
    private boolean webSocketConnect;
    private String mUser_DeviceToken;
    private String mUser_AppID;

    private Context mContext;

    private List<ControllerUIListeners> QueueListeners;

    private DBAdapterIM dbIM;

    public boolean isWebSocketRegister() {
        return webSocketRegister;
    }

    public void setWebSocketRegister(boolean webSocketRegister) {
        this.webSocketRegister = webSocketRegister;
    }

    public boolean isWebSocketConnect() {
        return webSocketConnect;
    }

    public void setWebSocketConnect(boolean webSocketConnect) {
        this.webSocketConnect = webSocketConnect;
    }

    public String getmUser_Name() {
        return mUser_Name;
    }

    public String getmUser_Number() {
        return mUser_Number;
    }

    public String getmUser_Domain() {
        return mUser_Domain;
    }

    public void setmUser_Domain(String mUser_Domain) {
        this.mUser_Domain = mUser_Domain;
    }

    public String getmUser_ContactNumber() {
        return mUser_ContactNumber;
    }

    public void setmUser_ContactNumber(String mUser_ContactNumber) {
        this.mUser_ContactNumber = mUser_ContactNumber;
    }

    /**
     * Ignores null or empty input, so the last non-empty number stays; setting "" after "1001"
     * leaves "1001".
     */
    public void setmUser_Number(String mUser_Number) {

        if(mUser_Number!=null && !mUser_Number.isEmpty()) {
            this.mUser_Number = mUser_Number;
        }

    }

    public String getmUser_Password() {
        return mUser_Password;
    }

    public String getmUser_Username() {
        return mUser_Username;
    }

    public String getmUser_DeviceToken() { return mUser_DeviceToken; }

    public String getmUser_AppID() { return mUser_AppID; }

    /**
     * The list is a CopyOnWriteArrayList, so a loop over it works on a snapshot and does not throw
     * ConcurrentModificationException if another thread adds a listener meanwhile.
     */
    public List<ControllerUIListeners> getQueueAllListeners() {
        return QueueListeners;
    }

    /**
     * Appends the listener and never removes or replaces one; adding the same listener twice
     * stores it twice.
     */
    public void setAllListeners(ControllerUIListeners AllListener) {

        this.QueueListeners.add(AllListener);

    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public DBAdapterIM getDbIM() {
        return dbIM;
    }

    public IMModel(String Username, String Password, String DeviceToken, String AppID, String mUser_Name, Context mContext) {
        this.mUser_Name = mUser_Name;
        this.mUser_Username = Username;
        this.mUser_Password = Password;

        if(DeviceToken!=null){
            this.mUser_DeviceToken = DeviceToken;
        }

        this.mUser_AppID = AppID;

        this.mContext = mContext;

        this.QueueListeners = new CopyOnWriteArrayList<ControllerUIListeners>();
        dbIM = new DBAdapterIM(mContext);
    }

    public List<PresenceUser> getListPresenceUser() {
        return listPresenceUser;
    }

    public void setListPresenceUser(List<PresenceUser> listPresenceUser) {
        this.listPresenceUser = listPresenceUser;
    }

    private List<PresenceUser> listPresenceUser;
}
