/*
 * A plain holder for a contact's name and short number, with public fields and getters; the
 * no-argument constructor leaves both null.
 */
package com.lanmeno.im.DataModels;

public class PresenceUser {

    public PresenceUser(String Name, String ShortNumber){

        this.Name = Name;
        this.ShortNumber = ShortNumber;
    }

    public PresenceUser(){
    }

    public String Name;
    public String getName() { return Name; }

    public String ShortNumber;
    public String getShortNumber() { return ShortNumber; }
}
