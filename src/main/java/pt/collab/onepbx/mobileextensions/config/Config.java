/*
 * Holds the app's shared settings as static fields: server URLs, SIP proxy, port and transport,
 * push values and feature flags. Other classes read these fields and overwrite them directly. The
 * backup fields are what ConfigControlDialogActivity.resetAllConfigs copies back into the live
 * fields.
 */
package pt.collab.onepbx.mobileextensions.config;

public class Config {

	public static String backupPort;
	public static String backupTransport;
	public static String backupWebServiceGSM;
	public static String backupdaProxy;
	public static String backupwebService;
	public static final String splunkKey = "YOUR_SPLUNK_KEY";

	public static String webService = "https://voip-gateway.example/OnePBXMobileExtensions/PresenceServer.asmx";

	public static String webServiceGSM = "https://voip-gateway.example/OnePBXWebServices/ClickToDial.asmx";
	public static String proxy = "voip-gateway.example";
	
	public static String port = "8008";

	public static String namespace = "pt.collab.mcel";

	public static String transport = "tls";

	public static boolean isVarejo = false;

	public static String numberPrefix = "";

	public static String pushType = "GCM";
	public static boolean isModeIndividual = false;

	public static boolean showSettings = false;
	public static boolean featureIM = false;

	// WebService IM
	public static String webServiceIM = "ws://im-gateway.example:6767";
	/**
	 * Static initializers run in text order, so isModeIndividual is already false here and the
	 * non-individual value is chosen. Changing isModeIndividual later does not recompute either
	 * push field.
	 */
	public static String pushSenderID = Config.isModeIndividual ? "YOUR_PUSH_SENDER_ID_INDIVIDUAL"
			: "YOUR_PUSH_SENDER_ID";
	public static String pushAppName = Config.isModeIndividual ? "mcelindividual"
			: "mcel";

	public static String capabilities = "";

	public static boolean isVisibleQV = false;
	
	public static boolean showConfiguration = false;

	/**
	 * Maps transport case-insensitively to a numeric id: "tls" gives 3, "tcp" gives 2, "udp" gives
	 * 1, and any other text gives 0. For example, "TCP" yields 2. transport must be non-null,
	 * because each check calls equalsIgnoreCase on it.
	 */
	public static int getTransportTypeID() {
		return isTLS() ? 3 : isTCP() ? 2 : isUDP() ? 1 : 0;
	}

	public static boolean isTCP() {

		return transport.equalsIgnoreCase("tcp");

	}

	public static boolean isUDP() {

		return transport.equalsIgnoreCase("udp");
	}

	public static boolean isTLS() {

		return transport.equalsIgnoreCase("tls");
	}

}
