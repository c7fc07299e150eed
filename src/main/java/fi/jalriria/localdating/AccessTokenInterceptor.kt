/*
 * Adds the stored access token, if any, and the package name as headers to each request. On a 401
 * it drops the stored token and, if a Firebase user is signed in, queues a new login.
 */
package fi.jalriria.localdating

import com.google.firebase.auth.FirebaseAuth
import app.ui.LogBuffer as AppLog
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AccessTokenInterceptor(private val app: MainApplication) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder: Request.Builder = chain.request().newBuilder()
        val accessToken = app.userDetails.getString("access_token")
        accessToken?.let {
            builder.addHeader("X-Access-Token", it)
        }
        builder.addHeader("X-Package-Name", app.packageName)
        val response = chain.proceed(builder.build())
        // The contains check limits this to a 401 while a token is stored. Once it is removed,
        // further 401s on requests sent without a token change nothing here. The response is
        // returned either way.
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && app.userDetails.contains("access_token")) {
            app.userDetails.remove("access_token")
            if (FirebaseAuth.getInstance().currentUser != null) {
                LoginWorker.enqueueLogin()
            }
            AppLog.log("LocalDating", "unauthorized, removing access token")
        }
        return response
    }

}
