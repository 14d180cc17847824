// Stand-in for the Kotlin extensions of Firebase Dynamic Links (com.google.firebase:
// firebase-dynamic-links-ktx, not served; the served firebase-dynamic-links 18.0.0 supplies
// FirebaseDynamicLinks, PendingDynamicLinkData and ShortDynamicLink, but its builders have no
// getters, so the property syntax of the ktx blocks needs the builders below). No link service:
// shortLinkAsync builds the long link from its parameters, as the Dynamic Links docs describe it
// (<domainUriPrefix>/?link=..&apn=..&amv=..&utm_*=..&st=..&sd=..&si=..), and returns it as the
// short link; getDynamicLink reads the deep link ("link" parameter) back from an opened link.
package com.google.firebase.dynamiclinks.ktx

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = LocalDynamicLinks

private object LocalDynamicLinks : FirebaseDynamicLinks() {

    override fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> =
        intent.data?.let { getDynamicLink(it) } ?: Tasks.forResult<PendingDynamicLinkData>(null)

    /** The deep link of a dynamic link, or a null result when the URI carries none. */
    override fun getDynamicLink(uri: Uri): Task<PendingDynamicLinkData> {
        val deepLink = uri.takeIf { it.isHierarchical }?.getQueryParameter("link")
            ?: return Tasks.forResult<PendingDynamicLinkData>(null)
        val minimumVersion = uri.getQueryParameter("amv")?.toIntOrNull() ?: 0
        return Tasks.forResult(object : PendingDynamicLinkData(deepLink, minimumVersion, System.currentTimeMillis(), null) {})
    }

    /** The served builder needs a configured FirebaseApp and the link service: use shortLinkAsync. */
    override fun createDynamicLink(): DynamicLink.Builder =
        throw UnsupportedOperationException("Dynamic links are built with shortLinkAsync in this build")
}

class DynamicLinkBuilder internal constructor() {
    internal val parameters = LinkedHashMap<String, String>()
    var domainUriPrefix: String? = null

    fun setLink(link: Uri): DynamicLinkBuilder {
        parameters["link"] = link.toString()
        return this
    }
}

class AndroidParametersBuilder internal constructor() {
    var minimumVersion: Int = 0
}

class GoogleAnalyticsParametersBuilder internal constructor() {
    var source: String? = null
    var medium: String? = null
    var campaign: String? = null
}

class SocialMetaTagParametersBuilder internal constructor() {
    var title: String? = null
    var description: String? = null
    var imageUrl: Uri? = null
}

fun DynamicLinkBuilder.androidParameters(packageName: String, init: AndroidParametersBuilder.() -> Unit) {
    val builder = AndroidParametersBuilder().apply(init)
    parameters["apn"] = packageName
    if (builder.minimumVersion != 0) parameters["amv"] = builder.minimumVersion.toString()
}

fun DynamicLinkBuilder.googleAnalyticsParameters(init: GoogleAnalyticsParametersBuilder.() -> Unit) {
    val builder = GoogleAnalyticsParametersBuilder().apply(init)
    builder.source?.let { parameters["utm_source"] = it }
    builder.medium?.let { parameters["utm_medium"] = it }
    builder.campaign?.let { parameters["utm_campaign"] = it }
}

fun DynamicLinkBuilder.socialMetaTagParameters(init: SocialMetaTagParametersBuilder.() -> Unit) {
    val builder = SocialMetaTagParametersBuilder().apply(init)
    builder.title?.let { parameters["st"] = it }
    builder.description?.let { parameters["sd"] = it }
    builder.imageUrl?.let { parameters["si"] = it.toString() }
}

/** Builds the long dynamic link; it fails, like the service, without a link or a domain prefix. */
fun FirebaseDynamicLinks.shortLinkAsync(init: DynamicLinkBuilder.() -> Unit): Task<ShortDynamicLink> {
    val builder = DynamicLinkBuilder().apply(init)
    val prefix = builder.domainUriPrefix
    if (prefix.isNullOrEmpty() || builder.parameters["link"] == null) {
        return Tasks.forException(IllegalArgumentException("Missing link or domainUriPrefix"))
    }
    val uri = Uri.parse(prefix.trimEnd('/') + "/").buildUpon()
    builder.parameters.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
    val longLink = uri.build()
    return Tasks.forResult(object : ShortDynamicLink {
        override fun getShortLink(): Uri = longLink
        override fun getPreviewLink(): Uri = longLink.buildUpon().appendQueryParameter("d", "1").build()
        override fun getWarnings(): List<ShortDynamicLink.Warning> = emptyList()
    })
}
