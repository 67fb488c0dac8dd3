// Accounts: e-mail codes, register, log in, recover a password, the signed-in user and profile.
//
// Rules:
// - An e-mail code has 6 digits, is "mailed" by printing it on the console, lasts CODE_MINUTES
//   minutes and is good for one use. Register needs an unused e-mail, recover a registered one.
// - Usernames and e-mails are unique (case-insensitive); passwords have at least
//   MIN_PASSWORD_LENGTH characters. Log in takes the username or the e-mail.
// - A reset token from recover/verify is good for one reset.
package backend

import java.time.LocalDateTime
import kotlin.random.Random

const val CODE_MINUTES = 10L
const val MIN_PASSWORD_LENGTH = 6

private class EmailCode(val code: String, val expires: LocalDateTime)

private val EMAIL = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

/** Codes by (e-mail, scene), and reset tokens by e-mail. */
private class AccountData {
    val codes = mutableMapOf<Pair<String, String>, EmailCode>()
    val resetTokens = mutableMapOf<String, String>()
    val avatars = mutableMapOf<String, ByteArray>()
}

/** The last e-mail code sent to [email], as printed on the console (for tests and the runner). */
fun Backend.lastEmailCode(email: String): String? = synchronized(console) {
    console.lastOrNull { it.startsWith("mail to ${email.trim().lowercase()}:") }?.substringAfterLast(' ')
}

internal fun Backend.installAccounts() {
    val data = AccountData()

    fun takeCode(email: String, scene: String, code: String?) {
        val key = email.lowercase() to scene
        val sent = data.codes[key]
        if (sent == null || code.isNullOrBlank() || sent.code != code.trim() || sent.expires.isBefore(now())) {
            throw ApiError(400, "验证码错误或已过期")
        }
        data.codes.remove(key)
    }

    fun checkPassword(password: String?): String {
        if (password == null || password.length < MIN_PASSWORD_LENGTH) throw ApiError(400, "密码至少 $MIN_PASSWORD_LENGTH 位")
        return password
    }

    fun auth(user: UserRec, message: String) = mapOf(
        "success" to true, "message" to message, "token" to state.issueToken(user), "user" to state.userDto(user),
    )

    post("/api/users/email-code") { call ->
        val email = call.required("email", "请先输入邮箱").lowercase()
        if (!EMAIL.matches(email)) throw ApiError(400, "邮箱格式不正确")
        when (call.str("scene")) {
            "register" -> if (state.userByEmail(email) != null) throw ApiError(409, "该邮箱已注册")
            "recover" -> if (state.userByEmail(email) == null) throw ApiError(404, "该邮箱未注册")
            else -> throw ApiError(400, "未知的验证码用途")
        }
        val code = "%06d".format(Random.nextInt(1_000_000))
        data.codes[email to call.str("scene")!!] = EmailCode(code, now().plusMinutes(CODE_MINUTES))
        log("mail to $email: 验证码 $code")
        mapOf("success" to true, "message" to "验证码已发送，请查收邮箱")
    }

    post("/api/users/register") { call ->
        val username = call.required("username", "请输入用户名")
        val email = call.required("email", "请输入邮箱").lowercase()
        val password = checkPassword(call.str("password"))
        if (state.userByName(username) != null) throw ApiError(409, "用户名已被占用")
        if (state.userByEmail(email) != null) throw ApiError(409, "该邮箱已注册")
        takeCode(email, "register", call.str("emailCode"))
        val user = UserRec(id = state.newId().toInt(), username = username, email = email, password = password)
        state.users += user
        log("registered ${user.username} (id ${user.id})")
        auth(user, "注册成功")
    }

    post("/api/users/login") { call ->
        val name = call.required("username", "请输入用户名")
        val user = state.userByName(name) ?: state.userByEmail(name)
        if (user == null || user.password != call.str("password")) throw ApiError(400, "用户名或密码错误")
        auth(user, "登录成功")
    }

    post("/api/users/recover/verify") { call ->
        val email = call.required("email", "请先输入邮箱").lowercase()
        val user = state.userByEmail(email) ?: throw ApiError(404, "该邮箱未注册")
        takeCode(email, "recover", call.str("code"))
        val token = java.util.UUID.randomUUID().toString()
        data.resetTokens[email] = token
        mapOf("success" to true, "username" to user.username, "resetToken" to token)
    }

    post("/api/users/recover/reset") { call ->
        val email = call.required("email", "请先输入邮箱").lowercase()
        val user = state.userByEmail(email) ?: throw ApiError(404, "该邮箱未注册")
        if (data.resetTokens[email] == null || data.resetTokens[email] != call.str("resetToken")) {
            throw ApiError(400, "重置凭证无效，请重新验证")
        }
        user.password = checkPassword(call.str("newPassword"))
        data.resetTokens.remove(email)
        state.revokeTokens(user)
        mapOf("success" to true, "message" to "密码已重置")
    }

    get("/api/users/me") { call -> state.userDto(call.user) }

    put("/api/users/{id}") { call ->
        val user = call.user
        if (call.path("id") != user.id.toString()) throw ApiError(403, "只能修改自己的资料")
        val nickname = call.str("nickname")?.trim()
        if (nickname != null && nickname.isEmpty()) throw ApiError(400, "昵称不能为空")
        nickname?.let { user.nickname = it }
        call.str("bio")?.let { user.bio = it.trim() }
        state.userDto(user)
    }

    put("/api/users/me/daily-defaults") { call ->
        val user = call.user
        call.int("defaultDailyScore")?.let { if (it <= 0) throw ApiError(400, "目标分数需大于 0"); user.defaultDailyScore = it }
        call.str("defaultReward")?.let { user.defaultReward = it }
        state.userDto(user)
    }

    put("/api/users/me/focus-settings") { call ->
        val user = call.user
        call.int("focusDurationSeconds")?.let { if (it < 0) throw ApiError(400, "专注时长无效"); user.focusDurationSeconds = it }
        call.int("focusScorePerMinute")?.let { user.focusScorePerMinute = it }
        state.userDto(user)
    }

    post("/api/users/me/avatar") { call ->
        val user = call.user
        val file = call.parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw ApiError(400, "请选择图片")
        val name = "${user.id}-${state.newId()}.jpg"
        data.avatars[name] = file.bytes
        user.avatarUrl = "$url/avatars/$name"
        state.userDto(user)
    }

    get("/avatars/{name}") { call ->
        RawBody(data.avatars[call.path("name")] ?: throw ApiError(404, "图片不存在"), "image/jpeg")
    }
}
