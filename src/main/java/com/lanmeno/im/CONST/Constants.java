/*
 * Holds the string constants shared by the IM classes: key names, a few fixed values such as the
 * event value and the content type, and the operation names that IMController.SendMessagesToServer
 * matches against.
 */
package com.lanmeno.im.CONST;

public class Constants {

	// type_namefield
	public static final String from_namefield = "from";
	public final static String to_namefield = "to";
	/**
	 * SendMessagesToServer compares its operation argument with the register and message names
	 * using equalsIgnoreCase, so the case of the caller's string does not matter; any other
	 * operation builds no object there and nothing is sent.
	 */
	public static final String _type_Message_Register = "register";
	public static final String _type_Message_Unregister = "unregister";
	public static final String _type_Message_RegisterDeviceToken = "register devicetoken";
	public static final String _type_Message_Message = "message";
	public static final String _type_Message_ACK = "ack";
	public static final String devicetoken_namefield = "devicetoken";
	public static final String apptype_namefield = "apptype";
	public static final String username_namefield = "username";
	public static final String password_namefield = "password";
	/**
	 * message_namefield and data_namefield hold the same string, so either name yields the same
	 * key.
	 */
	public static final String message_namefield = "data";

	public static final String _operation = "operation";

	public static final String appid_namefield = "appid";

	public static final String id_namefield = "id";
	public static final String type_namefield = "type";
	public static final String date_namefield = "date";

	// data

	public static final String data_namefield = "data";
	public static final String data_event_namefield = "event";
	public static final String data_event_value = "received";
	public static final String data_user_domain_namefield = "domain";
	public static final String data_user_contactnumber_namefield = "contact_number";
	public static final String data_user_number_namefield = "short_number";
	public static final String transaction_id_namefield = "transaction_id";
	public static final String user_contacts_namefield = "user_contacts";
	public static final String logout_namefield = "logout";

	// IntentExtras
	public final static String numberTo_namefield = "NUMBERTO";
	public final static String nameTo_namefield = "NAMETO";
	public final static String id_conversation = "ID_CONVERSATION";

	public final static String content_length_namefield = "content_length";
	public final static String content_type_namefield = "content_type";
	public final static String content_type_value = "text/plain";

}
