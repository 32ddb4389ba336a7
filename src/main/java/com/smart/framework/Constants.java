/*
 * Shared string constants: web action names, preference keys, message keys and three status codes.
 * SmartApplication.clear uses SP_FIREBASE_REGID and SP_LANGUAGE as the only preference keys it
 * keeps.
 */
package com.smart.framework;

public interface Constants {

    String WEB_PERFORM_LOGIN = "performLogin";
    String WEB_PERFORM_AUTOLOGIN = "performAutoLogin";
    String WEB_PERFORM_GETORDER = "performGetOrder";
    String WEB_PERFORM_ACCEPT = "performAccept";
    String WEB_PERFORM_EXTEND_TIME = "performExtendTime";


    String SP_LOGGED_USER = "loggedUser";
    String SP_COOKIES = "Set-Cookie";
    String SP_USER_LATITUDE = "userLatitude";
    String SP_USER_LONGITUDE = "userLongitude";

    String SP_LANGUAGE = "getLanguage";
    String SP_USERID = "getUserId";
    String SP_FLEET_ID = "getFleetId";
    String SP_ACTIVE_DRIVER = "getActive";


    String SP_FIREBASE_REGID = "firebaseRegid";

    String BRO_ORDER_MESSAGE = "getOrderMessage";
    String INT_ORDER_MESSAGE = "setOrderMessage";

    /**
     * Status codes are the strings "1" to "3", so compare them with equals rather than as numbers.
     */
    String ONDEMAND = "3";
    String AVILABLE="2";
    String BUSY="1";


}
