/*
 * fetch stores the parsed config, which config() then returns. A loading flag lets only one
 * request run at a time.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.models.JobConfig
import org.json.JSONObject

/** Loads a job feature's form config; a fetch while one is under way is ignored. */
class FormLoader(private val context: Context, private val featureId: String, private val level: Level) {
    private var config: JobConfig? = null
    private var loading = false

    /**
     * Throws until a fetch has succeeded.
     */
    fun config(): JobConfig = config!!

    fun fetch(callback: DataCallback<JobConfig>) {
        // The callback of a skipped call is never called.
        if (loading) return
        loading = true
        ApiClient(context, level).get("/features/$featureId/job_config", object : DataCallback<String> {
            override fun onSuccess(data: String) {
                loading = false
                config = JobConfig(JSONObject(data))
                callback.onSuccess(config!!)
            }

            override fun onError(errors: List<String>) {
                // Cleared on failure too, so that a later fetch can try again.
                loading = false
                callback.onError(errors)
            }
        })
    }
}
