/*
 * Receives the outcome of a Call: either the Response or the Exception that stopped it.
 */
package com.belrivia.atom.sdk.network;

import androidx.annotation.NonNull;

import com.belrivia.atom.sdk.network.http.Response;

public interface Callback
{
    void onResponse(@NonNull Call call, @NonNull Response response);
    void onFailure(@NonNull Call call, @NonNull Exception exception);
}
