/*
 * Declares the Retrofit interface for the chat web service; RestClient turns it into an
 * implementation bound to one base URL. Each method returns a Call that callers enqueue, with the
 * result parsed from JSON by the Gson converter into the datamodel classes. Every method except
 * getServerTime is a form-encoded POST whose @Field names become the body keys, and every one of
 * those also sends appKey; the shown caller passes AppData.APPKEY. The paths have no leading slash
 * and so resolve under the base URL's own path, which must therefore end in "/".
 */
package lorrelio.utill;

import lorrelio.utill.datamodel.AgentResponse;
import lorrelio.utill.datamodel.ChatDetailResponse;
import lorrelio.utill.datamodel.ChatListResponse;
import lorrelio.utill.datamodel.DepartmentResponse;
import lorrelio.utill.datamodel.OfflineChatResponse;
import lorrelio.utill.datamodel.OfflineResponse;
import lorrelio.utill.datamodel.OnlineListResponse;
import lorrelio.utill.datamodel.RequestAcceptResponse;
import lorrelio.utill.datamodel.ResponseResult;
import lorrelio.utill.datamodel.SendChatResponse;
import lorrelio.utill.datamodel.SendOfflineChatResponse;
import lorrelio.utill.datamodel.ServerTimeResponse;
import lorrelio.utill.datamodel.UserData;
import lorrelio.utill.datamodel.ValidateKeyResponse;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The chat web service's calls, each a form post relative to the base URL; notifyDomain goes to
 * the licence server.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("authenticate")
    Call<UserData> authenticate(@Field("email") String email, @Field("password") String password,
            @Field("appKey") String appKey);

    /**
     * The only GET, and the only call with no fields and no appKey.
     */
    @GET("getServerTime")
    Call<ServerTimeResponse> getServerTime();

    /**
     * Goes to the licence server, so it needs a RestClient built on that server's address rather
     * than on AppData.BASE_URL.
     */
    @FormUrlEncoded
    @POST("notifyDomain")
    Call<ValidateKeyResponse> notifyDomain(@Field("domain") String domain, @Field("action") String action,
            @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("getChatList")
    Call<ChatListResponse> getChatList(@Field("userId") int userId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("getChatHistoryList")
    Call<ChatListResponse> getChatHistoryList(@Field("userId") int userId, @Field("start") int start,
            @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("updateLoginValue")
    Call<UserData> updateLoginValue(@Field("userId") int userId, @Field("appKey") String appKey);

    /**
     * lastId asks for the messages after that id (see ChatDetailResponse); typing is sent as an
     * int, not a boolean.
     */
    @FormUrlEncoded
    @POST("getChatDetail")
    Call<ChatDetailResponse> getChatDetail(@Field("chatSessionId") int chatSessionId, @Field("lastId") int lastId,
            @Field("typing") int typing, @Field("appKey") String appKey);

    /**
     * sortOrder is a long like ChatMessageData.sortOrder, and DataBaseHelper keys stored messages
     * by chat and sortOrder.
     */
    @FormUrlEncoded
    @POST("sendChatMessage")
    Call<SendChatResponse> sendChatMessage(@Field("sortOrder") long sortOrder, @Field("message") String message,
            @Field("chatSessionId") int chatSessionId, @Field("status") String status, @Field("userId") int userId,
            @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("endChat")
    Call<ResponseResult> endChat(@Field("chatSessionId") int chatSessionId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("getOnlineUserList")
    Call<OnlineListResponse> getOnlineUserList(@Field("userId") int userId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("acceptRequest")
    Call<RequestAcceptResponse> acceptRequest(@Field("requestId") int requestId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("getOfflineUserList")
    Call<OfflineResponse> getOfflineUserList(@Field("userId") int userId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("getOfflineChatDetail")
    Call<OfflineChatResponse> getOfflineChatDetail(@Field("requestId") int requestId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("postOfflineMessage")
    Call<SendOfflineChatResponse> postOfflineMessage(@Field("currentId") int currentId, @Field("userId") int userId,
            @Field("message") String message, @Field("requestId") int requestId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("getAgentList")
    Call<AgentResponse> getAgentList(@Field("chatSessionId") int chatSessionId, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("getDepartmentList")
    Call<DepartmentResponse> getDepartmentList(@Field("chatSessionId") int chatSessionId,
            @Field("appKey") String appKey);

    /**
     * agentIds is one string field, whereas forwardChatToDepartment below takes a single int
     * departmentId.
     */
    @FormUrlEncoded
    @POST("forwardChatToAgent")
    Call<ResponseResult> forwardChatToAgent(@Field("userId") int userId, @Field("chatSessionId") int chatSessionId,
            @Field("agentIds") String agentIds, @Field("appKey") String appKey);

    @FormUrlEncoded
    @POST("forwardChatToDepartment")
    Call<ResponseResult> forwardChatToDepartment(@Field("userId") int userId,
            @Field("chatSessionId") int chatSessionId, @Field("departmentId") int departmentId,
            @Field("appKey") String appKey);
}
