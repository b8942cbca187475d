package app.ixralix.android.sync

/**
 * The Ixralix device API: pairing, pairing preview, configuration and
 * disconnect. Results are wrapped in [ApiResult].
 */
interface DeviceApi {

    /** Pairs this device using a one-time code. */
    suspend fun pair(
        code: String,
        deviceLabel: String,
        appVariant: String,
        deviceInfo: DeviceInfo,
    ): ApiResult<PairResponse>

    /** Previews what a pairing code would pair with. */
    suspend fun preview(code: String): ApiResult<String>

    /** Fetches the server configuration. A non-null [deviceInfo] is sent
     *  along as the device inventory. */
    suspend fun config(token: String, deviceInfo: DeviceInfo?): ApiResult<ServerConfig>

    /** Disconnects the device authenticated by [token]. */
    suspend fun disconnect(token: String): ApiResult<Unit>
}
