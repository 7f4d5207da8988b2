/*
 * Wires the content sync and the upload sync to their parts. CMS calls are passed in as lambdas,
 * so nothing is fetched until a sync runs them, and each one blocks the calling thread. S3 access
 * is built on demand: credentials from the CMS become an AmazonS3Client through s3Client, and
 * transferUtility wraps that client for the downloader and the uploader. The deleter fetches new
 * credentials for each client it asks for.
 */
package com.velrifen.helper.sync.sync

import android.content.Context
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.velrifen.helper.models.User
import com.velrifen.helper.myfiles.personal.PersonalFileDeleter
import com.velrifen.helper.sync.models.AmazonS3Credentials
import com.velrifen.helper.sync.sync.download.SyncFileDownloader
import com.velrifen.helper.sync.sync.modelstore.SyncModelStoreHelper
import com.velrifen.helper.sync.sync.searchterms.SearchTermsSyncHelper
import com.velrifen.helper.sync.sync.upload.SyncFileUploader
import com.velrifen.helper.sync.sync.upload.VelriFenUploadSync
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.SSHttpHelper
import com.velrifen.helper.utilities.executeForBody
import kotlinx.coroutines.runBlocking

/**
 * Builds the syncs with their parts; the resolvers call the CMS on the sync's io threads.
 */
object SyncProvider {

    /**
     * The service is read once here, so these resolvers keep using it even if the CMS endpoint
     * setting changes later.
     */
    fun getVelriFenSync(): VelriFenSync {
        val context = HelperUtil.appContext
        val api = SSHttpHelper.getInstance().retrofitService
        // Each call asks the CMS for new S3 credentials; one lambda serves both the deleter and
        // the sync's credentials resolver.
        val credentials = { api.getS3Credentials().executeForBody() }
        // One helper is shared, so the search-terms resolver reads the last sync time from the
        // same helper the sync is given.
        val searchTerms = SearchTermsSyncHelper(context)
        return VelriFenSync(context,
                SyncModelStoreHelper(context),
                SyncFileDownloader(context) { transferUtility(context, it) },
                PersonalFileDeleter(context) { s3Client(credentials()) },
                searchTerms,
                contentDataResolver = { api.getContentSync().executeForBody() },
                s3CredentialsResolver = credentials,
                newFilesCheckResolver = ::hasContentToDownload,
                // Only terms of files changed since the last full search sync are fetched.
                searchTermsResolver = { offset ->
                    api.getSearchTerms(offset, searchTerms.getLastSuccessfulSearchSync()).executeForBody()
                },
                authenticateResolver = {
                    User.currentUserExists() && runBlocking { api.checkAuth() }.isSuccessful
                })
    }

    /**
     * True on a fresh installation, else whether the CMS has files changed since the last download.
     * Calls the CMS: not on the main thread.
     */
    fun hasContentToDownload(): Boolean = HelperUtil.isFreshInstallation() ||
            SSHttpHelper.getInstance().retrofitService.checkNewFiles(HelperUtil.getLastUpdatedToken())
                    .executeForBody().getAsJsonObject("data").get("new_files").asBoolean

    /**
     * Uploads personal files (My Files).
     */
    internal fun getVelriFenUploadSync(context: Context): VelriFenUploadSync {
        val api = SSHttpHelper.getInstance().retrofitService
        // The uploader gets a factory that turns credentials into a TransferUtility; the trailing
        // lambda fetches those credentials from the CMS on each call.
        return VelriFenUploadSync(context, SyncFileUploader(context) { transferUtility(context, it) }) {
            api.getS3Credentials().executeForBody()
        }
    }

    private fun transferUtility(context: Context, credentials: AmazonS3Credentials): TransferUtility {
        // Obtained before the TransferUtility is built, because the SDK expects the network-loss
        // handler to exist when transfers run.
        TransferNetworkLossHandler.getInstance(context.applicationContext)
        return TransferUtility.builder().context(context.applicationContext).s3Client(s3Client(credentials)).build()
    }

    /**
     * A client of the S3 endpoint setting, path-style.
     */
    private fun s3Client(credentials: AmazonS3Credentials): AmazonS3Client {
        // A session token marks temporary credentials, which need the token to sign requests;
        // without a token, the key pair alone is used.
        val keys = credentials.sessionToken?.let {
            BasicSessionCredentials(credentials.accessKeyId, credentials.secretAccessKey, it)
        } ?: BasicAWSCredentials(credentials.accessKeyId, credentials.secretAccessKey)
        // The region is fixed to US_EAST_1 for signing, and the endpoint set next decides the
        // host.
        return AmazonS3Client(keys, Region.getRegion(Regions.US_EAST_1)).apply {
            // getS3Endpoint always ends in a slash, which is dropped here, so "host/" becomes
            // "host".
            setEndpoint(HelperUtil.getS3Endpoint().trimEnd('/'))
            // Path-style access puts the bucket in the path, which matches the host/bucket/key
            // urls that S3URL parses.
            setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
    }
}
