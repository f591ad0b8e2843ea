package com.briribex.android.signhere.network

import android.content.Intent
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.sputils.SpUtils
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Url
import java.lang.reflect.Type

/**
 * The Retrofit services of the backend at [ApiUrl]. Every call carries the stored login's
 * Authorization header, and every failure of an Observable call arrives as an [ApiException].
 */
class RetrofitUtil private constructor() {

    /** PUTs to the presigned URLs the server hands out; they carry no Authorization header. */
    interface UploadService {
        @PUT
        fun uploadImage(@Url url: String, @Body body: RequestBody): Observable<Unit>
    }

    private var baseUrl: String? = null
    private var apiService: ApiService? = null

    private val upload: UploadService by lazy {
        Retrofit.Builder()
            .baseUrl(ApiUrl.ApiCredentials.getBaseUrl())
            .addCallAdapterFactory(ApiErrorCallAdapterFactory)
            .build()
            .create(UploadService::class.java)
    }

    /**
     * The API service for the address now chosen; switching the CDN makes a new one.
     */
    @Synchronized
    fun getApiService(): ApiService {
        val url = ApiUrl.ApiCredentials.getBaseUrl()
        if (apiService == null || url != baseUrl) {
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val header = SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes)
                    val request = chain.request()
                    chain.proceed(
                        if (header.isEmpty() || request.header("Authorization") != null) request
                        else request.newBuilder().header("Authorization", header).build()
                    )
                }
                .build()
            apiService = Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(ApiErrorCallAdapterFactory)
                .build()
                .create(ApiService::class.java)
            baseUrl = url
        }
        return apiService!!
    }

    fun getUploadService(): UploadService = upload

    /**
     * Wraps the RxJava adapter (asynchronous calls) so that an Observable call fails with an
     * [ApiException].
     */
    private object ApiErrorCallAdapterFactory : CallAdapter.Factory() {
        private val delegate = RxJava2CallAdapterFactory.createAsync()

        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            @Suppress("UNCHECKED_CAST")
            val adapter = delegate.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
            if (getRawType(returnType) != Observable::class.java) return adapter
            return object : CallAdapter<Any, Any> {
                override fun responseType(): Type = adapter.responseType()

                override fun adapt(call: retrofit2.Call<Any>): Any =
                    (adapter.adapt(call) as Observable<*>).onErrorResumeNext { t: Throwable ->
                        val apiError = ApiException.toApiException(t)
                        if (t is HttpException && apiError !== t) apiError.addSuppressed(t)
                        Observable.error(apiError)
                    }
            }
        }
    }

    companion object {
        private val single by lazy { RetrofitUtil() }

        @JvmStatic
        fun getInstance(): RetrofitUtil = single

        /**
         * Subscribes on the io scheduler and delivers on the main thread.
         */
        @JvmStatic
        fun <T> ioMain(): ObservableTransformer<T, T> =
            ObservableTransformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }

        @JvmStatic
        fun <T> applySchedulers(): ObservableTransformer<T, T> = ioMain()

        /**
         * When the server answers 401 (the login is no longer valid), signs the user out and
         * returns to sign-in; the error still reaches the caller.
         */
        @JvmStatic
        fun <T> getThisIfUserTokenInvalid(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
            upstream.doOnError { error ->
                if (error is ApiException && (error.errorCode == 401 ||
                        error.suppressed.any { it is HttpException && it.code() == 401 })) {
                    SpUtils.instance.setLoginRes(null)
                    SpUtils.instance.setUserUuid(null)
                    // Sign-in is started by name so that the network layer does not depend on the
                    // screen's own classes.
                    val context = DottedSignApplication.getInstance()
                    context.startActivity(
                        Intent().setClassName(context, "com.briribex.android.signhere.screen.member.SignInActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("isDestroyOthersActivities", true)
                    )
                }
            }
        }
    }
}
