/*
 * Declares the client side of the backend's REST API as a Retrofit service. Retrofit generates the
 * implementation at runtime, and each suspend method becomes one HTTP request. Its relative path
 * resolves against the Retrofit instance's base URL, {placeholders} are filled from @Path
 * arguments, and @Query arguments are appended. Most write calls send an untyped Map as the JSON
 * body. Responses are parsed into this package's data types, or kept as a raw JsonElement where no
 * typed result is declared. Because the methods suspend, a non-2xx status surfaces as a thrown
 * HttpException and a network failure as an IOException, so callers must handle both.
 */
package com.drataro.app.data

import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit 接口定义。
 */
interface Api {

    // ---- 认证 ----
    @POST("auth/login") suspend fun login(@Body body: Map<String, @JvmSuppressWildcards Any?>): LoginResp
    /**
     * Takes no arguments, so which user comes back depends only on credentials the HTTP client
     * attaches to the request.
     */
    @GET("auth/me") suspend fun me(): UserInfo

    // ---- 项目 ----
    @GET("projects") suspend fun projects(
        @Query("keyword") keyword: String? = null,
        @Query("status") status: String? = null,
    ): List<Project>

    @GET("projects/mine") suspend fun myProjects(): List<Project>

    @GET("projects/{id}") suspend fun project(@Path("id") id: Int): Project

    @POST("projects") suspend fun createProject(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Project

    /**
     * Uses PUT with the same body shape as createProject, and the reply is the stored Project, so
     * callers can replace their copy with it.
     */
    @PUT("projects/{id}") suspend fun updateProject(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Project

    @POST("projects/{id}/root") suspend fun bindRoot(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Project

    @POST("projects/{id}/subprojects") suspend fun createSub(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Project

    /**
     * Deletion goes to the generic projects/{id} path, so the id passed is the subproject's own
     * id, not its parent's; the reply is kept as raw JSON.
     */
    @DELETE("projects/{id}") suspend fun removeSub(@Path("id") id: Int): JsonElement

    @POST("projects/{id}/close") suspend fun closeProject(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Project

    /**
     * includeSuperseded is a non-null Boolean, so Retrofit always sends it, for example
     * includeSuperseded=false when left at its default.
     */
    @GET("projects/{id}/tree") suspend fun tree(
        @Path("id") id: Int,
        @Query("includeSuperseded") includeSuperseded: Boolean = false,
    ): List<Sample>

    // ---- 样品 ----
    @GET("samples") suspend fun samples(
        @Query("projectId") projectId: Int? = null,
        @Query("arrival") arrival: String? = null,
        @Query("ownerId") ownerId: Int? = null,
        @Query("subProjectId") subProjectId: Int? = null,
        @Query("statusId") statusId: Int? = null,
        @Query("stageId") stageId: Int? = null,
        @Query("superseded") superseded: String? = "false",
        @Query("keyword") keyword: String? = null,
        @Query("pageSize") pageSize: Int = 100,
    ): Paged<Sample>

    @GET("samples/{id}") suspend fun sample(@Path("id") id: Int): Sample

    @POST("samples") suspend fun createSample(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Sample

    /**
     * Unlike createSample, this reply is an untyped JsonElement, so a caller that needs the
     * updated Sample must read it again with sample().
     */
    @PUT("samples/{id}") suspend fun updateSample(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    @POST("samples/{id}/{action}") suspend fun sampleAction(
        @Path("id") id: Int,
        @Path("action") action: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    /**
     * Returns a single Sample rather than a list, unlike most collection-style paths here.
     */
    @GET("samples/{id}/iterations") suspend fun iterations(@Path("id") id: Int): Sample

    @GET("samples/{id}/copies") suspend fun sampleCopies(@Path("id") id: Int): List<SampleCopy>

    /**
     * Adding a copy replies with the parent Sample rather than the new SampleCopy, so a caller
     * that wants the copy list reloads it with sampleCopies.
     */
    @POST("samples/{id}/copies") suspend fun addSampleCopy(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Sample

    /**
     * Needs both ids: id selects the sample and copyId the copy under it. The response is again
     * the parent Sample, while scrapSampleCopy below returns raw JSON instead.
     */
    @PUT("samples/{id}/copies/{copyId}") suspend fun updateSampleCopy(
        @Path("id") id: Int, @Path("copyId") copyId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Sample

    @POST("samples/{id}/copies/{copyId}/arrive") suspend fun arriveSampleCopy(
        @Path("id") id: Int, @Path("copyId") copyId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Sample

    @POST("samples/{id}/copies/{copyId}/scrap") suspend fun scrapSampleCopy(
        @Path("id") id: Int, @Path("copyId") copyId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    @GET("samples/{id}/scans") suspend fun scans(@Path("id") id: Int): Scans

    @GET("samples/{id}/events") suspend fun events(@Path("id") id: Int): List<SampleEvent>

    /**
     * Distinct from addSampleCost further down. This call posts to samples/{id}/cost (singular)
     * and returns the Sample, while that one posts to samples/{id}/costs and returns the created
     * CostLine.
     */
    @POST("samples/{id}/cost") suspend fun fillSampleCost(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Sample

    // ---- 任务 ----
    @POST("samples/{id}/tasks") suspend fun createTask(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    /**
     * Uses PATCH, unlike the PUT updates elsewhere, so by HTTP convention only the keys placed in
     * the map are meant to change.
     */
    @PATCH("tasks/{id}") suspend fun updateTask(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SampleTask

    @DELETE("tasks/{id}") suspend fun removeTask(@Path("id") id: Int): JsonElement

    /**
     * Progress is posted as its own action on the task and returns the updated SampleTask.
     */
    @POST("tasks/{id}/progress") suspend fun advanceTask(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SampleTask

    @GET("tasks/mine") suspend fun myTasks(): List<SampleTask>

    /**
     * Tasks for one sample come wrapped in a TaskPage, while myTasks above returns a bare list.
     */
    @GET("samples/{id}/tasks") suspend fun sampleTasks(@Path("id") id: Int): TaskPage

    // ---- 成本 ----
    @GET("finance/costs") suspend fun costs(@Query("projectId") projectId: Int? = null): List<CostLine>

    @GET("samples/{id}/costs") suspend fun sampleCosts(@Path("id") id: Int): List<CostLine>

    @POST("samples/{id}/costs") suspend fun addSampleCost(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): CostLine

    /**
     * A cost is addressed under its sample, so both the sample id and the cost id are required.
     */
    @DELETE("samples/{id}/costs/{costId}") suspend fun removeSampleCost(
        @Path("id") id: Int, @Path("costId") costId: Int,
    ): JsonElement

    /**
     * Budget changes target the project id, not a sample, and the reply is raw JSON.
     */
    @POST("projects/{id}/budget") suspend fun adjustBudget(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    // ---- BOM ----
    @GET("boms") suspend fun boms(@Query("projectId") projectId: Int): List<Bom>

    @POST("boms") suspend fun createBom(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    /**
     * Versions are fetched by their own id, independently of the Bom list that boms(projectId)
     * returns.
     */
    @GET("boms/versions/{id}") suspend fun bomVersion(@Path("id") id: Int): BomVersion

    /** 两版本差异。 */
    @GET("boms/diff") suspend fun bomDiff(
        @Query("a") a: Int,
        @Query("b") b: Int,
    ): BomDiff

    @POST("boms/versions/{id}/items") suspend fun addBomItem(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    @PUT("boms/items/{id}") suspend fun updateBomItem(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    @DELETE("boms/items/{id}") suspend fun removeBomItem(@Path("id") id: Int): JsonElement

    /**
     * freezeBom and deriveBom both take a version id and a map body, and both reply with a
     * BomVersion.
     */
    @POST("boms/versions/{id}/freeze") suspend fun freezeBom(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): BomVersion

    @POST("boms/versions/{id}/derive") suspend fun deriveBom(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): BomVersion

    // ---- 文档资料库 ----
    @GET("samples/{id}/documents") suspend fun documents(@Path("id") sampleId: Int): List<DocSummary>

    @GET("documents/{id}") suspend fun document(@Path("id") id: Int): DocDetail

    /**
     * Documents are created under a sample. After that, document, removeDocument and newDocVersion
     * address them by their own id.
     */
    @POST("samples/{id}/documents") suspend fun createDocument(
        @Path("id") sampleId: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): DocDetail

    @DELETE("documents/{id}") suspend fun removeDocument(@Path("id") id: Int): JsonElement

    @POST("documents/{id}/versions") suspend fun newDocVersion(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): DocDetail

    // ---- 流程稽核 ----
    @GET("audits/pending") suspend fun pendingAudits(): List<Audit>

    /**
     * Retrofit leaves a null mine, projectId or status out of the query string. pageSize is a
     * non-null Int, so it is always sent, 50 unless given.
     */
    @GET("audits") suspend fun audits(
        @Query("mine") mine: Boolean? = null,
        @Query("projectId") projectId: Int? = null,
        @Query("pageSize") pageSize: Int = 50,
        @Query("status") status: String? = null,
    ): Paged<Audit>

    @GET("audits/inbox") suspend fun inbox(): Inbox

    @POST("audits/inbox/read") suspend fun readInbox(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    /**
     * approve and reject share one shape: the audit id in the path, a map body, and raw JSON back.
     * remind below sends no body at all.
     */
    @POST("audits/{id}/approve") suspend fun approve(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    @POST("audits/{id}/reject") suspend fun reject(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    @POST("audits/{id}/remind") suspend fun remind(@Path("id") id: Int): JsonElement

    // ---- 推送设备注册 ----
    @PUT("push/device")
    suspend fun registerPush(@Body body: Map<String, @JvmSuppressWildcards Any?>): JsonElement

    /**
     * A null vendor drops the query parameter entirely, leaving a bare DELETE push/device.
     */
    @DELETE("push/device")
    suspend fun unregisterPush(@Query("vendor") vendor: String?): JsonElement

    // ---- 媒体上传（多段表单）----
    @Multipart
    @POST("media")
    suspend fun upload(@Part file: MultipartBody.Part): Media

    // ---- 分片/续传上传 ----
    /** 建立分片上传会话 */
    @POST("media/chunk/init")
    suspend fun chunkInit(@Body body: Map<String, @JvmSuppressWildcards Any?>): ChunkInit

    /** 上传第 index 块分片 */
    @PUT("media/chunk/{uploadId}")
    suspend fun chunkPut(
        @Path("uploadId") uploadId: String,
        @Query("index") index: Int,
        @Body body: RequestBody,
    ): JsonElement

    /** 查询分片上传状态 */
    @GET("media/chunk/{uploadId}")
    suspend fun chunkStatus(@Path("uploadId") uploadId: String): ChunkStatus

    /** 完成分片上传，返回媒体 */
    @POST("media/chunk/{uploadId}/complete")
    suspend fun chunkComplete(@Path("uploadId") uploadId: String): Media

    // ---- 字典 ----
    @GET("dicts") suspend fun dicts(): Dicts

    /**
     * all is a non-null Int defaulting to 1, so every call sends all=1 unless the caller overrides
     * it.
     */
    @GET("dicts/{type}") suspend fun dictList(
        @Path("type") type: String, @Query("all") all: Int = 1,
    ): List<Dict>

    /**
     * The dictionary type is a path string, so creating, updating and removing an entry all need
     * it alongside any id.
     */
    @POST("dicts/{type}") suspend fun createDict(
        @Path("type") type: String, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Dict

    @PUT("dicts/{type}/{id}") suspend fun updateDict(
        @Path("type") type: String, @Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Dict

    @DELETE("dicts/{type}/{id}") suspend fun removeDict(
        @Path("type") type: String, @Path("id") id: Int,
    ): JsonElement

    // ---- 权限配置 ----
    @GET("permissions") suspend fun permissions(): PermConfig

    /**
     * This is the only call here with a typed request body. The converter serializes PermSave's
     * fields directly, and the saved PermConfig comes back.
     */
    @PUT("permissions") suspend fun savePermissions(@Body body: PermSave): PermConfig

    // ---- 账号 ----
    @GET("users") suspend fun users(@Query("keyword") keyword: String? = null): List<Account>

    /**
     * Returns UserBrief entries rather than full Account records, unlike users().
     */
    @GET("users/options") suspend fun userOptions(): List<UserBrief>

    @POST("users") suspend fun createUser(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Account

    @PUT("users/{id}") suspend fun updateUser(
        @Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Account

    /**
     * The password change is sent to auth/password rather than under users/, and only the raw
     * reply comes back.
     */
    @POST("auth/password") suspend fun changePassword(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): JsonElement

    // ---- 扫码动作 ----
    @GET("qrcodes/resolve") suspend fun resolve(
        @Query("raw") raw: String?,
        @Query("device") device: String?,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?,
    ): ResolveResp
}
