package app.ixralix.android

import app.ixralix.android.sync.ApiResult
import app.ixralix.android.sync.DeviceInfo
import app.ixralix.android.sync.ServerConfig
import app.ixralix.android.sync.StoredConnection

/** Fetch the server config using the stored connection's token. */
internal suspend fun fetchServerConfig(
    activity: MainActivity,
    connection: StoredConnection,
    info: DeviceInfo,
): ApiResult<ServerConfig> = activity.services.api.config(connection.token, info)
