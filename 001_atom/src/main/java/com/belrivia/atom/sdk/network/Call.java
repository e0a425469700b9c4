/*
 * Describes a single request that can be run synchronously or cancelled, with a nested factory
 * that turns a Request into a Call.
 */
package com.belrivia.atom.sdk.network;

import androidx.annotation.NonNull;

import com.belrivia.atom.sdk.network.http.Request;
import com.belrivia.atom.sdk.network.http.Response;

import java.io.IOException;

public interface Call
{
    @NonNull
    Response execute() throws IOException;
    void cancel();

    interface CallFactory
    {
        @NonNull
        Call newCall(@NonNull Request request);
    }
}
