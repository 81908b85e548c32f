package com.my.esheeq.utils;

import com.google.gson.reflect.TypeToken;
import com.my.esheeq.model.DownloadModel;

import java.util.ArrayList;

// Carries the ArrayList<DownloadModel> type argument at runtime.
class DownloadListTypeToken extends TypeToken<ArrayList<DownloadModel>> {
    /**
     * The subclass keeps the generic argument in its superclass signature, where erasure leaves it
     * readable.
     */
    public DownloadListTypeToken() {}
}
