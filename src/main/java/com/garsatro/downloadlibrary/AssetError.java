package com.garsatro.downloadlibrary;

/**
 * Why a request failed. libapdl looks the constants up by name (HTTP errors by status, curl
 * errors by kind); Java code reports PARSE_ERROR and BAD_REQUEST itself.
 */
public enum AssetError {
    /** The request was cancelled (cleanup, or replaced by a newer request for the asset). */
    ABORTED,
    /** HTTP 400, or a request that could not be made (bad URL, no URL for an uncached asset). */
    BAD_REQUEST,
    /** HTTP 401. */
    UNAUTHORIZED,
    /** HTTP 403. */
    FORBIDDEN,
    /** HTTP 404. */
    NOT_FOUND,
    /** HTTP 5xx. */
    SERVER_ERROR,
    /** Any other HTTP status of 400 or more. */
    HTTP_ERROR,
    /** The connection failed: host not resolved, refused, reset. */
    NETWORK_ERROR,
    /** The connection or transfer timed out. */
    TIMEOUT,
    /** TLS handshake or certificate check failed. */
    SSL_ERROR,
    /** The asset could not be stored in or read from the disk cache. */
    DISK_ERROR,
    /** A response could not be parsed. */
    PARSE_ERROR
}
