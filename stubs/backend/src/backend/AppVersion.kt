// App version: the version the stand-in announces, its update file and the version reward.
//
// Rules:
// - It announces APP_VERSION_CODE (45, the app's own, so the app prompts nothing) unless the
//   `app-version CODE [force]` console command announces another, named 1.0.CODE.
// - The update file is a placeholder of UPDATE_FILE_BYTES bytes at /downloads/app-CODE.apk, for the
//   announced code only; the announcement gives that address relative to the server.
// - An announced update (a code above APP_VERSION_CODE) carries VERSION_REWARD_COINS coins, paid
//   once per user when the app claims that version code; any other claim gets nothing.
package backend

const val APP_VERSION_CODE = 45
const val UPDATE_FILE_BYTES = 256 * 1024
const val VERSION_REWARD_COINS = 100

private class VersionData {
    var code = APP_VERSION_CODE
    var force = false
    val rewarded = mutableSetOf<Pair<Int, Int>>()
}

internal fun Backend.installAppVersion() {
    val data = VersionData()
    val isUpdate = { data.code > APP_VERSION_CODE }

    get("/api/app/version") {
        mapOf(
            "versionCode" to data.code, "versionName" to "1.0.${data.code}", "apkUrl" to "/downloads/app-${data.code}.apk",
            "changelog" to "· 新版本 1.0.${data.code}\n· 修复已知问题，提升稳定性", "forceUpdate" to data.force,
            "popupNotify" to true, "rewardCoins" to if (isUpdate()) VERSION_REWARD_COINS else 0,
        )
    }

    post("/api/app/version/reward") { call ->
        val user = call.user
        val claimed = call.int("versionCode")
        if (!isUpdate() || claimed != data.code || !data.rewarded.add(user.id to claimed)) {
            return@post mapOf("success" to false, "coins" to 0)
        }
        state.addCoins(user, VERSION_REWARD_COINS, "VERSION", "版本更新奖励", "更新到 1.0.$claimed，奖励 $VERSION_REWARD_COINS 金币")
        mapOf("success" to true, "coins" to VERSION_REWARD_COINS)
    }

    get("/downloads/{name}") { call ->
        if (call.path("name") != "app-${data.code}.apk") throw ApiError(404, "安装包不存在")
        val text = "placeholder update package 1.0.${data.code}\n".toByteArray()
        RawBody(ByteArray(UPDATE_FILE_BYTES) { text[it % text.size] }, "application/vnd.android.package-archive")
    }

    command("app-version") { args ->
        val code = args.getOrNull(0)?.toIntOrNull() ?: return@command "usage: app-version CODE [force]"
        data.code = code
        data.force = args.getOrNull(1) == "force"
        "announcing version $code (1.0.$code)${if (data.force) ", forced" else ""}"
    }
}
