package com.bellerio.test.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.bellerio.test.data.model.Importance
import java.lang.reflect.Type
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络模块 - Retrofit 实例管理
 *
 * 使用单例模式确保 OkHttpClient 和 Retrofit 只创建一次
 * 包含认证拦截器和日志拦截器
 */
object NetworkModule {

  /** JVM system property that points the app at another server (the stand-in backend). */
  const val BASE_URL_PROPERTY = "backend.baseUrl"

  // API 基础地址
  val BASE_URL: String = System.getProperty(BASE_URL_PROPERTY) ?: "https://www.backend.example"

  // 日志拦截器 - 级别为 NONE，不输出请求/响应信息
  private val loggingInterceptor = HttpLoggingInterceptor().apply {
    // Level NONE keeps the interceptor in the chain but silent. Raising it logs traffic after
    // AuthInterceptor has run, so any header that interceptor adds would show up in the logs.
    level = HttpLoggingInterceptor.Level.NONE
  }

  // OkHttpClient 配置
  private val okHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)  // 连接超时
    .readTimeout(30, TimeUnit.SECONDS)     // 读取超时
    .writeTimeout(30, TimeUnit.SECONDS)    // 写入超时
    .addInterceptor(AuthInterceptor())      // 认证拦截器（添加 token）
    .addInterceptor(loggingInterceptor)     // 日志拦截器
    .retryOnConnectionFailure(true)         // 连接失败重试
    .build()

  // 自定义 Gson 配置
  // 时间字段（如 "2025-11-14"）会自动解析为 LocalDate
  val gson: Gson = GsonBuilder()
    .registerTypeAdapter(LocalDate::class.java, object : com.google.gson.JsonDeserializer<LocalDate>, com.google.gson.JsonSerializer<LocalDate> {
      override fun deserialize(
        json: com.google.gson.JsonElement,
        typeOfT: Type,
        context: com.google.gson.JsonDeserializationContext
      ): LocalDate {
        // Throws if the field is not a JSON primitive string.
        val text = json.asString
        // Accepts both date-only and local date-time text. For "yyyy-MM-ddTHH:mm:ss" the time part
        // is dropped. Text with a zone offset fails ISO_LOCAL_DATE_TIME and throws
        // DateTimeParseException.
        return if (text.contains("T")) {
          java.time.LocalDateTime.parse(text, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate()
        } else {
          LocalDate.parse(text, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
        }
      }

      // Always writes date-only ISO text, so a date-time received from the server is sent back
      // without its time.
      override fun serialize(
        src: LocalDate,
        typeOfSrc: Type,
        context: com.google.gson.JsonSerializationContext
      ): com.google.gson.JsonElement {
        return com.google.gson.JsonPrimitive(src.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE))
      }
    })
    // Importance 序列化：以 int 格式读写
    .registerTypeAdapter(Importance::class.java, object : com.google.gson.JsonDeserializer<Importance>, com.google.gson.JsonSerializer<Importance> {
      // Reads the value as a JSON number; a non-numeric value throws before fromInt runs.
      override fun deserialize(
        json: com.google.gson.JsonElement,
        typeOfT: Type,
        context: com.google.gson.JsonDeserializationContext
      ): Importance = Importance.fromInt(json.asInt)

      // Writes the enum's int value rather than its name, matching what deserialize reads.
      override fun serialize(
        src: Importance,
        typeOfSrc: Type,
        context: com.google.gson.JsonSerializationContext
      ): com.google.gson.JsonElement = com.google.gson.JsonPrimitive(src.value)
    })
    .create()

  // Retrofit 实例
  private val retrofit: Retrofit by lazy {
    // gson is initialized eagerly above, so it is ready when this lazy block first runs.
    Retrofit.Builder()
      .baseUrl(BASE_URL)
      .client(okHttpClient)
      .addConverterFactory(GsonConverterFactory.create(gson))
      .build()
  }

  // TodoApiService 实例 - 懒加载
  val todoApiService: TodoApiService by lazy {
    // Endpoint paths start with "/", so they resolve from the host root of BASE_URL.
    retrofit.create(TodoApiService::class.java)
  }

  // 用户 API 服务
  val userApiService: UserApiService by lazy {
    retrofit.create(UserApiService::class.java)
  }

  // 日分数 API 服务
  val dailyScoreApiService: DailyScoreApiService by lazy {
    retrofit.create(DailyScoreApiService::class.java)
  }

  /**
   * Like the others, created once on first access and then reused.
   */
  val todoMetaApiService: TodoMetaApiService by lazy {
    retrofit.create(TodoMetaApiService::class.java)
  }

  // 充值 API 服务
  val rechargeApiService: RechargeApiService by lazy {
    retrofit.create(RechargeApiService::class.java)
  }

  // 专注模式 API 服务
  val focusApiService: FocusApiService by lazy {
    retrofit.create(FocusApiService::class.java)
  }

  // 分享 API 服务
  val shareApiService: ShareApiService by lazy {
    retrofit.create(ShareApiService::class.java)
  }

  // 统计 API 服务
  val statsApiService: StatsApiService by lazy {
    retrofit.create(StatsApiService::class.java)
  }

  // 排行榜 API 服务
  val leaderboardApiService: LeaderboardApiService by lazy {
    retrofit.create(LeaderboardApiService::class.java)
  }

  // 勋章 API 服务
  val badgeApiService: BadgeApiService by lazy {
    retrofit.create(BadgeApiService::class.java)
  }

  // 版本 API 服务
  val versionApiService: VersionApiService by lazy {
    retrofit.create(VersionApiService::class.java)
  }

  // 自习室 API 服务
  val studyRoomApiService: StudyRoomApiService by lazy {
    retrofit.create(StudyRoomApiService::class.java)
  }

  // 团队 API 服务
  val teamApiService: TeamApiService by lazy {
    retrofit.create(TeamApiService::class.java)
  }

  // 激活 API 服务
  val activationApiService: ActivationApiService by lazy {
    retrofit.create(ActivationApiService::class.java)
  }
  // 好友 API 服务
  val friendApiService: FriendApiService by lazy {
    retrofit.create(FriendApiService::class.java)
  }
  // 聊天 API 服务
  val chatApiService: ChatApiService by lazy {
    retrofit.create(ChatApiService::class.java)
  }

  // 积分惩罚 / 申诉 API 服务
  val penaltyApiService: PenaltyApiService by lazy {
    retrofit.create(PenaltyApiService::class.java)
  }

  // 反馈 API 服务
  val feedbackApiService: FeedbackApiService by lazy {
    retrofit.create(FeedbackApiService::class.java)
  }

  // VIP 通知 API 服务
  val vipNoticeApiService: VipNoticeApiService by lazy {
    retrofit.create(VipNoticeApiService::class.java)
  }

  // 活动 API 服务
  val activityApiService: ActivityApiService by lazy {
    retrofit.create(ActivityApiService::class.java)
  }

  val challengeApiService: ChallengeApiService by lazy {
    retrofit.create(ChallengeApiService::class.java)
  }

  // 商城 API 服务
  val mallApiService: MallApiService by lazy {
    retrofit.create(MallApiService::class.java)
  }

  // 加成 API 服务
  val boostApiService: BoostApiService by lazy {
    retrofit.create(BoostApiService::class.java)
  }

  // 积分通知 API 服务
  val pointsNoticeApiService: PointsNoticeApiService by lazy {
    retrofit.create(PointsNoticeApiService::class.java)
  }

  val adApiService: AdApiService by lazy {
    retrofit.create(AdApiService::class.java)
  }
}
