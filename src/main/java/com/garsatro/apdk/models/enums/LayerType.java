package com.garsatro.apdk.models.enums;

/**
 * Kind of a layer; the JSON "type" of a layer is one of these constant names.
 */
public enum LayerType {
    IMAGE,
    HOTSPOT,
    TEXT,
    RECTANGLE,
    MAPBOX,
    GOOGLEMAPS,
    AUDIO,
    VIDEO,
    EMBED,
    NATIVETEXT,
    LABEL,
    BARCODE,
    ASSETVIDEO,
    ASSETAUDIO,
    WEB
}
