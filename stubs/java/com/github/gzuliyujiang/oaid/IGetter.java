package com.github.gzuliyujiang.oaid;

import androidx.annotation.NonNull;

/**
 * Stand-in for the OAID device-id library (not served): receives the id or the error.
 */
public interface IGetter {

    void onOAIDGetComplete(@NonNull String result);

    void onOAIDGetError(@NonNull Throwable error);
}
