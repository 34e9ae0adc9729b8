package com.efs.sdk.base;

import androidx.annotation.NonNull;

public interface O00000Oo {
    @NonNull
    String O000000o();
}
