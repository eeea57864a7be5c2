/*
 * Compose state holder for a chat client that can talk to either Gemini or OpenRouter. loadData
 * restores the saved agenda and the active key and provider through SecurityUtils, and loadProfile
 * makes a profile active, persists it and audits it. runAudit lists models on the provider's
 * endpoint, refills availableModels only for the active key, and writes a status back into the
 * agenda. sendMessage routes chat to the Gemini SDK or to the OpenRouter REST call.
 * testAllParallel audits every profile at once and then saves the agenda; isLoading is shared by
 * all these coroutines.
 */
package com.example.testproia

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.content

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GeminiViewModel : ViewModel() {

    // --- RED ---
    private val retrofit = Retrofit.Builder().baseUrl(System.getProperty("testproia.openrouter.url", "https://openrouter.ai/")).addConverterFactory(GsonConverterFactory.create()).build()
    /**
     * Both clients take their base URL from a JVM system property, with the public endpoint as
     * fallback; Retrofit needs the value to end in a slash.
     */
    private val googleRetrofit = Retrofit.Builder().baseUrl(System.getProperty("testproia.gemini.url", "https://generativelanguage.googleapis.com/")).addConverterFactory(GsonConverterFactory.create()).build()
    val apiService = retrofit.create(GeminiApiService::class.java)
    /**
     * One interface is bound to two hosts: googleApiService serves the Gemini model listing,
     * apiService serves the OpenRouter listing and chat.
     */
    val googleApiService = googleRetrofit.create(GeminiApiService::class.java)

    // --- ESTADOS ---
    var apiKey = mutableStateOf("")
    var selectedModel = mutableStateOf("gemini-2.5-flash")
    /**
     * The exact string "Gemini" selects the Google path; any other value is handled as OpenRouter.
     */
    var currentProvider = mutableStateOf("Gemini")

    /**
     * Roles used here are "user", "model" and "error"; error entries are left out of the history
     * sent to OpenRouter.
     */
    var messages = mutableStateListOf<ChatMessage>()
    var availableModels = mutableStateListOf<GeminiModel>()

    // KEY AGENDA: Lista de perfiles guardados
    var agenda = mutableStateListOf<ApiProfile>()

    var isLoading = mutableStateOf(false)
    var connectionStatus = mutableStateOf("OK")
    var appVersion = "v2.1.0"

    // --- GESTIÓN DE DATOS ---

    fun loadData(context: Context) {
        // Cargar Agenda
        val saved = SecurityUtils.getApiAgenda(context)
        // Clearing first keeps repeated calls from duplicating profiles.
        agenda.clear()
        agenda.addAll(saved)
        // Cargar la última usada activa
        apiKey.value = SecurityUtils.getApiKey(context) ?: ""
        // With no saved provider, the current value stays.
        currentProvider.value = SecurityUtils.getProvider(context) ?: currentProvider.value
    }

    fun addProfile(context: Context, memo: String, key: String, provider: String) {
        val newProfile = ApiProfile(memo = memo, key = key, provider = provider)
        agenda.add(newProfile)
        // The full list is rewritten after each change.
        SecurityUtils.saveApiAgenda(context, agenda.toList())
    }

    fun deleteProfile(context: Context, profile: ApiProfile) {
        agenda.remove(profile)
        SecurityUtils.saveApiAgenda(context, agenda.toList())
    }

    fun loadProfile(context: Context, profile: ApiProfile) {
        apiKey.value = profile.key
        currentProvider.value = profile.provider
        // The profile's preferred model replaces whatever model was chosen before.
        selectedModel.value = profile.preferredModel
        // The key and its provider are persisted so that loadData restores them as active on the next start.
        SecurityUtils.saveApiKey(context, profile.key) // Guardar como activa
        SecurityUtils.saveProvider(context, profile.provider)
        // Auto-ejecutar auditoría al cargar
        runAudit(profile)
    }

    fun selectModel(model: GeminiModel) {
        selectedModel.value = model.name
    }

    // --- AUDITORÍA ---
    // Permite probar la Key actual o un perfil específico
    fun runAudit(profile: ApiProfile? = null): Job? {
        val keyToTest = profile?.key ?: apiKey.value
        // Fields of a given profile win over the active state, so a stored profile can be tested
        // without switching to it.
        val provider = profile?.provider ?: currentProvider.value
        // Only the active key's audit refreshes the chat's model list.
        val isActive = profile == null || (profile.key == apiKey.value && profile.provider == currentProvider.value)

        // A blank key returns null without touching isLoading; a caller joining the result then
        // has nothing to wait for.
        if (keyToTest.isBlank()) return null

        isLoading.value = true
        return viewModelScope.launch {
            try {
                if (provider == "Gemini") {
                    val response = googleApiService.listModels(keyToTest.trim())
                    if (isActive) availableModels.clear()
                    if (isActive) availableModels.addAll(response.models)
                    profile?.status = "OK ✅" // Si era el perfil
                } else {
                    val response = apiService.listOpenRouterModels("Bearer ${keyToTest.trim()}")
                    if (isActive) availableModels.clear()
                    // Ordenamos para poner los gratis primero
                    val sorted = response.data.sortedByDescending { it.pricing.prompt == "0" }
                    if (isActive) availableModels.addAll(sorted.map { GeminiModel(it.id, it.name, emptyList()) })
                    profile?.status = "OR OK 🟢"
                }
            } catch (e: Exception) {
                // Any exception here, network or HTTP, marks the profile as failed;
                // availableModels is only cleared after a response arrives.
                profile?.status = "Fail ❌"
            } finally {
                isLoading.value = false
                // A new copy goes back into the agenda (an equal element set in place is no change), so the card shows the status.
                profile?.let { p -> agenda.indexOfFirst { it.id == p.id }.takeIf { it >= 0 }?.let { agenda.removeAt(it); agenda.add(it, p.copy()) } }
            }
        }
    }

    // --- CHAT ---
    fun sendMessage(text: String, bitmap: Bitmap? = null) {
        // With no key, the message is not even added to the list.
        if (apiKey.value.isBlank()) return
        messages.add(ChatMessage("user", text, image = bitmap))
        isLoading.value = true
        viewModelScope.launch {
            try {
                if (currentProvider.value == "Gemini") {
                    // A new model object is built per message, and only the current text and image
                    // are sent, not the earlier turns.
                    val genModel = GenerativeModel(modelName = selectedModel.value, apiKey = apiKey.value)
                    val response = if (bitmap != null) {
                        genModel.generateContent(content { image(bitmap); text(text) })
                    } else {
                        genModel.generateContent(text)
                    }
                    response.text?.let { messages.add(ChatMessage("model", it)) }
                } else {
                    // The whole history is sent, including the user message just added; images are
                    // not included.
                    val req = OpenRouterChatRequest(selectedModel.value, messages
                        .filter { it.role != "error" }
                        .map { ORMessage(it.role, it.text) })
                    val res = apiService.chatOpenRouter("Bearer ${apiKey.value.trim()}", req)
                    // Only the first choice is shown.
                    messages.add(ChatMessage("model", res.choices[0].message.content))
                }
            } catch (e: Exception) { messages.add(ChatMessage("error", "Error: ${e.localizedMessage}")) } finally { isLoading.value = false }
        }
    }

    // --- TEST MASIVO (PARALELO) ---
    fun testAllParallel(context: Context) {
        isLoading.value = true
        viewModelScope.launch {
            // Each async waits on the Job that runAudit launches, so awaitAll completes only after
            // every audit has written its status.
            val jobs = agenda.map { profile ->
                async { runAudit(profile)?.join() } // Lanza una corrutina por perfil
            }
            jobs.awaitAll() // Espera a que todas terminen
            // Saving after all audits finish stores every profile's new status together.
            SecurityUtils.saveApiAgenda(context, agenda.toList()) // Guarda resultados
            isLoading.value = false
        }
    }
}
