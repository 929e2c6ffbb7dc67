/*
 * Holds the server host, the client key and the endpoint URLs as static strings shared across the
 * app. The full URLs are concatenated once, when the class initializes, so assigning serverip or
 * mcoin_url later does not change them.
 */
package com.talmeria.o2olr;

public class Setting {
	public static String serverip = "api.wallet.example";
	
	public static String clientKey = "android-mfc-v1";

	public static String exchange_cal			= "https://" + serverip + "/api/mcoin/modelGrcToMP/en_us";

	public static String exchange_convert		= "https://" + serverip + "/api/mcoin/convertGRCToMP/en_us";

	public static String mp_balance				= "https://" + serverip + "/api/mcoin/balance/en_us";
	
	public static String sender_id = "YOUR_SENDER_ID";

	public static String mcoin_url = "https://trx.wallet.example";

	public static String base_url = mcoin_url + "/mobile/";
			
	/**
	 * Path names that callers append to base_url; for example, base_url + McoinToMcoin gives
	 * mcoin_url + "/mobile/transferMcoin".
	 */
	public static String MpToMcoinAtt = "getStack";
	
	public static String MpToMcoin = "MPConvertMCoin";
	
	public static String McoinToMcoin = "transferMcoin";
	
	public static String History = "history";
	
	public static String MPCurrentPrice = "LoadCurPrice";

	public static String isOtpEnabled	= "isOtpEnabled";
	
 	public static String QR_ENCODE_URL = mcoin_url + "/QR";
	
 	public static String QR_DECODE_URL = mcoin_url + "/QR/decode";
	
}
