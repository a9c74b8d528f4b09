/*
 * Holds one chat message: its id, contact number, owning conversation id, text, direction flag and
 * receive time. The constructor cuts the contact down to the part before "@" and turns a
 * millisecond string into a Date. getmDateReceiveStringFormatted shows that time as a clock time
 * when it falls on today and as a day date otherwise.
 */
package com.lanmeno.im.DataModels;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageModel {

    private String mID;
    private String mToContact;
    private long mSkIDConversation;
    private String mMessage;
    private boolean mIn_Out_Message;
    private Date mDateReceive;

    public boolean ismIn_Out_Message() {
        return mIn_Out_Message;
    }

    public String getmID() { return  mID; }

    public String getmToContact() {
        return mToContact;
    }

    public long getmSkIDConversation() {
        return mSkIDConversation;
    }

    public String getmMessage() {
        return mMessage;
    }

    public Date getmDateReceive() {
        return mDateReceive;
    }

    /**
     * Compares both dates truncated to midnight in the default time zone, so a message from today
     * prints like "09:05" and one from any other day prints in dd-MM-yyyy form.
     */
    public String getmDateReceiveStringFormatted(){

        SimpleDateFormat dateFormatted = new SimpleDateFormat("dd-MM-yyyy");

        Calendar c = Calendar.getInstance();

        if (getZeroTimeDate(c.getTime()).compareTo(getZeroTimeDate(mDateReceive)) == 0) {

            dateFormatted = new SimpleDateFormat("HH:mm");

        }

        return dateFormatted.format(mDateReceive);
    }

    /**
     * Returns the same calendar day at 00:00:00.000 in the default time zone, so any two times on
     * that day compare equal.
     */
    public static Date getZeroTimeDate(Date fecha) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public MessageModel(String ID,String ToContact,String Message,String DateReceive,long SkiDConversation,boolean in_out_message){

        mID = ID;

        this.mSkIDConversation = SkiDConversation;

        // Keep only the part before "@" of the contact address
        if(ToContact != null && ToContact.contains("@")){
            this.mToContact =  ToContact.split("@")[0];
        }else{
            this.mToContact = ToContact;
        }
        this.mMessage = Message;
        this.mIn_Out_Message = in_out_message;

        // DateReceive must be epoch milliseconds as decimal text; non-numeric text makes
        // Long.parseLong throw NumberFormatException out of the constructor, while null or empty
        // falls back to the current time.
        if(DateReceive!=null && !DateReceive.isEmpty()){

            Calendar fromServer = Calendar.getInstance();
            fromServer.setTimeInMillis(Calendar.getInstance().getTimeInMillis() + Long.parseLong(DateReceive));

            long dateLong = Long.parseLong(DateReceive);
            this.mDateReceive = new Date(dateLong);

        }else{
            this.mDateReceive = Calendar.getInstance().getTime();
        }

    }

}
