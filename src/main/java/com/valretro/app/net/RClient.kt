/*
 * Wraps Retrofit and OkHttp in one shared client and exposes each server endpoint as a method that
 * takes a params map and a callback. A call goes from the endpoint method through post or a
 * special builder to fields, which adds the token, then to Service and enqueue. enqueue shows an
 * optional progress dialog, parses the raw String reply and feeds `data` to the callback after
 * converting it to the type that typeArgument finds. The Gson instance, the main-thread Handler,
 * the OkHttp client and the Retrofit service live in the companion; each RClient from getImpl
 * holds only its context, loading flag and dialog.
 */
package com.valretro.app.net

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.valretro.app.bean.BaseBean
import com.valretro.app.utils.QUtils
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * The app's API: every method posts its params (plus the user's token) to `<base>/<method>` and
 * answers the callback on the main thread with the `data` of the reply `{code, msg, data}`
 * (code 1 = success), converted to the callback's type.
 */
class RClient private constructor(private val context: Context?, private val showLoading: Boolean) {

    /**
     * Two raw endpoints. Both return the reply body as a plain String through the scalars
     * converter, and enqueue parses that String itself.
     */
    interface Service {
        /**
         * A form POST to the path {method} relative to the base. A null domain makes Retrofit drop
         * that header, so the request uses the global base; a name makes RetrofitUrlManager swap
         * the base for the URL registered under that name.
         */
        @FormUrlEncoded
        @POST("{method}")
        fun post(@Header(RetrofitUrlManager.DOMAIN_NAME) domain: String?, @Header("token") token: String,
                 @Path("method") method: String, @FieldMap fields: Map<String, String>): Call<String>

        /**
         * A multipart POST with the text fields as a part map followed by the file parts. It sends
         * no domain header, so uploads use the global base, or the server setting when that is
         * set.
         */
        @Multipart
        @POST("{method}")
        fun upload(@Header("token") token: String, @Path("method") method: String, @PartMap fields: Map<String, @JvmSuppressWildcards okhttp3.RequestBody>,
                   @Part parts: List<MultipartBody.Part>): Call<String>
    }

    /**
     * Shared by all RClient instances: one Gson, one Handler, one OkHttp client and one Retrofit
     * service.
     */
    companion object {
        /**
         * Registered in client as the RetrofitUrlManager global base and also used as the Retrofit
         * base. Service paths are appended to it, so init resolves to BASE_URL followed by init.
         */
        const val BASE_URL = "https://api.example/index.php/apiv1/"

        /** System property naming the one origin every request goes to, e.g. `http://127.0.0.1:8080`. */
        const val SERVER_SETTING = "app.server"

        private val gson = Gson()
        /**
         * OkHttp answers on its own threads. Posting through this Handler is what moves parsing,
         * dialog handling and callbacks onto the main looper.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /** Sends the request to the origin of [SERVER_SETTING], path kept, when it is set. */
        private val serverSetting = Interceptor { chain ->
            val request = chain.request()
            // The property is read on every request, so it can change at runtime. A value without
            // a scheme does not parse to an HttpUrl, and the request then goes out untouched.
            val origin = System.getProperty(SERVER_SETTING)?.toHttpUrlOrNull()
            // Only scheme, host and port change, so .../index.php/apiv1/init keeps its path on the
            // new origin. An origin written without a port gets the scheme's default, for example
            // 80 for http.
            if (origin == null) chain.proceed(request) else chain.proceed(request.newBuilder().url(
                request.url.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build()).build())
        }

        /** The one HTTP client of the app: named domains, the switchable base and the server setting. */
        @JvmStatic
        val client: OkHttpClient by lazy {
            // The global base has to be registered before the first request. Doing it inside the
            // lazy block ties the registration to the first use of client.
            RetrofitUrlManager.getInstance().setBaseUrl(BASE_URL)
            // with() adds the RetrofitUrlManager interceptor to the builder first, so
            // serverSetting runs after the domain swap and its origin overrides named domains too.
            RetrofitUrlManager.getInstance().with(OkHttpClient.Builder())
                .addInterceptor(serverSetting)
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        private val service: Service by lazy {
            // Built lazily on first use, which also forces client and, with it, the base
            // registration.
            Retrofit.Builder().baseUrl(BASE_URL).client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build().create(Service::class.java)
        }

        /**
         * Each call creates a new RClient with its own loading dialog. JvmOverloads gives Java
         * callers a getImpl(context) that shows the dialog.
         */
        @JvmStatic
        @JvmOverloads
        fun getImpl(context: Context?, showLoading: Boolean = true): RClient = RClient(context, showLoading)

        /** The type argument that a callback's class gives [base], or Any when it is not known. */
        internal fun typeArgument(callback: Any, base: Class<*>): Type {
            // Walks from the callback's own class up the superclass chain, checking each class's
            // generic superclass and the interfaces that class declares directly.
            var cls: Class<*>? = callback.javaClass
            while (cls != null) {
                val superType = cls.genericSuperclass
                // For an anonymous callback written against ResponseCallBack<User>, this
                // parameterized entry has base as its raw type and yields User.
                if (superType is ParameterizedType && superType.rawType == base) return superType.actualTypeArguments[0]
                for (itf in cls.genericInterfaces) {
                    // Only interfaces a class declares itself are checked here, not interfaces
                    // inherited through other interfaces.
                    if (itf is ParameterizedType && itf.rawType == base) return itf.actualTypeArguments[0]
                }
                cls = cls.superclass
            }
            // Reached for a raw callback, or one where base is never found with a type argument;
            // convert then produces untyped Gson values.
            return Any::class.java
        }

        internal fun <T> convert(data: com.google.gson.JsonElement?, type: Type): T? {
            // A missing data key or "data": null gives null, so success can receive null.
            if (data == null || data.isJsonNull) return null
            // Anything else, such as the type variable T of a generic callback subclass, a
            // wildcard or a generic array type, falls back to Any. For Any, Gson builds maps,
            // lists, Doubles and Strings.
            val target = if (type is Class<*> || type is ParameterizedType) type else Any::class.java
            return gson.fromJson<T>(data, TypeToken.get(target).type)
        }
    }

    /** The user's login token: sent as a header, and as the field `token` unless the call has its own. */
    private fun token(): String = QUtils.user.token ?: ""

    /**
     * The token is put in first. A params entry with key token then replaces its value, and
     * LinkedHashMap keeps it in the first position.
     */
    private fun fields(params: Map<out String?, Any?>?): Map<String, String> {
        val fields = LinkedHashMap<String, String>()
        fields["token"] = token()
        // Null keys and null values are dropped, and other values are sent as their toString. For
        // example, mapOf("sid" to 12, "jid" to null) gives {token=…, sid=12}. Null or empty params
        // send only the token.
        params?.forEach { (key, value) -> if (key != null && value != null) fields[key] = value.toString() }
        return fields
    }

    /**
     * The dialog currently shown for this client; one field, so only one dialog is tracked at a
     * time.
     */
    private var dialog: Dialog? = null

    private fun showDialog() {
        // A dialog appears only for an Activity context with showLoading set that is not
        // finishing. An application context or null shows nothing.
        val activity = context as? Activity ?: return
        if (!showLoading || activity.isFinishing) return
        try {
            // Creating or showing the dialog can throw, for example off the main thread or without
            // a window; the request then goes on without a dialog. Cancelling the dialog only
            // closes it and does not cancel the call.
            dialog = Dialog(activity).apply { setContentView(ProgressBar(activity)); setCancelable(true); show() }
        } catch (e: Exception) {
            dialog = null
        }
    }

    private fun hideDialog() {
        try {
            // dismiss can throw once the window is gone. The error is ignored, and the field is
            // cleared either way.
            dialog?.dismiss()
        } catch (e: Exception) {
        }
        dialog = null
    }

    /** Runs [call] and hands the reply's `data` (or the failure message) to [onData] / [onFail]. */
    private fun enqueue(call: Call<String>, onData: (com.google.gson.JsonElement?) -> Unit, onFail: (String?) -> Unit) {
        // Runs on the caller's thread, before the call is queued.
        showDialog()
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Read on the OkHttp thread. It is null for non-2xx replies, because Retrofit puts
                // that body in errorBody instead.
                val body = response.body()
                mainHandler.post {
                    hideDialog()
                    val json: JsonObject? = try {
                        // An empty or non-object body, such as a null body or a JSON array, throws
                        // here and becomes null.
                        JsonParser.parseString(body ?: "").asJsonObject
                    } catch (e: Exception) {
                        null
                    }
                    if (json == null) {
                        // The HTTP status goes in the parentheses; a 500 reply with no JSON body
                        // gives a message ending in (500).
                        onFail("网络异常(" + response.code() + ")")
                        return@post
                    }
                    val msg = json.get("msg")?.takeIf { it.isJsonPrimitive }?.asString
                    // A missing or non-primitive code counts as 0, which is a failure. A string
                    // code such as "1" is parsed by asInt.
                    val code = json.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                    if (code != 1) {
                        // msg can be null here when the reply has no msg or it is not a primitive.
                        onFail(msg)
                        return@post
                    }
                    try {
                        // Both the conversion and the callback's success run inside this try. Any
                        // JsonParseException from either, JsonSyntaxException included, therefore
                        // ends in onFail; other exceptions are not caught.
                        onData(json.get("data"))
                    } catch (e: com.google.gson.JsonParseException) {
                        onFail("数据异常")
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                mainHandler.post {
                    hideDialog()
                    // Covers connection errors, the 15 s connect and 30 s read timeouts, and
                    // cancellation, all with one fixed message.
                    onFail("网络异常，请检查网络")
                }
            }
        })
    }

    /** Runs [call] for [cb], converting `data` to the callback's type argument. */
    @Suppress("UNCHECKED_CAST")
    private fun enqueue(call: Call<String>, cb: ResponseCallBack<*>) {
        // The cast lets convert's untyped result be passed to success. The target type is resolved
        // once, before the call is sent.
        val callback = cb as ResponseCallBack<Any?>
        val type = typeArgument(cb, ResponseCallBack::class.java)
        enqueue(call, { callback.success(convert<Any?>(it, type)) }, { callback.fail(it) })
    }

    /**
     * domain defaults to null, which keeps the global base. The endpoints below pass a name only
     * where their request goes to a named domain.
     */
    private fun post(method: String, params: Map<out String?, Any?>?, cb: ResponseCallBack<*>, domain: String? = null) =
        enqueue(service.post(domain, token(), method, fields(params)), cb)

    fun bbsAddHasImg(params: Map<out String?, Any?>?, parts: List<MultipartBody.Part>, cb: ResponseCallBack<*>) {
        // The text fields, token included, become parts with no content type. The file parts
        // follow them in the order given.
        val textFields = fields(params).mapValues { it.value.toRequestBody(null) }
        // This upload does not go through post, so it sends no domain header and uses the global
        // base.
        enqueue(service.upload(token(), "bbsAddHasImg", textFields, parts), cb)
    }

    fun getUserEdit(params: Map<out String?, Any?>?, cb: JsonResultCallback<*>) {
        @Suppress("UNCHECKED_CAST") val callback = cb as JsonResultCallback<Any?>
        val itemType = typeArgument(cb, JsonResultCallback::class.java)
        // data is read as a BaseBean of the item type, so JsonResultCallback<VideoBean> yields
        // BaseBean<VideoBean>.
        val type = TypeToken.getParameterized(BaseBean::class.java, itemType).type
        // When data is null, an empty BaseBean is passed, with a null list and page numbers of 0.
        enqueue(service.post(null, token(), "getUserEdit", fields(params)),
            { callback.success(convert<BaseBean<Any?>>(it, type) ?: BaseBean()) }, { callback.fail(it) })
    }

    /** Resolves episode [position] of source [sourceId] to a direct address. */
    fun parsingUrl(sourceId: Int, position: Int, cb: RetrofitCallback<*>) =
        parsingUrl(mapOf("sid" to sourceId, "jid" to position), cb)

    /**
     * The two-int overload sends sid and jid as text, so parsingUrl(12, 3) posts sid=12 and jid=3
     * with the token. Replies go to onRequestSuccess or onRequestError, not to success or fail.
     */
    fun parsingUrl(params: Map<out String?, Any?>?, cb: RetrofitCallback<*>) {
        @Suppress("UNCHECKED_CAST") val callback = cb as RetrofitCallback<Any?>
        val type = typeArgument(cb, RetrofitCallback::class.java)
        // Uses the named domain parsing, as does the ResponseCallBack overload further down. Which
        // overload runs depends on the static type of the callback.
        enqueue(service.post("parsing", token(), "parsingUrl", fields(params)),
            { callback.onRequestSuccess(convert<Any?>(it, type)) }, { callback.onRequestError(it) })
    }

    /**
     * Each one-line endpoint passes its own name as the path. The ones with a fourth argument send
     * that RetrofitUrlManager domain name; the rest use the global base.
     */
    fun addFeedback(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("addFeedback", params, cb)
    /**
     * adsClick and adsShow go to domains of the same names, so the URLs registered under those
     * names decide their host.
     */
    fun adsClick(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("adsClick", params, cb, "adsClick")
    fun adsIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("adsIndex", params, cb)
    fun adsShow(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("adsShow", params, cb, "adsShow")
    fun appInit(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("appInit", params, cb)
    fun bbsAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bbsAdd", params, cb)
    fun bbsDataInfo(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bbsDataInfo", params, cb)
    fun bbsDataList(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bbsDataList", params, cb)
    fun bbsTags(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bbsTags", params, cb)
    fun bookData(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bookData", params, cb)
    fun bookDir(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bookDir", params, cb)
    fun bookInfo(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bookInfo", params, cb)
    fun bookInit(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bookInit", params, cb)
    fun bookSource(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bookSource", params, cb)
    fun bookType(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("bookType", params, cb)
    fun cartoonChapter(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("cartoonChapter", params, cb)
    fun cartoonData(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("cartoonData", params, cb)
    fun cartoonDetails(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("cartoonDetails", params, cb)
    fun cartoonRecord(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("cartoonRecord", params, cb)
    fun cartoonStateSubmit(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("cartoonStateSubmit", params, cb)
    fun cartoonType(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("cartoonType", params, cb)
    fun delStore(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("delStore", params, cb)
    fun fansFunco(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("fansFunco", params, cb)
    fun fansIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("fansIndex", params, cb)
    fun fansSend(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("fansSend", params, cb)
    fun favAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("favAdd", params, cb)
    fun favDel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("favDel", params, cb)
    fun feedbackShow(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("feedbackShow", params, cb)
    fun getBarrageIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getBarrageIndex", params, cb)
    fun getBarrageSend(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getBarrageSend", params, cb)
    fun getBookTags(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getBookTags", params, cb)
    fun getBookTagsAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getBookTagsAdd", params, cb)
    fun getCommentAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentAdd", params, cb)
    fun getCommentDel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentDel", params, cb)
    fun getCommentIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentIndex", params, cb)
    fun getCommentMy(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentMy", params, cb)
    fun getCommentReply(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentReply", params, cb)
    fun getCommentReport(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentReport", params, cb)
    fun getCommentReportType(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentReportType", params, cb)
    fun getCommentZan(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getCommentZan", params, cb)
    fun getExchangeLists(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getExchangeLists", params, cb)
    fun getExchangeIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getExchangeIndex", params, cb)
    fun getExchangeSend(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getExchangeSend", params, cb)
    fun getFavAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getFavAdd", params, cb)
    fun getFavBBs(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getFavBBs", params, cb)
    fun getFavDel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getFavDel", params, cb)
    fun getFavMyopia(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getFavMyopia", params, cb)
    fun getFavTopic(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getFavTopic", params, cb)
    fun getFavVod(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getFavVod", params, cb)
    fun getFeedbackType(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getFeedbackType", params, cb)
    fun getForumSearch(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getForumSearch", params, cb)
    fun getForumSend(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getForumSend", params, cb)
    fun getGiftDanmu(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getGiftDanmu", params, cb)
    fun getGiftFansHot(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getGiftFansHot", params, cb)
    fun getGiftIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getGiftIndex", params, cb)
    fun getGiftRewardAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getGiftRewardAdd", params, cb)
    fun getGiftRewardHot(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getGiftRewardHot", params, cb)
    fun getGiftTicketAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getGiftTicketAdd", params, cb)
    fun getGiftTicketHot(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getGiftTicketHot", params, cb)
    fun getInitAbout(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getInitAbout", params, cb)
    fun getLiveDatas(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getLiveDatas", params, cb)
    fun getLoginType(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getLoginType", params, cb)
    fun getPayCardList(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getPayCardList", params, cb)
    fun getPayCion(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getPayCion", params, cb)
    fun getPayIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getPayIndex", params, cb)
    fun getPayLists(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getPayLists", params, cb)
    fun getPaySend(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getPaySend", params, cb)
    fun getStarData(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getStarData", params, cb)
    fun getStarIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getStarIndex", params, cb)
    fun getStarInfo(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getStarInfo", params, cb)
    fun getTopicIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getTopicIndex", params, cb)
    fun getTopicInfo(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getTopicInfo", params, cb)
    fun getUserCancel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getUserCancel", params, cb)
    fun getUserEdittel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getUserEdittel", params, cb)
    fun getUserSex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getUserSex", params, cb)
    fun getUserShare(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getUserShare", params, cb)
    fun getUserVerifytel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getUserVerifytel", params, cb)
    fun getUserVip(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getUserVip", params, cb)
    fun getVodClassify(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodClassify", params, cb)
    fun getVodData(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodData", params, cb)
    fun getVodIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodIndex", params, cb)
    fun getVodInfo(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodInfo", params, cb)
    fun getVodLists(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodLists", params, cb)
    fun getVodLove(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodLove", params, cb)
    fun getVodSearch(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodSearch", params, cb)
    fun getVodType(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getVodType", params, cb)
    fun getWatchDel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getWatchDel", params, cb)
    fun getWatchIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getWatchIndex", params, cb)
    fun getWatchSend(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("getWatchSend", params, cb)
    fun init(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("init", params, cb)
    fun login(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("login", params, cb)
    fun loginCodelog(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("loginCodelog", params, cb)
    fun messageDel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("messageDel", params, cb)
    fun messageIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("messageIndex", params, cb)
    fun movieBuy(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("movieBuy", params, cb)
    fun myopiaHits(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("myopiaHits", params, cb)
    fun myopiaInfo(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("myopiaInfo", params, cb)
    fun myopiaIndex(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("myopiaIndex", params, cb)
    fun myopiaShare(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("myopiaShare", params, cb)
    /**
     * Same path and parsing domain as the RetrofitCallback overload, but the answer comes through
     * ResponseCallBack's success and fail.
     */
    fun parsingUrl(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("parsingUrl", params, cb, "parsing")
    fun qrcodeDel(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("qrcodeDel", params, cb)
    fun qrcodeInit(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("qrcodeInit", params, cb)
    fun qrcodeLog(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("qrcodeLog", params, cb)
    fun register(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("register", params, cb)
    fun selectFeedback(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("selectFeedback", params, cb)
    fun selectStoryRecord(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("selectStoryRecord", params, cb)
    /**
     * Here the domain name differs from the path: sendChat goes to the domain registered as
     * live_url_send.
     */
    fun sendChat(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("sendChat", params, cb, "live_url_send")
    fun sendPhoneCode(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("sendPhoneCode", params, cb)
    fun shelfAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("shelfAdd", params, cb)
    fun userFanbei(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("userFanbei", params, cb)
    fun userInfo(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("userInfo", params, cb)
    fun userInvitatione(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("userInvitatione", params, cb)
    fun userPass(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("userPass", params, cb)
    fun userQuandao(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("userQuandao", params, cb)
    fun userRegister(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("userRegister", params, cb)
    /**
     * The domain names here are lower-case, whitelist and whitelistAdd, unlike the camel-case
     * paths.
     */
    fun whiteList(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("whiteList", params, cb, "whitelist")
    fun whiteListAdd(params: Map<out String?, Any?>?, cb: ResponseCallBack<*>) = post("whiteListAdd", params, cb, "whitelistAdd")
}
