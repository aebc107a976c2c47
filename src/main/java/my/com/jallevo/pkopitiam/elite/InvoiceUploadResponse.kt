/*
 * Posts an invoice upload's JSON through a new HandlerApi on the cloud sync fragment's context.
 */
package my.com.jallevo.pkopitiam.elite

import my.com.jallevo.pkopitiam.elite.classes.HandlerApi
import org.json.JSONObject

suspend fun invoiceUploadResponse(
    cloudSync: ChildFragmentCloudSyncNew, urlStr: String, postData: JSONObject
): Array<String>
{
    return HandlerApi(null, cloudSync.context).httpPost(urlStr, postData)
}
