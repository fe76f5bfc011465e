/*
 * Stand-in for the MyCard payment SDK's settings class (a billing service that can't be had here):
 * the name of the result extra the pay page answers with.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    /** Result extra of the pay page: a JSON text with returnCode, returnMsg, payResult and authCode. */
    public static final String PaySDK_Result = "PaySDK_Result";
}
