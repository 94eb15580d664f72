package com.garsatro.downloadlibrary;

public final class R {
}
