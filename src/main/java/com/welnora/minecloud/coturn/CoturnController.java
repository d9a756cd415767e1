/*
 * Contract for a per-instance connection controller: the caller sets an id, initializes, connects
 * with a cookie and serial number to get a local port, then disconnects or releases.
 */
package com.welnora.minecloud.coturn;

import android.content.Context;

import com.welnora.minecloud.coturn.net.GetTSRequest;

interface CoturnController {
    int getState();
    int getErrorCode();
    int getLocalPort();

    CoturnController setInstanceId(int id);
    CoturnController connect(Context context, String cookie, String sn,
                             GetTSRequest.GetTurnResponse.TurnInfo info,
                             Coturn.GetLocalPortCallback callback);
    void release(Context context);
    void initialize(Context context);
    void disconnect(Context context);
}
