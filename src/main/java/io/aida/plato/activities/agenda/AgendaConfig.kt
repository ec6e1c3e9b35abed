package io.aida.plato.activities.agenda

import io.aida.plato.models.ModelBase
import org.json.JSONObject

/** An agenda feature's settings. */
class AgendaConfig(settings: JSONObject) : ModelBase(settings)
