/*
 * Maps each AssetError from the download library to a short sentence a user can read, and falls
 * back to "Unknown error" for null and for any constant without its own case.
 */
package com.garsatro.apdk.networking;

import com.garsatro.downloadlibrary.AssetError;

/**
 * Turns a download error into a message a user can read.
 */
public class ErrorTranslator {

    public static String getErrorString(AssetError error) {
        // Null has to be checked before the switch, because switching on a null enum throws
        // NullPointerException.
        if (error == null) {
            return "Unknown error";
        }
        switch (error) {
            case ABORTED:
                return "The request was cancelled";
            case BAD_REQUEST:
                return "The request could not be made";
            case UNAUTHORIZED:
                return "Please log in again";
            case FORBIDDEN:
                return "You have no access to this content";
            case NOT_FOUND:
                return "The content was not found";
            case SERVER_ERROR:
                return "The server has a problem, please try again later";
            case HTTP_ERROR:
                return "The server refused the request";
            case NETWORK_ERROR:
                return "No connection to the server, please check your network";
            case TIMEOUT:
                return "The server did not answer in time";
            case SSL_ERROR:
                return "A secure connection to the server could not be made";
            case DISK_ERROR:
                return "The content could not be stored on this device";
            case PARSE_ERROR:
                return "The server's answer could not be read";
            // This covers AssetError constants not listed above, so new constants still get a
            // message instead of null.
            default:
                return "Unknown error";
        }
    }
}
