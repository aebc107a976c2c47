package my.com.jallevo.pkopitiam.elite

import my.com.jallevo.pkopitiam.elite.classes.HandlerApi
import org.json.JSONObject

suspend fun closingUploadResponse(
    cfcsn: ChildFragmentCloudSyncNew, urlStr: String, postData: JSONObject
): Array<String>
{
    return HandlerApi(null, cfcsn.context).httpPost(urlStr, postData)
}
